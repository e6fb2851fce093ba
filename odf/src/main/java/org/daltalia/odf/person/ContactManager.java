/*
 * The directory of the persons that can be imported as contents.
 */
package org.daltalia.odf.person;

import java.util.Map;

import org.daltalia.odf.person.ldap.LdapEntity;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The directory of the persons.
 */
public interface ContactManager
{
    /** The Avalon role */
    String ROLE = ContactManager.class.getName();

    /**
     * Write the persons of the directory.
     * @param handler the handler
     * @param count how many at most, -1 for all
     * @param offset how many to skip
     * @param parameters "pattern" (part of the login, names or e-mail) and "hide" ("true" to leave
     *            out the persons already imported)
     * @throws SAXException if they cannot be written
     */
    void toSAX(ContentHandler handler, int count, int offset, Map parameters) throws SAXException;

    /**
     * Get a person of the directory.
     * @param login the login
     * @return the person, or null when the directory has no such login
     */
    LdapEntity getPerson(String login);

    /**
     * Build the query of the person content of a login.
     * @param login the login
     * @return the query
     */
    String getXPathQueryForPerson(String login);
}
