package org.daltalia.odf.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.daltalia.odf.person.synchronization.PersonsImportManager;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * J22-J23: persons of the LDAP directory searched, imported and synchronized.
 */
class PersonsTest
{
    @TempDir
    static Path _home;
    private static InMemoryDirectoryServer _directory;
    private static Host _host;

    @BeforeAll
    static void start() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        _directory = new InMemoryDirectoryServer(config);
        _directory.importFromLDIF(true, "../ldap/people.ldif");
        _directory.startListening();
        Files.writeString(_home.resolve("config.properties"), "runtime.user=admin\nldap.url=ldap://127.0.0.1:" + _directory.getListenPort() + "\nldap.baseDN=dc=example,dc=org\n");
        _host = new Host(_home.toFile());
    }

    @AfterAll
    static void stop()
    {
        _host.getContainer().dispose();
        _directory.shutDown(true);
    }

    private static PersonsImportManager _manager() throws Exception
    {
        return (PersonsImportManager) _host.getContainer().lookup(PersonsImportManager.ROLE);
    }

    @Test
    void searchFlagsOrHidesThePersonsAlreadyImported() throws Exception
    {
        _manager().importPerson(java.util.Map.of("login", "pferrand"));
        String xml = _host.run("odf-remote-persons", "--src", "r");
        // Every login, name or e-mail holding "r", sorted by last name
        assertTrue(xml.indexOf("login=\"mcurval\"") < xml.indexOf("login=\"pferrand\"") && xml.indexOf("login=\"pferrand\"") < xml.indexOf("login=\"aroux\""), xml);
        assertTrue(xml.contains("<user login=\"pferrand\">\n      <imported>true</imported>"), xml);
        assertTrue(xml.contains("<user login=\"aroux\">\n      <firstname/>\n      <lastname>Roux</lastname>"), xml);

        String hidden = _host.run("odf-remote-persons", "--src", "r", "--param", "hide=true");
        assertFalse(hidden.contains("pferrand"), hidden);
        assertTrue(hidden.contains("mcurval"), hidden);

        String page = _host.run("odf-remote-persons", "--src", "r", "start=1", "limit=1");
        assertEquals(1, page.split("<user ").length - 1, page);
        assertTrue(page.contains("login=\"jdupont\""), page);
    }

    @Test
    void importThenSynchronizeFromTheDirectory() throws Exception
    {
        Person person = _manager().importPerson(java.util.Map.of("login", "jdupont"));
        assertEquals("Jean Dupont", person.getTitle());
        assertEquals("jdupont", person.getLdapUid());
        assertEquals("Dupont", person.getMetadataHolder().getString("lastName_remote"));
        assertEquals("true", person.getMetadataHolder().getString("lastName_sync"));
        assertEquals("12 rue des Écoles", person.getMetadataHolder().getString("address_remote"));
        assertEquals(person.getId(), _manager().importPerson(java.util.Map.of("login", "jdupont")).getId());

        String context = "{\"contentId\":\"" + person.getId() + "\",\"login\":\"mcurval\"}";
        assertTrue(_host.run("odf-synchronize-person", "--context", context).contains("\\\"hasChanged\\\":\\\"true\\\""));
        Person synchronizedPerson = ((DaltaliaObjectResolver) _host.getContainer().lookup(DaltaliaObjectResolver.ROLE)).resolveById(person.getId());
        assertEquals("MCURVAL", synchronizedPerson.getLdapUid());
        assertEquals("Curval", synchronizedPerson.getMetadataHolder().getString("lastName_remote"));
        assertFalse(synchronizedPerson.isLocked());
        assertTrue(_host.run("odf-synchronize-person", "--context", context).contains("\\\"hasChanged\\\":\\\"false\\\""));

        SynchronizationReport all = _manager().synchronizePersons();
        assertFalse(all.hasError());
    }

    @Test
    void synchronizationErrors() throws Exception
    {
        Person person = _manager().importPerson(java.util.Map.of("login", "aroux"));
        String report = _host.run("odf-synchronize-person", "--context", "{\"contentId\":\"" + person.getId() + "\",\"login\":\"no-body\"}");
        assertTrue(report.contains("no longer exists in the LDAP directory") && report.contains("syncFailed"), report);
        // The failed login is not kept
        assertEquals("aroux", ((Person) ((DaltaliaObjectResolver) _host.getContainer().lookup(DaltaliaObjectResolver.ROLE)).resolveById(person.getId())).getLdapUid());

        report = _host.run("odf-synchronize-person", "--context", "{\"contentId\":\"" + person.getId() + "\",\"login\":\"a b\"}");
        assertTrue(report.contains("wrongSyncCode"), report);

        _host.content("set", person.getId(), "lockOwner=jdupont");
        report = _host.run("odf-synchronize-person", "--context", "{\"contentId\":\"" + person.getId() + "\",\"login\":\"aroux\"}");
        assertTrue(report.contains("alreadyLocked"), report);
    }
}
