/*
 * Stand-in of the host platform: the users, declared in the settings as "runtime.users.LOGIN=Full name".
 */
package org.daltalia.runtime.user;

import org.apache.avalon.framework.component.Component;
import org.daltalia.runtime.config.Config;

/**
 * The users.
 */
public class UsersManager implements Component
{
    /** The Avalon role */
    public static final String ROLE = UsersManager.class.getName();

    /**
     * Get a user.
     * @param login the login
     * @return the user, or null when no user has that login
     */
    public User getUser(String login)
    {
        String fullName = login == null ? null : Config.getInstance().getValueAsString("runtime.users." + login);
        return fullName == null ? null : new User(fullName);
    }
}
