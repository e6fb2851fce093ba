/*
 * Stand-in of the host platform: the component container. It reads every "plugin.xml" found at the
 * root of the class path (one per plug-in), each declaring its components:
 *   <plugin name="..."><component role="..." class="...">configuration</component>...</plugin>
 * and serves them by role, running the Avalon lifecycle on each: logging, contextualize, service,
 * configure (with the component element as configuration), initialize. Sitemap components
 * (generators) are made anew on each lookup, every other component once. A component declared
 * with startup="true" is made when the container starts.
 */
package org.daltalia.runtime.plugin;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.generation.Generator;
import org.apache.cocoon.util.AbstractLogEnabled;
import org.apache.commons.logging.LogFactory;
import org.daltalia.runtime.util.LoggerFactory;

/**
 * Serves the components the plug-ins declare.
 */
public class ComponentContainer implements ServiceManager, Disposable
{
    private final Context _context;
    private final Map<String, Configuration> _declarations = new LinkedHashMap<>();
    private final Map<String, Object> _singletons = new HashMap<>();
    private final List<Object> _created = new ArrayList<>();

    /**
     * Read the declarations of every plug-in on the class path.
     * @param context the Avalon context given to the components
     * @throws Exception if a plugin.xml cannot be read
     */
    public ComponentContainer(Context context) throws Exception
    {
        _context = context;
        Enumeration<URL> plugins = getClass().getClassLoader().getResources("plugin.xml");
        DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
        while (plugins.hasMoreElements())
        {
            try (InputStream is = plugins.nextElement().openStream())
            {
                for (Configuration component : builder.build(is).getChildren("component"))
                {
                    _declarations.put(component.getAttribute("role"), component);
                }
            }
        }
    }

    /**
     * Start the components declared with startup="true".
     * @throws ServiceException if one cannot be set up
     */
    public void start() throws ServiceException
    {
        for (Map.Entry<String, Configuration> declaration : _declarations.entrySet())
        {
            if (declaration.getValue().getAttributeAsBoolean("startup", false))
            {
                lookup(declaration.getKey());
            }
        }
    }

    /**
     * Get the roles of every declared component.
     * @return the roles, in the order of declaration
     */
    public List<String> getRoles()
    {
        return new ArrayList<>(_declarations.keySet());
    }

    @Override
    public boolean hasService(String role)
    {
        return _declarations.containsKey(role);
    }

    @Override
    public synchronized Object lookup(String role) throws ServiceException
    {
        Object component = _singletons.get(role);
        if (component != null)
        {
            return component;
        }
        Configuration declaration = _declarations.get(role);
        if (declaration == null)
        {
            throw new ServiceException(role, "No component is declared for the role " + role);
        }
        try
        {
            component = Class.forName(declaration.getAttribute("class")).getDeclaredConstructor().newInstance();
            if (!(component instanceof Generator))
            {
                _singletons.put(role, component);
            }
            _setUp(component, declaration);
            _created.add(component);
            return component;
        }
        catch (ServiceException e)
        {
            _singletons.remove(role);
            throw e;
        }
        catch (Exception e)
        {
            _singletons.remove(role);
            throw new ServiceException(role, "Unable to set up the component of role " + role, e);
        }
    }

    private void _setUp(Object component, Configuration declaration) throws Exception
    {
        if (component instanceof AbstractLogEnabled)
        {
            ((AbstractLogEnabled) component).setLogger(LogFactory.getLog(component.getClass()));
        }
        if (component instanceof LogEnabled)
        {
            ((LogEnabled) component).enableLogging(LoggerFactory.getLoggerFor(component.getClass()));
        }
        if (component instanceof Contextualizable)
        {
            ((Contextualizable) component).contextualize(_context);
        }
        if (component instanceof Serviceable)
        {
            ((Serviceable) component).service(this);
        }
        if (component instanceof Configurable)
        {
            ((Configurable) component).configure(declaration);
        }
        if (component instanceof Initializable)
        {
            ((Initializable) component).initialize();
        }
    }

    @Override
    public void release(Object component)
    {
        // Components live as long as the container
    }

    @Override
    public synchronized void dispose()
    {
        for (int i = _created.size() - 1; i >= 0; i--)
        {
            if (_created.get(i) instanceof Disposable)
            {
                ((Disposable) _created.get(i)).dispose();
            }
        }
        _created.clear();
        _singletons.clear();
    }
}
