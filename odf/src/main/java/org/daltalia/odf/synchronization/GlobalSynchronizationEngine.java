/*
 * The global synchronization of the ODF contents. Its name is the log category of the
 * synchronization managers.
 */
package org.daltalia.odf.synchronization;

/**
 * The global synchronization (log category).
 */
public final class GlobalSynchronizationEngine
{
    private GlobalSynchronizationEngine()
    {
        // Log category only
    }
}
