/*
 * Typed SEI for the ORI-OAI indexing web service. Its single operation is wrapped in
 * SearchFromAttributes2 on the way out and in SearchFromAttributes2Response on the way back.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://indexing.ws.orioai.org/", name = "OriOaiIndexingServiceInterface")
@SuppressWarnings("PMD.MethodArgumentCouldBeFinal")
public interface OriOaiIndexingServiceInterface
{
    /**
     * On the wire the parameters are sent as arg0 to arg7, in declaration order. The request and
     * response wrapper classes named here must keep matching fields. The return value is the
     * SearchResults held in the response wrapper's return element.
     */
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "searchFromAttributes2", targetNamespace = "http://indexing.ws.orioai.org/", className = "org.daltalia.odf.lomsearch.orioai.ws.indexing.SearchFromAttributes2")
    @WebMethod
    @ResponseWrapper(localName = "searchFromAttributes2Response", targetNamespace = "http://indexing.ws.orioai.org/", className = "org.daltalia.odf.lomsearch.orioai.ws.indexing.SearchFromAttributes2Response")
    public SearchResults searchFromAttributes2(
        @WebParam(name = "arg0", targetNamespace = "") String query,
        @WebParam(name = "arg1", targetNamespace = "") String filter,
        @WebParam(name = "arg2", targetNamespace = "") List<String> fields,
        @WebParam(name = "arg3", targetNamespace = "") int begin,
        @WebParam(name = "arg4", targetNamespace = "") int end,
        @WebParam(name = "arg5", targetNamespace = "") List<String> sortAttributes,
        @WebParam(name = "arg6", targetNamespace = "") List<Boolean> sortAscending,
        @WebParam(name = "arg7", targetNamespace = "") List<String> outputFields
    ) throws ISSearchException_Exception;
}
