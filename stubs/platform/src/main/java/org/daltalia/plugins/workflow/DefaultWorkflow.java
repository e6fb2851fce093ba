/*
 * Stand-in of the host platform: the workflow engine, the real OSWorkflow engine. Its configuration names the
 * OSWorkflow configuration resource of the plug-in (<osworkflow-config>, default osworkflow.xml),
 * which declares the workflow definitions; the entries are kept in the file
 * "workflow-store.ser" of the home folder (by the FileWorkflowStore the configuration names), so
 * they last between runs. The functions and conditions the definitions name are given the component manager.
 */
package org.daltalia.plugins.workflow;

import java.io.File;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.runtime.config.Config;

import com.opensymphony.workflow.AbstractWorkflow;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.config.DefaultConfiguration;

/**
 * The OSWorkflow engine, as a component.
 */
public class DefaultWorkflow extends AbstractWorkflow implements Workflow, Serviceable, Configurable, Initializable, Component
{
    private ServiceManager _manager;
    private String _configuration;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _manager = manager;
    }

    @Override
    public void configure(Configuration configuration)
    {
        _configuration = configuration.getChild("osworkflow-config").getValue("osworkflow.xml");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize() throws Exception
    {
        DefaultConfiguration configuration = new DefaultConfiguration();
        configuration.load(getClass().getClassLoader().getResource(_configuration));
        configuration.getPersistenceArgs().put("storeFile", new File(Config.getHomeDirectory(), "workflow-store.ser").getAbsolutePath());
        setConfiguration(configuration);
        context = new BasicWorkflowContext(null);
    }

    @Override
    protected Object loadObject(String className)
    {
        Object object = super.loadObject(className);
        if (object instanceof Serviceable)
        {
            try
            {
                ((Serviceable) object).service(_manager);
            }
            catch (ServiceException e)
            {
                throw new IllegalStateException("Unable to service " + className, e);
            }
        }
        return object;
    }
}
