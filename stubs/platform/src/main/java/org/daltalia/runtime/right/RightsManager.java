/*
 * Stand-in of the host platform: the rights of the users. The runner's user has every right, so
 * this stand-in holds no rule.
 */
package org.daltalia.runtime.right;

import org.apache.avalon.framework.component.Component;

/**
 * The rights of the users.
 */
public class RightsManager implements Component
{
    /** The Avalon role */
    public static final String ROLE = RightsManager.class.getName();
}
