/*
 * Synchronizes programs with a remote source.
 */
package org.daltalia.odf.program.synchronization;

import org.daltalia.odf.program.Program;
import org.daltalia.odf.synchronization.SynchronizationReport;

/**
 * Synchronizes programs.
 */
public interface ProgramsSynchronizationManager
{
    /** The Avalon role */
    String ROLE = ProgramsSynchronizationManager.class.getName();

    /**
     * Synchronize every program.
     * @return the report, or null when there is no program
     */
    SynchronizationReport synchronizePrograms();

    /**
     * Synchronize one program.
     * @param syncCode its code in the remote source
     * @param program the program
     * @return the report
     */
    SynchronizationReport synchronizeProgram(String syncCode, Program program);
}
