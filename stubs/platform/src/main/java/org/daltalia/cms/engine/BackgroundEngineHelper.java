/*
 * Stand-in of the host platform: the Cocoon environment of a work run in the background, outside
 * any request. The environment is a Cocoon BackgroundEnvironment on the host's environment
 * context; the host runs no sitemap processor in it, so leaving it has nothing to undo.
 */
package org.daltalia.cms.engine;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.background.BackgroundEnvironment;

/**
 * Enters and leaves the environment of a background work.
 */
public final class BackgroundEngineHelper
{
    private BackgroundEngineHelper()
    {
        // Static methods only
    }

    /**
     * Create the environment of a background work.
     * @param manager the component manager
     * @param environmentContext the Cocoon context of the host
     * @param logger the logger of the work
     * @return the environment under "environment", and the manager under "manager"
     */
    public static Map<String, Object> createAndEnterEngineEnvironment(ServiceManager manager, Context environmentContext, Logger logger)
    {
        Map<String, Object> environmentInformation = new HashMap<>();
        environmentInformation.put("environment", new BackgroundEnvironment(environmentContext));
        environmentInformation.put("manager", manager);
        logger.debug("Entering a background environment");
        return environmentInformation;
    }

    /**
     * Leave the environment of a background work.
     * @param environmentInformation what createAndEnterEngineEnvironment gave
     */
    public static void leaveEngineEnvironment(Map<String, Object> environmentInformation)
    {
        environmentInformation.clear();
    }
}
