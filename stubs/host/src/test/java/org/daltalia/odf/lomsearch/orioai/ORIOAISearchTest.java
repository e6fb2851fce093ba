package org.daltalia.odf.lomsearch.orioai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.ws.Endpoint;

import org.daltalia.runtime.host.Host;
import org.daltalia.stubs.orioai.IndexingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J1: the ORI-OAI search generator, as plugin.xml declares it, against the replacement service.
 */
class ORIOAISearchTest
{
    @TempDir
    static Path _home;
    private static Endpoint _endpoint;
    private static Host _host;
    private static int _port;

    @BeforeAll
    static void start() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            _port = socket.getLocalPort();
        }
        _endpoint = IndexingServer.start(_port, new File("../orioai/records.xml"));
        Files.writeString(_home.resolve("config.properties"), "lomsearch.ori-oai.server=http://127.0.0.1:" + _port + "/ori-oai-indexing/\n"
            + "lomsearch.ori-oai.service.search=IndexingService?wsdl\nlomsearch.ori-oai.service.read=read/\nlomsearch.ori-oai.service.read.xml=?xml\n");
        _host = new Host(_home.toFile());
    }

    @AfterAll
    static void stop()
    {
        _endpoint.stop();
    }

    @Test
    void titleSearchFindsMatchingLomRecordsInFrenchFirstAndPages() throws Exception
    {
        String xml = _host.run("odf-orioai-search", "metadata-string-wd-title=algèbre");
        assertTrue(xml.contains("<title>Algèbre linéaire pour débutants</title>"), xml);
        assertTrue(xml.contains("<title>Histoire de l'algèbre</title>"), xml);
        assertTrue(xml.contains("<url>http://127.0.0.1:" + _port + "/ori-oai-indexing/read/lom-algebre-1?xml</url>"), xml);
        // Not LOM, or not matching
        assertFalse(xml.contains("dc-algebre-6"), xml);
        assertFalse(xml.contains("Chimie"), xml);
        assertTrue(xml.contains("<total>2</total>"), xml);

        String page = _host.run("odf-orioai-search", "metadata-string-wd-title=algèbre", "start=1", "limit=1");
        assertEquals(1, page.split("<record ").length - 1, page);
        assertTrue(page.contains("<total>2</total>"), page);
    }

    @Test
    void criteriaAreCombined() throws Exception
    {
        String xml = _host.run("odf-orioai-search", "metadata-string-wd-author=curval", "metadata-string-wd-keywords=chimie");
        assertTrue(xml.contains("<title>Chimie organique</title>"), xml);
        assertTrue(xml.contains("<total>1</total>"), xml);
    }

    @Test
    void searchFaultLeavesRecordsWithoutTotal() throws Exception
    {
        // A bare operator as the language is no query the service can parse
        String xml = _host.run("odf-orioai-search", "metadata-string-wd-language=AND");
        assertTrue(xml.contains("<records"), xml);
        assertFalse(xml.contains("<total>"), xml);
    }
}
