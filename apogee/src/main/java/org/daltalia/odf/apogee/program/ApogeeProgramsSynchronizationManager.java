/*
 * Pulls program data through the Apogee DAO and applies it to the French program contents in the
 * repository, walking down each program's sub-programs, containers and course lists.
 * synchronizePrograms queries every French program, locks each one and hands it to
 * _synchronizeProgram. That method splits the "dip-vdi" code, refreshes fields, org units and the
 * child structure, copies synchronized metadata to translations, then saves and fires a workflow
 * action through _applyChanges. Each step adds info, warning and error messages to one
 * SynchronizationReport that is passed along and returned. service() and configure() must run
 * before any synchronization, since every method relies on the components they set.
 */
package org.daltalia.odf.apogee.program;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.observation.Event;
import org.daltalia.cms.observation.ObservationManager;
import org.daltalia.cms.repository.ContentLanguageExpression;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.odf.apogee.orgunit.OrgUnitResultItem;
import org.daltalia.odf.contenttype.ODFContentType;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.course.synchronization.CoursesImportManager;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsImportManager;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.odf.program.synchronization.ProgramsSynchronizationManager;
import org.daltalia.odf.synchronization.GlobalSynchronizationEngine;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.odf.translation.ContentCopyHelper;
import org.daltalia.odf.translation.TranslationHelper;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.version.VersionableDaltaliaObject;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.config.Config;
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
 * An Avalon component that keeps no state between runs: each public entry point builds its own
 * report, and only the looked-up components and the configured workflow name live in fields.
 */
public class ApogeeProgramsSynchronizationManager implements ProgramsSynchronizationManager, Serviceable, Configurable
{
    protected DaltaliaObjectResolver _resolver;
    protected Workflow _workflow;
    /**
     * Read from the "workflow-name" child element in configure; null when that element has no
     * value.
     */
    protected String _workflowName;
    /**
     * The logger is bound to GlobalSynchronizationEngine's category rather than this class, so
     * these messages are written alongside the engine's own logs.
     */
    protected Logger _logger = LoggerFactory.getLoggerFor(GlobalSynchronizationEngine.class);
    /**
     * Supplies the ODFContentType that tells ContentCopyHelper which metadata count as
     * synchronized when translations are refreshed.
     */
    protected ContentTypeExtensionPoint _cTypeEP;
    
    /**
     * Every call passes a small string map: "dip"/"vdi" for programs, "etp"/"vet" for
     * sub-programs, "elpCode" for containers and courses.
     */
    private DefaultApogeeDAO _apogeeDAO;
    private OrgUnitsImportManager _orgUnitsManager;
    private ProgramsImportHelper _programHelper;
    private CoursesImportManager _courseManager;
    
    /**
     * Receives a "content.modified" event from _applyChanges after a program is saved.
     */
    protected ObservationManager _observerManager;
    protected CurrentUserProvider _currentUserProvider;
    
    /**
     * All lookups happen here; a failed lookup throws ServiceException, and later methods
     * dereference these fields without null checks.
     */
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _workflow = (Workflow) manager.lookup(Workflow.ROLE);
        _apogeeDAO = (DefaultApogeeDAO) manager.lookup(DefaultApogeeDAO.ROLE);
        _orgUnitsManager = (OrgUnitsImportManager) manager.lookup(OrgUnitsImportManager.ROLE);
        _courseManager = (CoursesImportManager) manager.lookup(CoursesImportManager.ROLE);
        _programHelper = (ProgramsImportHelper) manager.lookup(ProgramsImportHelper.ROLE);
        
        _cTypeEP = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
        
        _observerManager = (ObservationManager) manager.lookup(ObservationManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
    }
    
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // getValue(null) yields null instead of throwing when the element is missing or empty.
        _workflowName = configuration.getChild("workflow-name").getValue(null);
    }
    
    @Override
    public SynchronizationReport synchronizePrograms()
    {
        // Created before the try so that an exception escaping the loop can still be recorded in
        // the same report that is returned.
        SynchronizationReport sr = new SynchronizationReport();
        try
        {
            // Only contents in language "fr" are synchronized directly; their translations are
            // updated afterwards by _synchronizeTranslations from the French source.
            Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.program");
            Expression langFrExpr = new ContentLanguageExpression(Expression.Operator.EQ, "fr");
            Expression expression = new AndExpression(new Expression[] {cTypeExpr, langFrExpr});
            
            String query = ContentQueryHelper.getContentXPathQuery(expression);
            DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(query);
            
            // An empty result returns null rather than an empty report, so callers of
            // synchronizePrograms must handle null.
            if (!it.hasNext())
            {
                _logger.warn("Il n'y a pas de formation à synchroniser.");
                return null;
            }
            
            while (it.hasNext())
            {
                Program prog = (Program) it.next();
                // A program already locked elsewhere is left untouched and only reported as a
                // warning; the loop moves on to the next program.
                if (prog.isLocked())
                {
                    String lockedMessage = "La formation " + prog.getCode() + " est verrouillée, elle n'a pas pu être synchronisée.";
                    sr.setWarning(true);
                    sr.getWarnMessages().add(lockedMessage);
                    _logger.warn(lockedMessage);
                }
                else
                {
                    // The lock is held for the whole synchronization of this program and released
                    // in the finally block, but only if it is still held then.
                    prog.lock();
                    try
                    {
                        // The same report object is threaded through every program, so messages
                        // from all programs accumulate in it.
                        sr = _synchronizeProgram(sr, prog.getCode(), prog);
                    }
                    catch (DaltaliaRepositoryException e)
                    {
                        // Unsaved changes are reverted before rethrowing, so a failed program
                        // keeps no half-applied metadata; any other Throwable is wrapped in
                        // DaltaliaRepositoryException.
                        prog.revertChanges();
                        throw e;
                    }
                    catch (WorkflowException e)
                    {
                        prog.revertChanges();
                        throw e;
                    }
                    catch (Throwable t)
                    {
                        prog.revertChanges();
                        throw new DaltaliaRepositoryException(t);
                    }
                    finally
                    {
                        if (prog.isLocked())
                        {
                            prog.unlock();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception rethrown from one program ends the whole loop, so later programs are
            // not synchronized in this run; the stack trace is escaped and stored as an error
            // message.
            sr.setError(true);
            _logger.error("La synchronisation globale des formations a échoué.", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }
        
        return sr;
    }

    
    /**
     * Public entry point for one program with an explicit sync code; unlike synchronizePrograms it
     * does not lock the program or revert changes when it fails.
     */
    public SynchronizationReport synchronizeProgram(String syncCode, Program program)
    {
        SynchronizationReport sr = new SynchronizationReport();
        try
        {
            sr = _synchronizeProgram(sr, syncCode, program);
        }
        catch (Exception e)
        {
            sr.setError(true);
            _logger.error("La synchronisation de la formation : " + program.getCode() + " a échoué.", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }
        return sr;
    }
    
    /**
     * Codes have the form "dip-vdi": "AB1-12" gives dip "AB1" and vdi "12". With "A-B-C" only the
     * first two parts are used. A code without "-" skips all work and reports hasChanged false.
     */
    private SynchronizationReport _synchronizeProgram(SynchronizationReport report, String syncCode, Program program) throws DaltaliaRepositoryException, WorkflowException
    {
        boolean hasChanged = false;
        boolean hasAddChanged = false;
        boolean hasOrgUnitsChanged = false;
        boolean hasJointOrgUnitChanged = false;
        
        _logger.info("Démarrage de la synchronisation pour la formation " + syncCode);
        
        if (StringUtils.isNotEmpty(syncCode) && StringUtils.contains(syncCode, "-"))
        {
            String[] codes = syncCode.split("-");
            String dip = codes[0];
            String vdi = codes[1];
            
            Map<String, String> params = new HashMap<>(2);
            params.put("dip", dip);
            params.put("vdi", vdi);
            // A null result means the pair no longer exists on the DAO side; the error is reported
            // and the method returns before any field, org unit or structure is touched.
            ProgramResultItem apogeeProgram = _apogeeDAO.getProgram(params);
            if (apogeeProgram == null)
            {
                String error = "Impossible de retrouver la formation : " + dip + "-" + vdi + ", ces codes n'existent plus dans Apogée.";
                
                report.setError(true);
                report.getErrorMessages().add(error);
                _logger.error(error);
                return report;
            }
            
            //force the syncCode if the current one is empty or different
            String oldCode = program.getCode();
            // Both branches overwrite the stored code, so it is replaced when empty or when it
            // differs beyond letter case; a difference in case alone keeps the stored value.
            if (StringUtils.isEmpty(oldCode))
            {
                program.setCode(syncCode);
            }
            else if (!syncCode.equalsIgnoreCase(oldCode))
            {
                program.setCode(syncCode);
            }
            
            // The helper compares the DAO title and modalities with the program's fields and
            // returns whether anything was changed.
            List<Integer> modalities = _apogeeDAO.getEducationModality(params);
            String title = apogeeProgram.getVdiTitle();
            
            hasChanged = _programHelper.synchronizeFields(program, apogeeProgram, title, modalities);
            
            // Additional elements are optional; a null map leaves those fields as they are.
            Map<String, Object> addElements = _apogeeDAO.getAddElements(params);
            if (addElements != null)
            {
                hasAddChanged = _programHelper.synchronizeAddFields(program, addElements);
            }

            // The org unit methods read program.getCode() again, so they must stay after the code
            // forcing above to use the synchronized code.
            hasOrgUnitsChanged = synchronizeProgramOrgUnits(report, program);
            hasJointOrgUnitChanged = synchronizeAssociatedOrgUnits(program);
            
            //Synchronize program struct
            _synchronizeProgramStruct(report, program.getChildren());
            
            // Runs before the save so translations get this program's freshly synchronized
            // metadata; each translation saves itself.
            _synchronizeTranslations(program);
            
            try
            {
                // Saving goes through _applyChanges (save, checkpoint, event, workflow action)
                // only when some change is pending.
                if (program.needsSave())
                {
                    _applyChanges(program);
                }
            }
            catch (Exception e)
            {
                // A failed save, including a workflow failure from _applyChanges, is reported and
                // the method returns early, so the report's hasChanged flag is not set for this
                // program.
                String error = "Impossible d'enregistrer la formation : " + program.getCode();
                
                report.setError(true);
                report.getErrorMessages().add(error);
                _logger.error(error);
                return report;
            }
        }
        
        // Only program-level changes count here; sub-programs, containers and course lists save
        // themselves and do not affect this flag.
        report.setHasChanged(hasChanged || hasAddChanged || hasOrgUnitsChanged || hasJointOrgUnitChanged);
        _logger.info("Fin de synchronisation pour la formation " + syncCode);
        
        return report;
    }
    
    /**
     * Depth-first walk: a SubProgram or Container is synchronized before its own children are
     * visited. Other child types are skipped here; course lists are handled inside
     * _synchronizeContainer.
     */
    private void _synchronizeProgramStruct(SynchronizationReport report, DaltaliaObjectIterable children) throws DaltaliaRepositoryException, WorkflowException
    {
        while (children.hasNext())
        {
            Object child = children.next();
            if (child instanceof SubProgram)
            {
                _synchronizeSubProgram(report, (SubProgram) child);
                _synchronizeProgramStruct(report, ((SubProgram) child).getChildren());
            }
            else if (child instanceof Container)
            {
                _synchronizeContainer(report, (Container) child);
                _synchronizeProgramStruct(report, ((Container) child).getChildren());
            }
        }
    }
    
    private void _synchronizeContainer(SynchronizationReport report, Container child) throws DaltaliaRepositoryException, WorkflowException
    {
        // Containers with an empty code are skipped silently, and their children are still visited
        // by the caller's recursion.
        boolean hasChanged = false;
        String code = child.getCode();
        if (StringUtils.isNotEmpty(code))
        {
            Map<String, String> params = new HashMap<>(1);
            params.put("elpCode", code);
            ContainerResultItem container = _apogeeDAO.getContainer(params);
            // A missing container is reported as an error but does not stop the walk; its local
            // data stays as it is.
            if (container == null)
            {
                String error = "Impossible de retrouver le conteneur : " + code + ", ce code n'existe plus dans Apogée.";
                
                report.setError(true);
                report.getErrorMessages().add(error);
                _logger.error(error);
            }
            else
            {
                // The flag is chained through both calls so that a change from either one marks
                // the container for saving.
                hasChanged = _synchronizeTitle(child, hasChanged, container);
                
                hasChanged = _synchronizeECTS(child, hasChanged, container);
                
                // The returned list holds the course list codes the DAO links to this container;
                // null skips the course list reconciliation entirely.
                List<String> subLseCodes = _apogeeDAO.hasChildren(code);
                
                if (subLseCodes != null)
                {
                    // When the "odf.sync.apogee.prevails" setting is false, existing course lists
                    // are only matched and not refreshed; missing lists are still imported below.
                    boolean apogeePrevails = Config.getInstance().getValueAsBoolean("odf.sync.apogee.prevails");
                    
                    DaltaliaObjectIterable subChildren = child.getChildren();
                    while (subChildren.hasNext())
                    {
                        Object subChild = subChildren.next();
                        if (subChild instanceof CourseList)
                        {
                            String oldLseCode = ((CourseList) subChild).getCode();
                            // Matched codes are removed from subLseCodes, so after the loop it
                            // holds only codes with no local list. Example: DAO ["L1","L2"], local
                            // L1 and L3 gives L1 refreshed, L3 warned about, L2 imported.
                            if (subLseCodes.contains(oldLseCode))
                            {
                                if (apogeePrevails)
                                {
                                    hasChanged = _synchronizeCourseList(report, (CourseList) subChild) || hasChanged;
                                }
                                subLseCodes.remove(oldLseCode);
                            }
                            else
                            {
                                // Local lists no longer linked on the DAO side are never deleted
                                // here; they are only reported for manual removal.
                                String warn = "La liste : " + oldLseCode + ", n'est plus liée au conteneur : " + code + ", elle devra être supprimée manuellement.";

                                report.setWarning(true);
                                report.getWarnMessages().add(warn);
                                _logger.warn(warn);
                            }
                        }
                    }
                    if (!subLseCodes.isEmpty())
                    {
                        for (String subLseCode: subLseCodes)
                        {
                            Map<String, String> paramsCourseList = new HashMap<>();
                            paramsCourseList.put("elpCode", code);
                            paramsCourseList.put("lseCode", subLseCode);
                            paramsCourseList.put("parentId", child.getId());
                            // The container is passed as the parent along with its id; a null
                            // result means nothing was imported and no message is recorded.
                            CourseList result = _courseManager.importCourseList(child, paramsCourseList);
                            if (result != null)
                            {
                                hasChanged = true;
                                String info = "La liste : " + subLseCode + ", a été ajouté au conteneur : " + code;

                                report.setInfo(true);
                                report.getInfoMessages().add(info);
                                _logger.info(info);
                            }
                        }
                    }
                }
                // Translations are refreshed even when the container itself did not change.
                _synchronizeTranslations(child);
                if (hasChanged)
                {
                    try
                    {
                        // A save failure is recorded in the report and swallowed, so the walk goes
                        // on with sibling and child contents.
                        child.saveChanges();
                    }
                    catch (Exception e)
                    {
                        String error = "Impossible d'enregistrer le conteneur : " + code;
                        
                        report.setError(true);
                        report.getErrorMessages().add(error);
                        _logger.error(error);
                    }
                }
            }
        }
    }
    
    /**
     * Returns currentChangedState unless a non-empty getCrdElp value differs, ignoring case, from
     * the stored remote value and is written, in which case it returns true.
     */
    private boolean _synchronizeECTS(Container child, boolean currentChangedState, ContainerResultItem container)
    {
        boolean hasChanged = currentChangedState;
        
        String ects = container.getCrdElp();
        if (StringUtils.isNotEmpty(ects))
        {
            String oldEcts = child.getMetadataHolder().getString("ects_remote", "");
            if (!ects.equalsIgnoreCase(oldEcts))
            {
                child.setRemoteMetadata("ects", ects);
                
                hasChanged = true;
            }
        }
        
        return hasChanged;
    }
    
    /**
     * There is no empty check here, and the comparison ignores case, so a title differing only in
     * letter case is not rewritten; a missing stored value compares as "".
     */
    private boolean _synchronizeTitle(Container child, boolean currentChangedState, ContainerResultItem container)
    {
        boolean hasChanged = currentChangedState;
        
        String title = container.getTitle();
        String oldTitle = child.getMetadataHolder().getString("title_remote", "");
        if (!title.equalsIgnoreCase(oldTitle))
        {
            child.setRemoteMetadata("title", title);
            
            hasChanged = true;
        }
        
        return hasChanged;
    }
    
    /**
     * Adds to the list any course the DAO links to it that is not there yet. Example: DAO codes
     * ["E1","E2","E3"] and local courses with elp codes E1 and E3 leave ["E2"], which is imported.
     */
    private boolean _synchronizeCourseList(SynchronizationReport report, CourseList courseList) throws DaltaliaRepositoryException, WorkflowException
    {
        boolean hasChanged = false;
        String lseCode = courseList.getCode();
        
        List<String> apogeeChildrenCodes = _apogeeDAO.getCourseListChildren(lseCode);
        // The DAO list is copied so the removals below never alter the list the DAO returned.
        List<String> childrenCodes = new ArrayList<>(apogeeChildrenCodes);

        if (!childrenCodes.isEmpty())
        {
            //We remove the courses that are already present
            childrenCodes.removeAll(courseList.getCourses());

            for (String courseId: courseList.getCourses())
            {
                // Each course already in the list is resolved so its elp code can be crossed off
                // the codes still to import.
                Course course = _resolver.resolveById(courseId);
                if (course != null && childrenCodes.contains(course.getElpCode()))
                {
                    childrenCodes.remove(course.getElpCode());
                }
            }
            
            for (String courseElpCode: childrenCodes) //all missing courses
            {
                Map<String, String> courseParams = new HashMap<>();
                courseParams.put("elpCode", courseElpCode);

                // A course the import manager cannot create returns null and is skipped without a
                // report entry.
                Course course = _courseManager.importCourse(courseParams);
                if (course != null)
                {
                    hasChanged = true;
                    courseList.addCourse(course.getId());
                }
            }
        }
        
        // The list is saved only when at least one course was added; a repository failure is
        // recorded and not rethrown.
        if (hasChanged)
        {
            try
            {
                courseList.saveChanges();
            }
            catch (DaltaliaRepositoryException e)
            {
                String error = "Impossible d'enregistrer la liste : " + lseCode;
                
                report.setError(true);
                report.getErrorMessages().add(error);
                _logger.error(error);
            }
        }
        
        return hasChanged;
    }
    
    /**
     * Sub-program codes have the form "etp-vet" and are split like program codes; codes without
     * "-" are skipped silently.
     */
    private void _synchronizeSubProgram(SynchronizationReport report, SubProgram child)
    {
        boolean hasChanged = false;
        String code = child.getCode();
        if (StringUtils.isNotEmpty(code) && StringUtils.contains(code, "-"))
        {
            String[] codes = code.split("-");
            String etp = codes[0];
            String vet = codes[1];
            Map<String, String> params = new HashMap<>(2);
            params.put("etp", etp);
            params.put("vet", vet);
            SubProgramResultItem stepSubProgram = _apogeeDAO.getStepSubProgram(params);
            // A missing sub-program is reported as an error; its local data is left as it is and
            // the caller still walks its children.
            if (stepSubProgram == null)
            {
                String error = "Impossible de retrouver le parcours : " + code + ", ce code n'existe plus dans Apogée.";
                
                report.setError(true);
                report.getErrorMessages().add(error);
                _logger.error(error);
            }
            else
            {
                String title = stepSubProgram.getVetTitle();
                String oldTitle = child.getMetadataHolder().getString("title_remote", "");
                // Case-insensitive comparison against the stored remote title, which defaults to
                // "" when absent.
                if (!title.equalsIgnoreCase(oldTitle))
                {
                    child.setRemoteMetadata("title", title);
                    
                    hasChanged = true;
                }
                
                String ects = stepSubProgram.getEcts();
                if (StringUtils.isNotEmpty(ects))
                {
                    String oldEcts = child.getMetadataHolder().getString("ects_remote", "");
                    if (!ects.equalsIgnoreCase(oldEcts))
                    {
                        child.setRemoteMetadata("ects", ects);
                        
                        hasChanged = true;
                    }
                }
                
                // Translations are refreshed before the save check, whether or not this
                // sub-program changed.
                _synchronizeTranslations(child);
                
                if (hasChanged)
                {
                    try
                    {
                        // A save failure is recorded and swallowed so the structure walk
                        // continues.
                        child.saveChanges();
                    }
                    catch (Exception e)
                    {
                        String error = "Impossible d'enregistrer le parcours : " + code;
                        
                        report.setError(true);
                        report.getErrorMessages().add(error);
                        _logger.error(error);
                    }
                }
            }
        }
    }
    
    /**
     * The values of the translation map are content ids. Each one that resolves receives a copy of
     * the source's synchronized metadata, chosen by the source's ODFContentType, and is saved only
     * when the copy changed something. An empty map does nothing; save failures propagate to the
     * caller.
     */
    private void _synchronizeTranslations(SynchronizableContent content)
    {
        Map<String, String> translations = TranslationHelper.getTranslations(content);
        ODFContentType odfContentType = (ODFContentType) _cTypeEP.getExtension(content.getType());
        
        for (String contentId : translations.values())
        {
            ModifiableContent translatedContent = _resolver.resolveById(contentId);
            if (translatedContent != null)
            {
                ContentCopyHelper.copySynchronizedMetadatas(content.getMetadataHolder(), translatedContent.getMetadataHolder(), odfContentType);
                if (translatedContent.needsSave())
                {
                    translatedContent.saveChanges();
                }
            }
        }
    }

    /**
     * Reconciles the program's remote org units with the DAO list, keyed by org unit code.
     * Example: local [C1,C2] and DAO [C2,C3] imports and attaches C3 and warns that C1 is no
     * longer linked. Only additions set the return value; nothing is ever removed.
     */
    public boolean synchronizeProgramOrgUnits(SynchronizationReport report, Program program) throws DaltaliaRepositoryException, WorkflowException
    {
        boolean hasChanged = false;
        String pCode = program.getCode();
        if (StringUtils.isNotEmpty(pCode) && StringUtils.contains(pCode, "-"))
        {
            String[] codes = pCode.split("-");
            String dip = codes[0];
            String vdi = codes[1];
            
            Map<String, String> params = new HashMap<>(2);
            params.put("dip", dip);
            params.put("vdi", vdi);
            
            List<OrgUnitResultItem> apogeeOrgUnits = _apogeeDAO.getProgramOrgUnits(params);
            List<String> progOrgUnits = new ArrayList<>();
            List<String> newOrgUnits = new ArrayList<>();
            
            // The stored values are content ids; blank entries are skipped, and the rest are
            // resolved to get the codes compared below.
            List<String> orgUnits = program.getRemoteOrgUnits();
            for (String id : orgUnits)
            {
                if (StringUtils.isNotBlank(id))
                {
                    OrgUnit orgUnit = _resolver.resolveById(id);
                    String ouCode = orgUnit.getCode();
                    progOrgUnits.add(ouCode);
                }
            }
            
            for (OrgUnitResultItem item : apogeeOrgUnits)
            {
                String codCmp = item.getCodCmp();
                String codRneCmp = item.getCodRneCmp();
                
                // Every DAO code is collected so the last loop can spot local org units the DAO no
                // longer lists.
                newOrgUnits.add(codCmp);
                if (!progOrgUnits.contains(codCmp))
                {
                    Map<String, String> paramsOrgUnit = new HashMap<>();
                    paramsOrgUnit.put("cod_cmp", codCmp);
                    paramsOrgUnit.put("cod_rne_cmp", codRneCmp);

                    // The import uses both the org unit code and its RNE code; a null result is
                    // reported as a warning and the unit is not attached.
                    OrgUnit orgUnit = _orgUnitsManager.importOrgUnit(paramsOrgUnit);
                    if (orgUnit != null)
                    {
                        program.addRemoteOrgUnit(orgUnit.getId());
                        
                        String info = "La composante : " + codCmp + ", a été ajouté à la formation : " + program.getCode();
                        report.setInfo(true);
                        report.getInfoMessages().add(info);
                        
                        hasChanged = true;
                    }
                    else
                    {
                        String warn = "La composante : " + codCmp + ", liée à la formation : " + program.getCode() + ", n'a pas été retrouvé dans Apogée.";
                        
                        report.setWarning(true);
                        report.getWarnMessages().add(warn);
                        _logger.warn(warn);
                    }
                }
            }
            
            for (String code : progOrgUnits)
            {
                // Org units no longer linked on the DAO side stay attached and are only reported
                // for manual removal.
                if (!newOrgUnits.contains(code))
                {
                    String warn = "La composante : " + code + ", n'est plus liée à la formation : " + program.getCode() + ", elle devra être supprimée manuellement.";
                    report.setWarning(true);
                    report.getWarnMessages().add(warn);
                    _logger.warn(warn);
                }
            }
            
        }
        
        return hasChanged;
    }
    
    /**
     * Joint org units are stored as label strings (getLibEtb) in "jointOrgUnit_remote", not as
     * content references. A null or empty DAO result leaves the stored labels untouched and
     * returns false.
     */
    public boolean synchronizeAssociatedOrgUnits(Program program)
    {
        boolean hasChanged = false;
        String pCode = program.getCode();
        if (StringUtils.isNotEmpty(pCode) && StringUtils.contains(pCode, "-"))
        {
            String[] codes = pCode.split("-");
            String dip = codes[0];
            String vdi = codes[1];
            
            Map<String, String> params = new HashMap<>(2);
            params.put("dip", dip);
            params.put("vdi", vdi);
            
            List<OrgUnitResultItem> orgUnits = _apogeeDAO.getProgramAssociatedOrgUnits(params);
            if (orgUnits != null && !orgUnits.isEmpty())
            {
                int nbOfOrgUnits = orgUnits.size();
                List<String> newList = new ArrayList<>(nbOfOrgUnits);
                
                for (OrgUnitResultItem orgUnitItem : orgUnits)
                {
                    String libEtb = orgUnitItem.getLibEtb();
                    newList.add(libEtb);
                }
                
                // Reconciliation example: old ["A","B"], DAO ["B","C"]. A is dropped, B is kept
                // and removed from newList, and C is left over and appended, giving ["B","C"] with
                // hasChanged true.
                String[] oldList = program.getMetadataHolder().getStringArray("jointOrgUnit_remote", new String[0]);
                List<String> orgunitsList = new ArrayList<>(Arrays.asList(oldList));
                
                for (String lib : oldList)
                {
                    // Empty labels in the stored array are neither matched nor removed, so they
                    // stay in the result.
                    if (!lib.equalsIgnoreCase(""))
                    {
                        if (newList.contains(lib))
                        {
                            newList.remove(lib);
                        }
                        else
                        {
                            orgunitsList.remove(lib);
                            hasChanged = true;
                        }
                    }
                }
                if (!newList.isEmpty())
                {
                    orgunitsList.addAll(newList);
                    hasChanged = true;
                }
                
                // Metadata is written only when a label was added or dropped; an identical list
                // leaves it untouched.
                if (hasChanged && !orgunitsList.isEmpty())
                {
                    program.setRemoteMetadata("jointOrgUnit", orgunitsList.toArray(new String[orgunitsList.size()]));
                }
            }
        }
        
        return hasChanged;
    }
    
    private String _escape(String value)
    {
        // The & replacement runs first so the ampersands of the produced entities are not escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c". These characters have no special
        // meaning in the regex patterns.
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
    
    /**
     * Apply micro workflow to validate content changes
     * @param content the content to validate
     * @throws WorkflowException workflow exception
     */
    private void _applyChanges(WorkflowAwareContent content) throws WorkflowException
    {
        // Save and checkpoint
        content.saveChanges();
        // A version checkpoint is created only for versionable contents, right after the save.
        if (content instanceof VersionableDaltaliaObject)
        {
            ((VersionableDaltaliaObject) content).checkpoint();
        }
        
        // Notify observers
        _observerManager.notify(new Event(_currentUserProvider.getUser(), "content.modified", content));
        
        // The workflow functions read the content and write their results through these two keys.
        Map<String, Object> inputs = new HashMap<>();
        inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<String, Object>());
        inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, content);
        
        String currentStepId;
        try
        {
            // Reading the step from the content can fail; in that case the step is taken from the
            // first of the workflow engine's current steps for the content's workflow id.
            currentStepId = String.valueOf(content.getCurrentStepId());
        }
        catch (DaltaliaRepositoryException e)
        {
            Step currentStep = (Step) _workflow.getCurrentSteps(content.getWorkflowId()).iterator().next();
            currentStepId = String.valueOf(currentStep.getStepId());
        }

        // The action id is built by string concatenation: step 3 gives "830", that is 830, and
        // step 12 gives "8120".
        String actionId = "8" + currentStepId + "0";
        // A WorkflowException propagates; in _synchronizeProgram it is caught and reported as a
        // failure to save the program.
        _workflow.doAction(content.getWorkflowId(), Integer.valueOf(actionId), inputs);
    }
}
