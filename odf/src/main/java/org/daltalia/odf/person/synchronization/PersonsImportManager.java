package org.daltalia.odf.person.synchronization;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.odf.person.Person;
import org.daltalia.odf.synchronization.SynchronizationReport;

/**
 * Component which handles the import of persons.
 */
public interface PersonsImportManager
{
    /** Avalon role */
    public static final String ROLE = PersonsImportManager.class.getName();
    
    /**
     * Imports a person from its parameters, and creates it.
     * @param params the parameters of the person.
     * @return the imported person.
     * @throws WorkflowException if the creation process fails
     */
    Person importPerson(Map<String, String> params) throws WorkflowException;
    
    /**
     * Synchronizes a person.
     * @param person the person to sync.
     * @return the report of errors and warnings during synchronization.
     */
    SynchronizationReport synchronizePerson(Person person);
    
    /**
     * Synchronizes all the persons.
     * @return the report of errors and warnings during synchronization.
     */
    SynchronizationReport synchronizePersons();
}
