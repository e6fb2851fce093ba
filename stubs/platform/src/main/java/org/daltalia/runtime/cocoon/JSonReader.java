/*
 * Stand-in of the host platform: the reader that sends a map of the request as JSON. Only its attribute name is
 * needed here: the runner prints the request attributes an action sets.
 */
package org.daltalia.runtime.cocoon;

/**
 * Sends a map of the request as JSON.
 */
public final class JSonReader
{
    /** Name of the request attribute holding the map to send */
    public static final String MAP_TO_READ = JSonReader.class.getName() + ".mapToRead";

    private JSonReader()
    {
        // Constant only
    }
}
