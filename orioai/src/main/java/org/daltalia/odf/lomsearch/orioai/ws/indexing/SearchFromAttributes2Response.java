/*
 * JAXB response wrapper for searchFromAttributes2; its single return element holds the
 * SearchResults that the proxy hands back to the caller.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchFromAttributes2Response", propOrder = { "_return" })
public class SearchFromAttributes2Response
{
    // The field is named _return because return is a Java keyword; the annotation maps it back to
    // the return element.
    @XmlElement(name = "return")
    protected SearchResults _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is {@link SearchResults }
     *     
     */
    public SearchResults getReturn()
    {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is {@link SearchResults }
     *     
     */
    public void setReturn(SearchResults value)
    {
        this._return = value;
    }
}
