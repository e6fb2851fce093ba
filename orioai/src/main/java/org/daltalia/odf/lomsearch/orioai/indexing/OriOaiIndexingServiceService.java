/*
 * JAX-WS service client for the ORI-OAI indexing service; ORIOAISearch builds it from a configured
 * WSDL URL and takes its port to get a typed OriOaiIndexingServiceInterface proxy.
 */
package org.daltalia.odf.lomsearch.orioai.indexing;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

import org.daltalia.odf.lomsearch.orioai.ws.indexing.OriOaiIndexingServiceInterface;

/**
 * The WSDL location in this annotation is not used by the shown constructor, which always receives
 * an explicit URL.
 */
@WebServiceClient(name = "OriOaiIndexingServiceService", wsdlLocation = "http://testv2.ori-oai.org/ori-oai-indexing/cxf/IndexingService?wsdl", targetNamespace = "http://indexing.orioai.org/")
public class OriOaiIndexingServiceService extends Service
{
    /**
     * Port name passed to getPort; it must match the port declared in the WSDL.
     */
    public final static QName _ORIOAIINDEXINGSERVICEPORT = new QName("http://indexing.orioai.org/", "OriOaiIndexingServicePort");

    public OriOaiIndexingServiceService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns OriOaiIndexingServiceInterface
     */
    @WebEndpoint(name = "OriOaiIndexingServicePort")
    public OriOaiIndexingServiceInterface getOriOaiIndexingServicePort()
    {
        // Returns a dynamic proxy whose calls are sent as SOAP requests to the service endpoint.
        return super.getPort(_ORIOAIINDEXINGSERVICEPORT, OriOaiIndexingServiceInterface.class);
    }
}
