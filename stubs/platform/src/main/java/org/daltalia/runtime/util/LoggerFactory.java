/*
 * Stand-in of the host platform: gives the Avalon logger of a class, logging through
 * commons-logging (java.util.logging, see commons-logging.properties).
 */
package org.daltalia.runtime.util;

import org.apache.avalon.framework.logger.CommonsLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.commons.logging.LogFactory;

/**
 * Factory of loggers.
 */
public final class LoggerFactory
{
    private LoggerFactory()
    {
        // Static methods only
    }

    /**
     * Get the logger of a class.
     * @param clazz the class
     * @return the logger named after the class
     */
    public static Logger getLoggerFor(Class<?> clazz)
    {
        return new CommonsLogger(LogFactory.getLog(clazz), clazz.getName());
    }
}
