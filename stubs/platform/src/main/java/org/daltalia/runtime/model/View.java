/*
 * Stand-in of the host platform: a view of a content type.
 */
package org.daltalia.runtime.model;

/**
 * A view of a content type.
 */
public class View
{
    private final String _name;

    /**
     * Name a view.
     * @param name the name
     */
    public View(String name)
    {
        _name = name;
    }

    /**
     * Get the name of the view.
     * @return the name
     */
    public String getName()
    {
        return _name;
    }
}
