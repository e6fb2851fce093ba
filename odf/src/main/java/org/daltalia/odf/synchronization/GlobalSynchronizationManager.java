/*
 * Synchronizes every ODF content with the remote source.
 */
package org.daltalia.odf.synchronization;

import java.util.List;

/**
 * The global synchronization.
 */
public interface GlobalSynchronizationManager
{
    /**
     * Synchronize every content.
     * @return the reports of the synchronization, each null when there was nothing to synchronize
     */
    List<SynchronizationReport> synchronize();
}
