/*
 * Pulls organisational unit data from Apogée through DefaultApogeeDAO and writes it onto OrgUnit
 * contents. synchronizeRootOrgUnit updates the root unit's code, title, acronym and RNE code, then
 * walks its direct sub-units through _synchronizeOrgUnit. synchronizeOrgUnits only walks the
 * sub-units, and synchronizeOrgUnit handles one unit. Remote values are stored with
 * setRemoteMetadata and compared with the stored *_remote metadata, ignoring case, so only a real
 * difference marks a change. A changed unit that needs saving goes through _applyChanges, which
 * saves, versions, notifies and fires a workflow action, while each public entry point builds one
 * SynchronizationReport and turns exceptions into escaped error messages in it.
 */
package org.daltalia.odf.apogee.orgunit;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.Step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.observation.ObservationManager;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsSynchronizationManager;
import org.daltalia.odf.synchronization.GlobalSynchronizationEngine;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.version.VersionableDaltaliaObject;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.daltalia.runtime.util.LoggerFactory;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Manager used to synchronize the orgUnits
 */
public class ApogeeOrgUnitsSynchronizationManager implements OrgUnitsSynchronizationManager, Serviceable, Configurable
{
	/**
	 * Turns the sub-unit ids returned by getSubOrgUnits into OrgUnit objects.
	 */
	protected DaltaliaObjectResolver _resolver;
	
	/**
	 * Workflow engine used by _applyChanges to run the post-save action and, as a fallback, to
	 * read the content's current step.
	 */
	protected Workflow _workflow;
	
	protected String _workflowName;
	
    /** The observation manager. */
	protected ObservationManager _observerManager;
	
    /** The current user provider. */
	protected CurrentUserProvider _currentUserProvider;
	
    /** The logger */
    protected Logger _logger = LoggerFactory.getLoggerFor(GlobalSynchronizationEngine.class);
	
    /**
     * Source of Apogée data: getRootOrgUnit for the root and getOrgUnit for every other unit,
     * where a null result means the code is unknown.
     */
    private DefaultApogeeDAO _apogeeDAO;
    
    /**
     * All collaborators are looked up here, so every synchronization method requires service to
     * have run first; a failed lookup throws ServiceException.
     */
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _workflow = (Workflow) manager.lookup(Workflow.ROLE);
        _apogeeDAO = (DefaultApogeeDAO) manager.lookup(DefaultApogeeDAO.ROLE);
        _observerManager = (ObservationManager) manager.lookup(ObservationManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
    }
    
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // A missing workflow-name child yields null.
        _workflowName = configuration.getChild("workflow-name").getValue(null);
    }
    
    @Override
    public SynchronizationReport synchronizeOrgUnits(OrgUnit root)
    {
        SynchronizationReport sr = new SynchronizationReport();
        
        try
        {
            // Only sub-units are synchronized; root itself is neither read from Apogée nor saved
            // here. An exception from one sub-unit ends the loop, so later sub-units are skipped
            // and the report gets a single error.
            _synchronizeOrgUnits(root, sr);   
        }
        catch(Exception e)
        {
            sr.setError(true);
            _logger.error("La synchronisation globale des composantes a échoué.", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }

        return sr;
    }
    
    @Override
    public SynchronizationReport synchronizeRootOrgUnit(String syncCode, OrgUnit root)
    {
        SynchronizationReport sr = new SynchronizationReport();
        boolean hasChanged = false;
        _logger.info("Démarrage de la synchronisation pour l'établissement");
        
        try
        {
            // An empty or null syncCode skips all work and yields a report with no error and
            // hasChanged false.
            if (StringUtils.isNotEmpty(syncCode))
            {
                // A null result means Apogée no longer knows the code; the method then returns
                // with an error and leaves root untouched.
                OrgUnitResultItem apogeeUnit = _apogeeDAO.getRootOrgUnit(syncCode);
                
                // get code : 
                if (apogeeUnit == null)
                {
                    String error = "Impossible de retrouver le code : " + syncCode + ", il n'existe plus dans Apogée." ;
                    
                    sr.setError(true);
                    sr.getErrorMessages().add(error);
                    _logger.error(error);
                    
                    return sr;
                }
                else
                {
                    // Get the old code (is it filled ?)
                    String oldCode = root.getCode();
                    // Filling an empty code does not set hasChanged by itself, only replacing a
                    // code that differs, ignoring case, does: stored 'abc' with syncCode 'ABC'
                    // leaves the code as it is.
                    if (StringUtils.isEmpty(oldCode))
                    {
                        // no code, add the code to opus unit
                        root.setCode(syncCode);
                    }
                    else if (!syncCode.equalsIgnoreCase(oldCode))
                    {
                        root.setCode(syncCode);
                        hasChanged = true;
                    }
                    // Each helper receives the running flag and returns it ORed with its own
                    // changes, so the order of these calls does not affect the final value.
                    hasChanged = _synchronizeTitle(root, hasChanged, apogeeUnit);

                    hasChanged = _synchronizeAcronym(root, hasChanged, apogeeUnit);
                    
                    hasChanged = _synchronizeRNE(syncCode, root, hasChanged);
                    
                    // Sub-units are synchronized before root is saved. Their changes and error
                    // messages accumulate in the shared report, and the root's own flag joins them
                    // below.
                    _synchronizeOrgUnits(root, sr);
                    
                    if (hasChanged)
                    {
                        try
                        {
                            // Saving happens only if a field changed and the content itself
                            // reports pending changes; a save failure is recorded in the report
                            // without stopping the method.
                            if (root.needsSave())
                            {
                                _applyChanges(root);
                            }
                        }
                        catch(Exception e)
                        {
                            sr.setError(true);
                            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
                            _logger.error("Impossible d'enregistrer l'établissement :" + syncCode, e);
                        }
                    }
                }
            }
            sr.setHasChanged(sr.hasChanged() || hasChanged);    
        }
        catch(Exception e)
        {
            // Anything thrown by the DAO or by a sub-unit lands here, and the setHasChanged call
            // above is then skipped, so the report keeps its prior flag.
            sr.setError(true);
            _logger.error("La synchronisation de l'établissement : " + root.getCode() + " a échoué.", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }

        _logger.info("Fin de synchronisation pour l'établissement ");
        return sr;
    }

    private void _synchronizeOrgUnits(OrgUnit root, SynchronizationReport sr)
    {
        List<String> subOrgUnits = root.getSubOrgUnits();
        
        if (!subOrgUnits.isEmpty())
        {
            for(String id : subOrgUnits)
            {
                // Each id must resolve to an OrgUnit or the cast fails. The unit's own stored code
                // serves as its Apogée key.
                OrgUnit unit = _resolver.resolveById(id);
               
                _synchronizeOrgUnit(sr, unit.getCode(), unit);
            }
        }
    }

    /**
     * Uses syncCode itself as the RNE code, not a value read from Apogée. A local RNE code equal
     * to A_REMPLIR is replaced directly, and the remote rneCode is updated when it differs,
     * ignoring case. Synchronization of rneCode is switched on only when no rneCode_sync metadata
     * exists yet, so an existing setting is kept.
     */
    private boolean _synchronizeRNE(String syncCode, OrgUnit root, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        String rneCode = root.getRneCode();
        if (rneCode.equalsIgnoreCase("A_REMPLIR"))
        {
            root.setRneCode(syncCode);
            hasChanged = true;
        }

        String oldRneCode = root.getMetadataHolder().getString("rneCode_remote", "");
        if (!syncCode.equalsIgnoreCase(oldRneCode))
        {
            root.setRemoteMetadata("rneCode", syncCode);
            hasChanged = true;
        }

        if (!root.getMetadataHolder().hasMetadata("rneCode_sync"))
        {
            root.synchronizeMetadata("rneCode", true);
        }
        return hasChanged;
    }

    /**
     * Three cases: a non-empty Apogée acronym replaces a differing remote one and enables sync if
     * no acronym_sync metadata exists; an empty one clears a non-empty remote acronym; empty on
     * both sides changes nothing.
     */
    private boolean _synchronizeAcronym(OrgUnit root, boolean currentChangedState, OrgUnitResultItem apogeeUnit)
    {
        boolean hasChanged = currentChangedState;
        String acronym = apogeeUnit.getAcronym();
        String oldAcronym = root.getMetadataHolder().getString("acronym_remote", "");
        if(StringUtils.isNotEmpty(acronym))
        {
            if (!acronym.equalsIgnoreCase(oldAcronym))
            {
                root.setRemoteMetadata("acronym", acronym);
                hasChanged = true;
            }
            if (!root.getMetadataHolder().hasMetadata("acronym_sync"))
            {
                root.synchronizeMetadata("acronym", true);
            }
        }
        else if (StringUtils.isNotEmpty(oldAcronym))
        {
            root.setRemoteMetadata("acronym", "");
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Same three cases as the acronym, using getLibEtb as the title: a remote title 'X' with an
     * empty label gives remote title '' and a change.
     */
    private boolean _synchronizeTitle(OrgUnit root, boolean currentChangedState, OrgUnitResultItem apogeeUnit)
    {
        boolean hasChanged = currentChangedState;
        String title = "";
        String oldTitle = root.getMetadataHolder().getString("title_remote", "");
        if(StringUtils.isNotEmpty(apogeeUnit.getLibEtb()))
        {
            title = apogeeUnit.getLibEtb();
            if (!title.equalsIgnoreCase(oldTitle))
            {
                root.setRemoteMetadata("title", title);
                hasChanged = true;
            }
            if (!root.getMetadataHolder().hasMetadata("title_sync"))
            {
                root.synchronizeMetadata("title", true);
            }
        }
        else if (StringUtils.isNotEmpty(oldTitle))
        {
            root.setRemoteMetadata("title", "");
            hasChanged = true;
        }
        return hasChanged;
    }
    
    /**
     * Single-unit entry point, with syncCode passed separately from the unit's stored code.
     * Exceptions other than a missing Apogée code are caught here and recorded in the report.
     */
    @Override
    public SynchronizationReport synchronizeOrgUnit(String syncCode, OrgUnit unit)
    {
        SynchronizationReport sr = new SynchronizationReport();
        
        try
        {
            sr = _synchronizeOrgUnit(sr, syncCode, unit);
        }
        catch (Exception e)
        {
            sr.setError(true);
            _logger.error("La synchronisation de la composante : " + unit.getCode() + " a échoué.", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }
        return sr;
    }

    private SynchronizationReport _synchronizeOrgUnit(SynchronizationReport sr, String syncCode, OrgUnit unit)
    {
        boolean hasChanged = false;
        
        _logger.info("Démarrage de la synchronisation pour la composante " + syncCode);
        if (StringUtils.isNotEmpty(syncCode))
        {
            OrgUnitResultItem apogeeUnit = _apogeeDAO.getOrgUnit(syncCode);
            
            // get code : 
            if (apogeeUnit == null)
            {
                String error = "Impossible de retrouver la composante : " + syncCode + ", ce code n'existe plus dans Apogée.";

                sr.setError(true);
                sr.getErrorMessages().add(error);
                _logger.error(error);
                
                return sr;
            }
            else
            {
                // Get the old code (is it filled ?)
                String oldCode = unit.getCode();
                // Filling an empty code does not set hasChanged by itself, only replacing a code
                // that differs, ignoring case, does.
                if (StringUtils.isEmpty(oldCode))
                {
                    // no code, add the code to opus unit
                    unit.setCode(syncCode);
                }
                else
                {
                    if (!syncCode.equalsIgnoreCase(oldCode))
                    {
                        unit.setCode(syncCode);
                        hasChanged = true;
                    }
                }
                String title = "";
                
                // lib1 + lib2 if one of them exists, otherwise the web label
                if (StringUtils.isNotEmpty(apogeeUnit.getLib1Cmp()) || StringUtils.isNotEmpty(apogeeUnit.getLib2Cmp()))
                {
                    title = ((StringUtils.isNotEmpty(apogeeUnit.getLib1Cmp())) ? apogeeUnit.getLib1Cmp() : "") + " " + ((StringUtils.isNotEmpty(apogeeUnit.getLib2Cmp())) ? apogeeUnit.getLib2Cmp() : "");
                }
                else if (StringUtils.isNotEmpty(apogeeUnit.getLibWebCmp()))
                {
                    title = apogeeUnit.getLibWebCmp();
                }
                      
                String oldTitle = unit.getMetadataHolder().getString("title_remote", "");
                // Unlike the root title, an empty computed title still replaces a non-empty remote
                // title. No title_sync or acronym_sync metadata is set for ordinary units.
                if (!title.equalsIgnoreCase(oldTitle))
                {
                    unit.setRemoteMetadata("title", title);
                    hasChanged = true;
                }
                
                String acronym = apogeeUnit.getAcronym();
                
                String oldAcronym = unit.getMetadataHolder().getString("acronym_remote", "");
                if(StringUtils.isNotEmpty(acronym))
                {
                    if (!acronym.equalsIgnoreCase(oldAcronym))
                    {
                        unit.setRemoteMetadata("acronym", acronym);
                        hasChanged = true;
                    }
                }
                else if (StringUtils.isNotEmpty(oldAcronym))
                {
                    unit.setRemoteMetadata("acronym", "");
                    hasChanged = true;
                }

                try
                {
                    if (hasChanged)
                    {
                       if (unit.needsSave())
                        {
                            _applyChanges(unit);
                        } 
                    }
                }
                catch(Exception e)
                {
                    sr.setError(true);
                    sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
                    _logger.error("Impossible d'enregistrer la composante :" + syncCode, e);
                }
            }
        }
        // When called from _synchronizeOrgUnits, the report is shared with the other sub-units and
        // keeps their changes.
        sr.setHasChanged(sr.hasChanged() || hasChanged);
        
        _logger.info("Fin de synchronisation pour la composante " + syncCode);
        return sr;
    }
    
    /**
     * Replaces & first so the & of the entities added afterwards is not escaped again: '<a&b>'
     * becomes '&lt;a&amp;b&gt;'. None of the patterns is a regex metacharacter, so replaceAll acts
     * as a literal replace.
     */
    private String _escape(String value)
    {
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * Save and check the changes. And notify
     * @param content the {@link WorkflowAwareContent} where to apply the changes
     * @throws WorkflowException if an error occurred while doWorkflowAction
     */
    private void _applyChanges(WorkflowAwareContent content) throws WorkflowException
    {
        // Order of steps: save, then checkpoint when the content is versionable, then a
        // content.modified event for the current user, then the workflow action.
        content.saveChanges();
        if (content instanceof VersionableDaltaliaObject)
        {
            ((VersionableDaltaliaObject) content).checkpoint();
        }
        _observerManager.notify(new Event(_currentUserProvider.getUser(), "content.modified", content));
    
        // The workflow action id is built as "8" + current step id + "0"
		Map<String, Object> inputs = new HashMap<>();
		inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<>());
        inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, content);
        String currentStepId;
        try 
        {
		    // If the content cannot give its step id, the first of the workflow engine's current
		    // steps for its workflow id is used instead.
		    currentStepId = String.valueOf(content.getCurrentStepId());
        }
        catch (DaltaliaRepositoryException e) 
        {
        	Step currentStep = (Step) _workflow.getCurrentSteps(content.getWorkflowId()).iterator().next();
        	currentStepId = String.valueOf(currentStep.getStepId());
		}
        // For current step 3 this yields the string '830', parsed to action 830. A failing action
        // throws WorkflowException to the caller, which records it in the report.
        String actionId = "8" + currentStepId + "0";
        _workflow.doAction(content.getWorkflowId(), Integer.valueOf(actionId), inputs);
    }
}
