/*
 * Checked exception that the JAX-WS runtime maps to the ISSearchException SOAP fault;
 * searchFromAttributes2 declares it, and ORIOAISearch catches and logs it. The fault detail is
 * available through getFaultInfo.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import javax.xml.ws.WebFault;

@WebFault(name = "ISSearchException", targetNamespace = "http://indexing.ws.orioai.org/")
public class ISSearchException_Exception extends Exception
{
    /**
     * Stays null unless one of the constructors that take a fault bean was used.
     */
    private ISSearchException _isSearchException;

    /**
     * @return  returns fault bean: org.daltalia.odf.lomsearch.orioai.ws.indexing.ISSearchException
     */
    public ISSearchException getFaultInfo()
    {
        return _isSearchException;
    }

    public ISSearchException_Exception()
    {
        super();
    }
    
    public ISSearchException_Exception(String message)
    {
        super(message);
    }
    
    public ISSearchException_Exception(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    /**
     * Constructors that take a fault bean keep it so that getFaultInfo can return it.
     */
    public ISSearchException_Exception(String message, ISSearchException isSearchException)
    {
        super(message);
        this._isSearchException = isSearchException;
    }

    public ISSearchException_Exception(String message, ISSearchException isSearchException, Throwable cause)
    {
        super(message, cause);
        this._isSearchException = isSearchException;
    }

}
