/*
 * Stand-in of the host platform: an error of a data access object.
 */
package org.daltalia.runtime.plugins.core.sqlmap.dao;

/**
 * An error of a data access object.
 */
public class DataAccessException extends RuntimeException
{
    /**
     * Create the error.
     * @param message the message
     * @param cause the cause
     */
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
