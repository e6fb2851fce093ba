/*
 * Stand-in of the host platform: the user of the running host, named by the setting "runtime.user".
 */
package org.daltalia.runtime.user;

import org.apache.avalon.framework.component.Component;
import org.daltalia.runtime.config.Config;

/**
 * Gives the current user.
 */
public class CurrentUserProvider implements Component
{
    /** The Avalon role */
    public static final String ROLE = CurrentUserProvider.class.getName();

    /**
     * Get the current user.
     * @return the login of the current user
     */
    public String getUser()
    {
        return Config.getInstance().getValueAsString("runtime.user");
    }
}
