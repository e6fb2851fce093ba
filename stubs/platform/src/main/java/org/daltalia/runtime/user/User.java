/*
 * Stand-in of the host platform: a user.
 */
package org.daltalia.runtime.user;

/**
 * A user.
 */
public class User
{
    private final String _fullName;

    /**
     * Create a user.
     * @param fullName the full name
     */
    public User(String fullName)
    {
        _fullName = fullName;
    }

    /**
     * Get the full name of the user.
     * @return the full name
     */
    public String getFullName()
    {
        return _fullName;
    }
}
