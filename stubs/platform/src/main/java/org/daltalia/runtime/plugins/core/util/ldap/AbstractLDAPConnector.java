/*
 * Stand-in of the host platform: base of the components that read an LDAP directory. The
 * directory is named by the settings "ldap.url" (e.g. ldap://127.0.0.1:10389), "ldap.baseDN" and,
 * for a bound connection, "ldap.bindDN" and "ldap.password"; the component's configuration holds
 * its own search parameters as child elements.
 */
package org.daltalia.runtime.plugins.core.util.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.commons.lang.StringUtils;
import org.daltalia.runtime.config.Config;

/**
 * Base of the LDAP readers.
 */
public abstract class AbstractLDAPConnector extends AbstractLogEnabled implements Configurable
{
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        if (StringUtils.isEmpty(Config.getInstance().getValueAsString("ldap.url")))
        {
            getLogger().warn("No LDAP directory is set (ldap.url)");
        }
    }

    /**
     * Get a parameter of the configuration.
     * @param configuration the configuration
     * @param name the name of its child element
     * @return the value, empty when it is not set
     */
    protected String _getConfigParameter(Configuration configuration, String name)
    {
        return configuration.getChild(name).getValue("").trim();
    }

    /**
     * Get an LDAP filter of the configuration.
     * @param configuration the configuration
     * @param name the name of its child element
     * @return the filter, in parentheses
     */
    protected String _getFilter(Configuration configuration, String name)
    {
        String filter = _getConfigParameter(configuration, name);
        return filter.startsWith("(") ? filter : "(" + filter + ")";
    }

    /**
     * Get a search scope of the configuration.
     * @param configuration the configuration
     * @param name the name of its child element, holding "object", "one" or "sub" (the default)
     * @return the scope of SearchControls
     */
    protected int _getSearchScope(Configuration configuration, String name)
    {
        switch (_getConfigParameter(configuration, name))
        {
            case "object":
                return SearchControls.OBJECT_SCOPE;
            case "one":
                return SearchControls.ONELEVEL_SCOPE;
            default:
                return SearchControls.SUBTREE_SCOPE;
        }
    }

    /**
     * Get the JNDI environment of a connection to the directory.
     * @return the environment
     */
    protected Hashtable<String, String> _getContextEnv()
    {
        Config config = Config.getInstance();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, config.getValueAsString("ldap.url") + "/" + StringUtils.defaultString(config.getValueAsString("ldap.baseDN")));
        String bindDN = config.getValueAsString("ldap.bindDN");
        env.put(Context.SECURITY_AUTHENTICATION, StringUtils.isEmpty(bindDN) ? "none" : "simple");
        if (StringUtils.isNotEmpty(bindDN))
        {
            env.put(Context.SECURITY_PRINCIPAL, bindDN);
            env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(config.getValueAsString("ldap.password")));
        }
        return env;
    }

    /**
     * Close a connection and its results, either may be null.
     * @param context the connection
     * @param results the results
     */
    protected void _cleanup(Context context, NamingEnumeration<?> results)
    {
        try
        {
            if (results != null)
            {
                results.close();
            }
            if (context != null)
            {
                context.close();
            }
        }
        catch (NamingException e)
        {
            getLogger().warn("Unable to close the LDAP connection", e);
        }
    }
}
