/*
 * Stand-in of the host platform: an error of the repository.
 */
package org.daltalia.plugins.repository;

/**
 * An error of the repository.
 */
public class DaltaliaRepositoryException extends RuntimeException
{
    /**
     * Create the error.
     * @param message the message
     */
    public DaltaliaRepositoryException(String message)
    {
        super(message);
    }

    /**
     * Create the error.
     * @param message the message
     * @param cause the cause
     */
    public DaltaliaRepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Create the error.
     * @param cause the cause
     */
    public DaltaliaRepositoryException(Throwable cause)
    {
        super(cause);
    }
}
