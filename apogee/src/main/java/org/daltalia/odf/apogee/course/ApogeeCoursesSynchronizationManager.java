/*
 * Pulls ELP data from Apogée through DefaultApogeeDAO and writes it onto existing French course
 * contents, their course lists and their org unit, collecting errors, warnings and infos in a
 * SynchronizationReport. The public entry points cover all French courses, one course or one list,
 * and each wraps the private _synchronizeCourse or _synchronizeCourseList. These two call each
 * other: a course syncs its lists, and a list whose child count changed re-syncs the courses it
 * keeps. Exceptions reaching a public entry point are caught and stored in the report as an
 * escaped stack trace rather than thrown. service() and configure() must run before any
 * synchronization, since every path uses the components they look up.
 */
package org.daltalia.odf.apogee.course;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.Step;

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
import org.daltalia.odf.contenttype.ODFContentType;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.course.synchronization.CoursesImportManager;
import org.daltalia.odf.course.synchronization.CoursesSynchronizationManager;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsImportManager;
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
 * Apogée implementation of the {@link CoursesSynchronizationManager}.
 */
public class ApogeeCoursesSynchronizationManager implements CoursesSynchronizationManager, Serviceable, Configurable
{
    /** DaltaliaObject resolver */
    protected DaltaliaObjectResolver _resolver;

    /** The workflow */
    protected Workflow _workflow;

    /** The workflow name */
    protected String _workflowName;

    /** The logger */
    protected Logger _logger = LoggerFactory.getLoggerFor(GlobalSynchronizationEngine.class);

    /** The content type extension point */
    protected ContentTypeExtensionPoint _cTypeEP;

    /** The observation manager */
    protected ObservationManager _observerManager;

    /** The CurrentUserProvider */
    protected CurrentUserProvider _currentUserProvider;
    private DefaultApogeeDAO _apogeeDAO;
    private CoursesImportHelper _coursesHelper;
    private CoursesImportManager _courseImportManager;
    private OrgUnitsImportManager _orgUnitsManager;

    /**
     * Resolves every collaborator by its Avalon role; a missing role throws ServiceException and
     * leaves the manager unusable.
     */
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _workflow = (Workflow) manager.lookup(Workflow.ROLE);
        _apogeeDAO = (DefaultApogeeDAO) manager.lookup(DefaultApogeeDAO.ROLE);
        _coursesHelper = (CoursesImportHelper) manager.lookup(CoursesImportHelper.ROLE);
        _courseImportManager = (CoursesImportManager) manager.lookup(CoursesImportManager.ROLE);
        _orgUnitsManager = (OrgUnitsImportManager) manager.lookup(OrgUnitsImportManager.ROLE);
        _cTypeEP = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
        _observerManager = (ObservationManager) manager.lookup(ObservationManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Stays null when the configuration has no workflow-name child.
        _workflowName = configuration.getChild("workflow-name").getValue(null);
    }

    @Override
    public SynchronizationReport synchronizeCourses()
    {
        SynchronizationReport sr = new SynchronizationReport();

        try
        {
        	// Selects only course contents in French; translated copies are reached later through
        	// _synchronizeTranslations and are not queried on their own.
        	Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.course");
        	Expression langFrExpr = new ContentLanguageExpression(Expression.Operator.EQ, "fr");
        	Expression expression = new AndExpression(cTypeExpr, langFrExpr);
        	String query = ContentQueryHelper.getContentXPathQuery(expression);
        	
			DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(query);
			
			// With no matching course the method returns null, not an empty report, so callers
			// must check for null.
			if (!it.hasNext())
	        {
	        	_logger.warn("Il n'y a aucun ELP à synchroniser.");
	        	return null;
	        }
			
			 // One report sr is passed through every course, so messages from all courses
			 // accumulate in it; an exception on one course jumps to the catch below and the
			 // remaining courses are not processed.
			 while (it.hasNext())
			 {
			 	Course course = (Course) it.next();
			 	String syncCode = course.getElpCode();
			 	sr = _synchronizeCourse(sr, syncCode, course);
			 }

        }
        catch (Exception e)
        {
            sr.setError(true);

            _logger.error("La synchronisation globale des ELP a échoué.", e);
            // The stack trace is escaped for markup before it joins the report's messages.
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }

        return sr;
    }

    /**
     * Runs with a fresh report; syncCode may differ from the course's stored ELP code, in which
     * case the stored code is replaced below.
     */
    public SynchronizationReport synchronizeCourse(String syncCode, Course course)
    {
        SynchronizationReport sr = new SynchronizationReport();
        try
        {
            sr = _synchronizeCourse(sr, syncCode, course);
        }
        catch (Exception e)
        {
            sr.setError(true);

            _logger.error("La synchronisation de l'ELP : " + course.getElpCode() + " a échoué.", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }

        return sr;
    }
    
    /**
     * Reconciles one course with Apogée in four steps (ELP code, fields, org unit, course lists),
     * then copies metadata to translations and saves through the workflow only if something
     * changed; all messages go into the given sr, which is also returned.
     */
    private SynchronizationReport _synchronizeCourse(SynchronizationReport sr, String syncCode, Course course) throws WorkflowException, DaltaliaRepositoryException
    {
    	boolean hasChanged  = false;
    	boolean hasOrgUnitChanged = false;
    	boolean reportChanged = sr.hasChanged();
    	_logger.info("Démarrage de la synchronisation pour l'ELP : " + syncCode);

    	// A null or empty syncCode skips all work and leaves hasChanged false in the report.
    	if (StringUtils.isNotEmpty(syncCode))
    	{
	    	// Gets this course info from apogee DB
	    	Map<String, String> params = new HashMap<>(1);
	    	 params.put("elpCode", syncCode);
	    	 CourseResultItem apogeeCourse = _apogeeDAO.getCourse(params);

	    	 // A code unknown to Apogée is an error and returns at once, before the course is
	    	 // modified.
	    	 if (apogeeCourse == null)
	    	 {
		        String error = "Impossible de retrouver l'ELP : " + syncCode + ", ce code n'existe plus dans Apogée.";

		        sr.setError(true);
		        sr.getErrorMessages().add(error);
		        _logger.error(error);
		        
		        return sr;
	           
	    	 }
	    	 else 
	    	 {
	    	     String oldCode = course.getElpCode();
	    	     
	    	     // The code is replaced when the stored one is empty or differs ignoring case;
	    	     // e.g. stored "abc1" with syncCode "ABC1" keeps "abc1". Replacing a differing
	    	     // code sets hasChanged, so a code change alone triggers the save below.
	    	     if (StringUtils.isEmpty(oldCode))
	    	     {
	    	         course.setElpCode(syncCode);
	    	     }
	    	     else if (!syncCode.equalsIgnoreCase(oldCode))
	    	     {
	    	         course.setElpCode(syncCode);
	    	         hasChanged = true;
	    	     }
	    	     
	    	    //Course fields synchronisation
		    	String title = apogeeCourse.getTitle();
		    	// The helper's result joins the code change; later steps only ever set hasChanged
		    	// to true, never back to false.
		    	hasChanged = _coursesHelper.synchronizeFields(course, apogeeCourse, title) || hasChanged;
		    		    	
		    	//OrgUnit synchronisation
		    	String cmpCode = apogeeCourse.getCmpCode();
		    	hasOrgUnitChanged = synchronizeOrgUnit(course, cmpCode);
		    	
		    	//Course lists synchronisation
		    	List<String> subLseCodes = _apogeeDAO.hasChildren(syncCode);
		    	DaltaliaObjectIterable<CourseList> oldCourseLists = course.getCourseLists();
		    	
		    	for (CourseList list : oldCourseLists)
		    	{
		    		String listCode = list.getCode();
		    
		    		// Matching is exact and case-sensitive. An existing list still attached marks
		    		// the course as changed when the list itself changed.
		    		if (subLseCodes.contains(listCode))
		    		{
		    			Map<String, String> paramsCourseList = new HashMap<>();
		    			paramsCourseList.put(CourseListResultItem.ELP_CODE, syncCode);
		    			paramsCourseList.put(CourseListResultItem.LSE_CODE, listCode);
		    			
		    			hasChanged = _synchronizeCourseList(sr, list, paramsCourseList).hasChanged() || hasChanged;
		    			subLseCodes.remove(listCode);
		    		}
		    		else
		    		{
		    		    // A detached list is only reported as a warning; it stays linked and
		    		    // nothing is deleted.
		    		    String warn = "La liste : " + listCode + ", n'est plus liée à l'ELP : " + syncCode + ", elle devra être supprimée manuellement.";
		    		    sr.setWarning(true);
		    		    sr.getWarnMessages().add(warn);
		    		    _logger.warn(warn);
		    		}
		    	}
		    	
		    	//Importer les nouvelles listes (les subordinates restants)
		    	if ( !subLseCodes.isEmpty())
		    	{
			    	for ( String subLseCode : subLseCodes)
			    	{
			    		Map<String, String> paramsCourseList = new HashMap<>();
	    				paramsCourseList.put(CourseListResultItem.ELP_CODE, syncCode);
	    				paramsCourseList.put(CourseListResultItem.LSE_CODE, subLseCode);
	    				paramsCourseList.put("parentId", course.getId()); 
	    				
			    		// A null result means nothing was imported; it adds no message and does
			    		// not mark a change.
			    		CourseList result = _courseImportManager.importCourseList(course, paramsCourseList);
			    		
			    		if (result != null)
			    		{
			    			hasChanged = true;
			    			
			    			String info = "La liste : " + subLseCode + ", a été ajouté à l'ELP : " + syncCode;
							sr.setInfo(true);
							sr.getInfoMessages().add(info);
							_logger.info(info);
			    		}
			    	}
		    	}
		    	
		    	//Synchronize translations
                _synchronizeTranslations(course);
                    
                //Save course changes
                if (hasChanged || hasOrgUnitChanged)
                {	
	                // Saving needs both a change flag and unsaved changes on the course; a save
	                // failure becomes an error in the report and the method still returns
	                // normally.
	                try
	                {
	                    if (course.needsSave())
	        		    {
	                        _applyChanges(course);
	        		    }
	                }
	                catch (Exception e)
	                {
	                    sr.setError(true);
	                    sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
	                    _logger.error("Impossible d'enregistrer l'ELP :" + syncCode, e);
	                    
	        		}
                }
	    	 }
    	}
    	
    	// The change flag is reported even when the save above failed; a report shared by several
    	// courses keeps the changes of the courses synchronized before.
    	sr.setHasChanged(reportChanged || hasChanged || hasOrgUnitChanged);
    	_logger.info("Fin de synchronisation pour l'ELP " + syncCode);
    	return sr;
    }

    /**
     * Syncs one list with a fresh report; params must hold the ELP and list codes the DAO lookup
     * expects, under the CourseListResultItem key names.
     */
    public SynchronizationReport synchronizeCourseList(CourseList list, Map<String, String> params)
    {
        SynchronizationReport sr = new SynchronizationReport();
        try
        {
            sr = _synchronizeCourseList(sr, list, params);
        }
        catch (Exception e)
        {
            sr.setError(true);

            _logger.error("La synchronisation de la liste : " + list.getCode() + " a échoué.", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }

        return sr;
    }

	/**
	 * Updates the list's title and type, then reconciles its child courses with Apogée; child
	 * courses are re-synchronized recursively through _synchronizeCourse and share sr.
	 */
	private SynchronizationReport _synchronizeCourseList(SynchronizationReport sr, CourseList list, Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
	{
		boolean hasChanged = false;
		String lseCode = list.getCode();
		
		// A list code unknown to Apogée is an error and returns before anything is modified.
		CourseListResultItem courseListItem = _apogeeDAO.getCourseList(params);
		
		if (courseListItem == null)
		{
			String error = "Impossible de retrouver la liste : " + lseCode + ", ce code n'existe plus dans Apogée.";
            
            sr.setError(true);
            sr.getErrorMessages().add(error);
            _logger.error(error);
            
            return sr;
		}
		else
		{
			//Synchroniser les properties de la liste
			hasChanged = _syncCourseListProperties(list, courseListItem);
    		
			//Synchroniser les ELPs de la liste 
	    	List<String> children = _apogeeDAO.getCourseListChildren(lseCode);
			int childrenNb = children.size();
			int oldNb = list.getCourses().size();
				    			    	
	    	// Children are reconciled only when Apogée's child count differs from the stored
	    	// count; with 3 and 3, a swapped child goes unnoticed and neither children nor changed
	    	// properties are saved here.
	    	if (childrenNb != oldNb )
	    	{
	    		List<String> courses = list.getCourses();
	    		
				for (String id : courses)
				{
				    Course course = _resolver.resolveById(id);
					
					// A course still attached is removed from children and fully re-synchronized,
					// which may in turn sync its own lists; a detached one is only reported as a
					// warning.
					if ( children.contains(course.getElpCode()))
					{
						//C'est un courante qui reste
						children.remove(course.getElpCode());
						
						//mettre à jour les infos du course via _synchronizeCourse
						_synchronizeCourse(sr, course.getElpCode(), course);
					}
					else
					{
						//L'ELP a été détaché de la liste
						String warn = "L'ELP : " + course.getElpCode() + ", n'est plus attaché à la liste : " + lseCode + ", il devra être supprimé manuellement.";
			    		sr.setWarning(true);
			    		sr.getWarnMessages().add(warn);
			    		_logger.warn(warn);
					}
				}
				
				if ( !children.isEmpty())
				{
					//importer les nouveaux ELP
					for (String childElpCode : children)
					{
						Map<String, String> paramsCourse = new HashMap<>();
						paramsCourse.put("elpCode", childElpCode);
						
						// Each leftover Apogée code is imported as a new course and linked by id;
						// a null import is skipped silently.
						Course childCourse = _courseImportManager.importCourse(paramsCourse);
						
						if (childCourse != null)
						{
							list.addCourse(childCourse.getId());
							hasChanged = true;
							
							String info = "L'ELP : " + childElpCode + " a été ajouté à la liste : " + lseCode + ".";
							sr.setInfo(true);
							sr.getInfoMessages().add(info);
							_logger.info(info);
						}
					}
				}
				
				if (hasChanged)
				{
					//Save
					try
	                {
						// The list is persisted with saveChanges only; unlike courses, no version
						// checkpoint, event or workflow action follows.
						list.saveChanges();
					}
					catch (Exception e)
	                {
	                    sr.setError(true);
	                    sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
	                    _logger.error("Impossible d'enregistrer la liste: " + lseCode, e);
	        		}
				}
	    	}
		}
		
		// Replaces any hasChanged set by nested course syncs on the shared sr with this list's own
		// flag.
		sr.setHasChanged(hasChanged);
		return sr;
	}

    /**
     * Returns true when the title or the choice type differs from the stored remote values,
     * writing the new values onto the list as it goes.
     */
    private boolean _syncCourseListProperties(CourseList list, CourseListResultItem courseListItem)
    {
    	boolean hasChanged = false;
    	
    	//comparer et modifier le titre
        String title = courseListItem.getTitle();
        if (StringUtils.isNotEmpty(title))
        {
            // A missing title_remote defaults to empty, so the first non-empty title is always
            // written; titles differing only in letter case are not rewritten.
            String oldTitle = list.getMetadataHolder().getString("title_remote", "");
            
        	if (!title.equalsIgnoreCase(oldTitle))
        	{
        	    list.setRemoteTitle(title);
        		hasChanged = true;
        	}
        }        	
        
    	//comparer et modifier le choix/mandatoire
    	if (StringUtils.isNotEmpty(courseListItem.getTypLseCode()))
    	{
    		// The mandatory code wins over a minimum: type "O" with min "2" yields a mandatory
    		// list, the same precedence as CourseListResultItem.getChoiceType.
    		boolean isMandatoryList = courseListItem.getTypLseCode().equalsIgnoreCase("O");
    		boolean isChoiceList = StringUtils.isNotEmpty(courseListItem.getMinMandatory());
    		
    		// old CmpElpLstChoice infos
            String oldTypeName = list.getMetadataHolder().getString("choiceType_remote", "");
            CourseList.ChoiceType oldType = StringUtils.isNotEmpty(oldTypeName) ? CourseList.ChoiceType.valueOf(oldTypeName) : null;
    		
    		// Nothing is written when the stored type already matches, so a CHOICE list keeps its
    		// old min and max even if Apogée changed them.
    		if ( (oldType == CourseList.ChoiceType.MANDATORY && isMandatoryList) ||
    		     (oldType == CourseList.ChoiceType.CHOICE && isChoiceList) ||
                 (oldType == CourseList.ChoiceType.OPTIONAL && !isChoiceList && !isMandatoryList))
    		{
    			//les memes donnees
    		}
    		else 
    		{
    			hasChanged = true;
    			
				if (isMandatoryList)
				{
					list.setRemoteType(CourseList.ChoiceType.MANDATORY);
					
				    // Mandatory lists reset both bounds to 0.
				    list.setRemoteMinNumberOfCourses(0);
				    list.setRemoteMaxNumberOfCourses(0);
				}
				else if (StringUtils.isNotEmpty(courseListItem.getMinMandatory()))
				{
					list.setRemoteType(CourseList.ChoiceType.CHOICE);
					
					// Both bounds must parse as integers; min "1" and max "3" store 1 and 3, while
					// a null or non-numeric max throws NumberFormatException up to the public
					// caller.
					int min = Integer.parseInt(courseListItem.getMinMandatory());
					list.setRemoteMinNumberOfCourses(min);
					
					int max = Integer.parseInt(courseListItem.getMaxMandatory());
					list.setRemoteMaxNumberOfCourses(max);
				}
    			else
    			{
					// Optional lists keep their previous bounds; only the type is changed.
					list.setRemoteType(CourseList.ChoiceType.OPTIONAL);
    			}
    		}		    	
    	}
    	
    	return hasChanged;
    }
    
    /**
     * Synchronize translations
     * @param content the content to synchronize
     */
    private void _synchronizeTranslations(SynchronizableContent content)
    {
        // Only the map's values, the ids of the translated contents, are used; the source's
        // content type decides which metadata count as synchronized and are copied over.
        Map<String, String> translations = TranslationHelper.getTranslations(content);
        ODFContentType odfContentType = (ODFContentType) _cTypeEP.getExtension(content.getType());

        for (String contentId : translations.values())
        {
            ModifiableContent translatedContent = _resolver.resolveById(contentId);

            if (translatedContent != null)
            {
                ContentCopyHelper.copySynchronizedMetadatas(content.getMetadataHolder(), translatedContent.getMetadataHolder(), odfContentType);
            }
        }
    }
    
    /**
    *
    * @param course the course to update
    * @param cmpCode the code of the OrgUnit
    * @return true if changed
    * @throws WorkflowException exception during a workflow action
    */
   public boolean synchronizeOrgUnit(Course course, String cmpCode) throws WorkflowException
   {
       // Only the first remote org unit is examined; with none, or an empty first id, nothing
       // changes and no org unit is imported.
       List<String> orgUnits = course.getRemoteOrgUnits();
       boolean hasChanged = false;
       
       if (orgUnits != null && !orgUnits.isEmpty() && StringUtils.isNotEmpty(orgUnits.get(0)))
	   {
		   String oldId = orgUnits.get(0);
	       OrgUnit orgUnit = _resolver.resolveById(oldId);
	       String oldOrgUnit = orgUnit.getCode();
	       // The link is kept when the old code starts with cmpCode, e.g. "ABC12" with "ABC".
	       // Otherwise the old link is removed before the import, so a null import leaves the
	       // course without it and returns true.
	       if (!oldOrgUnit.startsWith(cmpCode))
	       {
	    	   course.removeOrgUnit(oldId);
	    	   hasChanged = true;
	           
	    	   Map<String, String> paramsOrgUnit = new HashMap<>();
			   paramsOrgUnit.put("cod_cmp", cmpCode);
	    	   OrgUnit newOrgUnit = _orgUnitsManager.importOrgUnit(paramsOrgUnit);
	
	           if (newOrgUnit != null)
	           {
	               course.addRemoteOrgUnit(newOrgUnit.getId());
	               hasChanged = true;
	           }
	        }
    	}
       
       return hasChanged;
   }
    
    private String _escape(String value)
    {
        // "&" must be replaced first, or the "&" in the later "&lt;" and "&gt;" would be escaped
        // again; "<a&b>" becomes "&lt;a&amp;b&gt;".
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    
    /**
     * Save changes
     * @param content the content object
     * @throws WorkflowException exception during a workflow action
     */
    private void _applyChanges(WorkflowAwareContent content) throws WorkflowException
    {
        // Order: persist, checkpoint a version when the content is versionable, notify observers
        // of content.modified, then run the workflow action.
        content.saveChanges();
        
        if (content instanceof VersionableDaltaliaObject)
        {
            ((VersionableDaltaliaObject) content).checkpoint();
        }
        
        _observerManager.notify(new Event(_currentUserProvider.getUser(), "content.modified", content));
        
        Map<String, Object> inputs = new HashMap<>();
        inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<>());
        inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, content);
        
        String currentStepId;
        try
        {
            // When the content cannot give its step, the first current step known to the workflow
            // for its workflow id is used instead.
            currentStepId = String.valueOf(content.getCurrentStepId());
        }
        catch (DaltaliaRepositoryException e)
        {
            // Fall back on the current step known by the workflow
            Step currentStep = (Step) _workflow.getCurrentSteps(content.getWorkflowId()).iterator().next();
            currentStepId = String.valueOf(currentStep.getStepId());
        }
        // The action id wraps the step id between "8" and "0"; step 3 gives "830", run as action
        // 830.
        String actionId = "8" + currentStepId + "0";
        
        // The inputs carry the content and an empty result map for the workflow components to
        // fill.
        _workflow.doAction(content.getWorkflowId(), Integer.valueOf(actionId), inputs);
    }
}
