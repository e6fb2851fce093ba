/*
 * Stand-in of the host platform: an object of the repository.
 */
package org.daltalia.plugins.repository;

/**
 * An object of the repository.
 */
public interface DaltaliaObject
{
    /**
     * Get the id of the object.
     * @return its unique id
     */
    String getId();

    /**
     * Get the name of the object.
     * @return its name in its parent
     */
    String getName();

    /**
     * Get the parent of the object.
     * @param <A> the type of the parent
     * @return the parent, or null for the root
     */
    <A extends DaltaliaObject> A getParent();
}
