/*
 * A person: a contact or a person in charge.
 */
package org.daltalia.odf.person;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * A person: a contact or a person in charge.
 */
public class Person extends DefaultContent implements SynchronizableContent
{
    /**
     * Wrap the node of the content.
     * @param node the node
     * @param resolver the resolver
     */
    public Person(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the login of the person in the LDAP directory.
     * @return the value, empty when it is not set
     */
    public String getLdapUid()
    {
        return getMetadataHolder().getString("ldapUid", "");
    }

    /**
     * Set the login of the person in the LDAP directory.
     * @param value the value
     */
    public void setLdapUid(String value)
    {
        getMetadataHolder().setMetadata("ldapUid", value);
    }

    /**
     * Set the login of the person.
     * @param value the value
     */
    public void setLogin(String value)
    {
        getMetadataHolder().setMetadata("login", value);
    }

    /**
     * Set the title of the person.
     * @param value the value
     */
    public void setPersonTitle(String value)
    {
        getMetadataHolder().setMetadata("personTitle", value);
    }

    /**
     * Get the given name of the person.
     * @return the value, empty when it is not set
     */
    public String getGivenName()
    {
        return getMetadataHolder().getString("givenName", "");
    }

    /**
     * Set the given name of the person.
     * @param value the value
     */
    public void setGivenName(String value)
    {
        getMetadataHolder().setMetadata("givenName", value);
    }

    /**
     * Get the last name of the person.
     * @return the value, empty when it is not set
     */
    public String getLastName()
    {
        return getMetadataHolder().getString("lastName", "");
    }

    /**
     * Set the last name of the person.
     * @param value the value
     */
    public void setLastName(String value)
    {
        getMetadataHolder().setMetadata("lastName", value);
    }

    /**
     * Set the roles of the person.
     * @param roles the roles
     */
    public void setRole(String[] roles)
    {
        getMetadataHolder().setMetadata("role", roles);
    }
}
