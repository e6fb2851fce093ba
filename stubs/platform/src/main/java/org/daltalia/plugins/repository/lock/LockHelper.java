/*
 * Stand-in of the host platform: helpers on locks.
 */
package org.daltalia.plugins.repository.lock;

/**
 * Helpers on locks.
 */
public final class LockHelper
{
    private LockHelper()
    {
        // Static methods only
    }

    /**
     * Tell whether a user owns the lock of an object.
     * @param object the object
     * @param user the login of the user
     * @return true if the user locked the object
     */
    public static boolean isLockOwner(LockableDaltaliaObject object, String user)
    {
        return user != null && user.equals(object.getLockOwner());
    }
}
