/*
 * Stand-in of the host platform: the generator that sends the result map of an action as XML. Only its attribute
 * name is needed here: the runner prints the request attributes an action sets.
 */
package org.daltalia.runtime.util.cocoon;

/**
 * Sends the result of an action.
 */
public final class ActionResultGenerator
{
    /** Name of the request attribute holding the result map */
    public static final String MAP_REQUEST_ATTR = ActionResultGenerator.class.getName() + ".result";

    private ActionResultGenerator()
    {
        // Constant only
    }
}
