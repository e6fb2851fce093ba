/*
 * Stand-in of the host platform: a user.
 */
package org.daltalia.runtime.user;

/**
 * A user.
 */
public class User
{
    private final String _login;
    private final String _fullName;

    /**
     * Create a user.
     * @param login the login
     * @param fullName the full name
     */
    public User(String login, String fullName)
    {
        _login = login;
        _fullName = fullName;
    }

    /**
     * Get the login of the user.
     * @return the login
     */
    public String getName()
    {
        return _login;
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
