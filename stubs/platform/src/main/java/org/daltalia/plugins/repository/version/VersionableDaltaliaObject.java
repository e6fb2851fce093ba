/*
 * Stand-in of the host platform: an object whose states are kept as versions.
 */
package org.daltalia.plugins.repository.version;

import org.daltalia.plugins.repository.DaltaliaObject;

/**
 * An object with versions.
 */
public interface VersionableDaltaliaObject extends DaltaliaObject
{
    /**
     * Keep the saved state of the object as a new version.
     */
    void checkpoint();
}
