/*
 * Runs one full synchronization pass by chaining three managers: organisational units from the
 * root unit, then programs, then courses. The service method must run first, because it looks up
 * the managers and the root provider that synchronize uses. Each stage's report is collected into
 * a list in that fixed order, and start and end messages are logged around each stage.
 */
package org.daltalia.odf.apogee.synchronization;

import java.util.ArrayList;
import java.util.List;

import org.daltalia.odf.course.synchronization.CoursesSynchronizationManager;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.RootOrgUnitProvider;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsSynchronizationManager;
import org.daltalia.odf.program.synchronization.ProgramsSynchronizationManager;
import org.daltalia.odf.synchronization.GlobalSynchronizationEngine;
import org.daltalia.odf.synchronization.GlobalSynchronizationManager;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.runtime.util.LoggerFactory;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Global synchronization manager, which call all synchronization managers. 
 *
 */
public class ApogeeGlobalSynchronizationManager implements GlobalSynchronizationManager, Serviceable
{
    /** The logger*/
    private static Logger _logger = LoggerFactory.getLoggerFor(GlobalSynchronizationEngine.class);
    
    /** The OrgUnit synchronization manager*/
    private OrgUnitsSynchronizationManager _orgUnitsManager;
    
    /** The programs synchronization manager*/
    private ProgramsSynchronizationManager _programsManager;
    
    /** The courses synchronization manager*/
    private CoursesSynchronizationManager _coursesManager;
    
    /** the root OrgUnit provider */
    private RootOrgUnitProvider _rootOrgUnitProvider;
    
    /**
     * Looks up the four collaborators by their ROLE keys. A failed lookup throws a
     * ServiceException, leaving the manager unusable.
     */
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _orgUnitsManager = (OrgUnitsSynchronizationManager) manager.lookup(OrgUnitsSynchronizationManager.ROLE);
        _programsManager = (ProgramsSynchronizationManager) manager.lookup(ProgramsSynchronizationManager.ROLE);
        _coursesManager = (CoursesSynchronizationManager) manager.lookup(CoursesSynchronizationManager.ROLE);
        _rootOrgUnitProvider = (RootOrgUnitProvider) manager.lookup(RootOrgUnitProvider.ROLE);
    }
    
    @Override
    public List<SynchronizationReport> synchronize()
    {
        // The capacity of 3 matches the three reports always added below.
        List<SynchronizationReport> reports = new ArrayList<>(3);
        
        // Only the org unit stage takes the root unit; the program and course stages are called
        // without arguments.
        OrgUnit root = _rootOrgUnitProvider.getRoot();
        
        _logger.info ("Début de synchronisation des composantes");
        // If any stage throws, the later stages do not run and no list is returned. The index of
        // each report therefore always matches its stage: 0 for org units, 1 for programs and 2
        // for courses.
        SynchronizationReport orgUnitsReport = _orgUnitsManager.synchronizeOrgUnits(root);
        reports.add(orgUnitsReport);
        _logger.info ("Fin de synchronisation des composantes");
        
        _logger.info ("Début de synchronisation des formations");
        SynchronizationReport progsReport = _programsManager.synchronizePrograms();
        reports.add(progsReport);
        _logger.info ("Fin de synchronisation des formations");
        
        _logger.info ("Début de synchronisation des cours");
        // The course stage runs last, after both earlier reports have been added.
        SynchronizationReport coursesReport = _coursesManager.synchronizeCourses();
        reports.add(coursesReport);
        _logger.info ("Fin de synchronisation des cours");
        
        return reports;
    }

}
