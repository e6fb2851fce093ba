/*
 * Imports programs, sub-programs and containers from a remote source.
 */
package org.daltalia.odf.program.synchronization;

import java.util.List;
import java.util.Map;

import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

import com.opensymphony.workflow.WorkflowException;

/**
 * Imports programs and their parts.
 */
public interface ProgramsImportManager
{
    /** The Avalon role */
    String ROLE = ProgramsImportManager.class.getName();

    /**
     * Search the programs of the remote source.
     * @param params the search criteria
     * @return the programs found
     */
    List<? extends ResultItem> searchPrograms(Map<String, String> params);

    /**
     * Import a program.
     * @param params its codes
     * @return the program, or null when it was already imported
     * @throws WorkflowException if it cannot be created
     * @throws DaltaliaRepositoryException if it cannot be read or saved
     */
    Program importProgram(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException;

    /**
     * Import the org units of a program.
     * @param params the codes of the program
     * @param program the program
     * @return true when they were imported
     * @throws WorkflowException if one cannot be created
     */
    boolean importProgramOrgUnits(Map<String, String> params, Program program) throws WorkflowException;

    /**
     * Import the joint org units of a program.
     * @param params the codes of the program
     * @param program the program
     * @return true when they were imported
     */
    boolean importProgramAssociatedOrgUnits(Map<String, String> params, Program program);

    /**
     * Search the sub-programs of the remote source, from its steps.
     * @param params the search criteria
     * @return the sub-programs found
     */
    List<? extends ResultItem> searchSubProgramsFromSteps(Map<String, String> params);

    /**
     * Search the sub-programs of the remote source, from its elements.
     * @param params the search criteria
     * @return the sub-programs found
     */
    List<? extends ResultItem> searchSubProgramsFromElps(Map<String, String> params);

    /**
     * Import a sub-program.
     * @param params its codes and the id of its parent
     * @return the sub-program, or null when it cannot be imported
     * @throws WorkflowException if it cannot be created
     * @throws DaltaliaRepositoryException if it cannot be read or saved
     */
    SubProgram importSubProgram(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException;

    /**
     * Search the containers of the remote source.
     * @param params the search criteria
     * @return the containers found
     */
    List<? extends ResultItem> searchContainersFromElps(Map<String, String> params);

    /**
     * Import a container.
     * @param params its code and the id of its parent
     * @return the container, or null when it cannot be imported
     * @throws WorkflowException if it cannot be created
     * @throws DaltaliaRepositoryException if it cannot be read or saved
     */
    Container importContainer(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException;

    /**
     * Build the query of the program content of a search item.
     * @param item the item
     * @return the query
     */
    String getXPathQueryForProgram(ResultItem item);

    /**
     * Build the query of the sub-program content of a search item.
     * @param item the item
     * @return the query
     */
    String getXPathQueryForSubProgram(ResultItem item);

    /**
     * Build the query of the container content of a search item.
     * @param item the item
     * @return the query
     */
    String getXPathQueryForContainer(ResultItem item);
}
