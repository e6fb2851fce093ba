/*
 * Replacement of the ORI-OAI indexing web service: publishes IndexingService on the loopback
 * address, at http://127.0.0.1:PORT/ori-oai-indexing/IndexingService (WSDL: ?wsdl).
 * Usage: IndexingServer PORT [RECORDS_FILE]
 */
package org.daltalia.stubs.orioai;

import java.io.File;

import javax.xml.ws.Endpoint;

/**
 * Starts the replacement indexing service.
 */
public final class IndexingServer
{
    /** Path of the service on the server */
    public static final String PATH = "/ori-oai-indexing/IndexingService";

    private IndexingServer()
    {
        // Static methods only
    }

    /**
     * Publish the service.
     * @param port the loopback port
     * @param records the XML data file of the records
     * @return the published endpoint
     * @throws Exception if the records cannot be read
     */
    public static Endpoint start(int port, File records) throws Exception
    {
        return Endpoint.publish("http://127.0.0.1:" + port + PATH, new IndexingService(records));
    }

    /**
     * Publish the service until the process is stopped.
     * @param args the port, then the data file (default stubs/orioai/records.xml)
     * @throws Exception if the service cannot start
     */
    public static void main(String[] args) throws Exception
    {
        File records = new File(args.length > 1 ? args[1] : "stubs/orioai/records.xml");
        start(Integer.parseInt(args[0]), records);
        System.out.println("ORI-OAI indexing replacement on http://127.0.0.1:" + args[0] + PATH + " over " + records);
    }
}
