/*
 * Stand-in of the host platform: an object that a user can lock while changing it.
 */
package org.daltalia.plugins.repository.lock;

import org.daltalia.plugins.repository.DaltaliaObject;

/**
 * An object that can be locked.
 */
public interface LockableDaltaliaObject extends DaltaliaObject
{
    /**
     * Tell whether the object is locked.
     * @return true if it is
     */
    boolean isLocked();

    /**
     * Get the owner of the lock.
     * @return the login of the user who locked the object, or null
     */
    String getLockOwner();

    /**
     * Lock the object for the current user.
     */
    void lock();

    /**
     * Unlock the object.
     */
    void unlock();
}
