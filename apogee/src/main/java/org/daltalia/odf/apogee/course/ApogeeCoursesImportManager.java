package org.daltalia.odf.apogee.course;

import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.odf.apogee.program.NodeIdExpression;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.course.CourseContainer;
import org.daltalia.odf.course.synchronization.CoursesImportManager;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseList.ChoiceType;
import org.daltalia.odf.courselist.CourseListContainer;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsImportManager;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.odf.workflow.CreateOdfContentFunction;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.Expression.Operator;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.plugins.workflow.Workflow;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;

/**
 * Import manager for courses and course lists
 */
public class ApogeeCoursesImportManager implements CoursesImportManager, Serviceable, Configurable, LogEnabled
{
    /** The resolver. */
    protected DaltaliaObjectResolver _resolver;
    
    /** Logger. */
    protected Logger _logger;

    /** The Apogee DAO */
    private DefaultApogeeDAO _apogeeDAO;

    private CoursesImportHelper _coursesHelper;

    private OrgUnitsImportManager _orgUnitsManager;


    @Override
    public void enableLogging(Logger logger)
    {
        _logger = logger;
    }

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _workflow = (Workflow) manager.lookup(Workflow.ROLE);
        _apogeeDAO = (DefaultApogeeDAO) manager.lookup(DefaultApogeeDAO.ROLE);
        _coursesHelper = (CoursesImportHelper) manager.lookup(CoursesImportHelper.ROLE);
        _orgUnitsManager = (OrgUnitsImportManager) manager.lookup(OrgUnitsImportManager.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        _workflowName = configuration.getChild("workflow-name").getValue(null);
    }

    /**
     * Search courses in the remote repository
     * @param params Search parameters.
     * @return the correspond DTO for each result
     */
    public List<? extends ResultItem> searchCourses(Map<String, String> params)
    {
        return _apogeeDAO.searchCourses(params);
    }

    
    /**
     * Workflow
     */
    protected Workflow _workflow;
    protected String _workflowName;


    
    
    @Override
    public Course importCourse(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        // First, check if the course was already imported because we don't want duplicate
        String elpCode = params.get("elpCode");
        String xpathQuery = getXPathQueryForCourse(params);
        DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(xpathQuery);

        if (it.hasNext()) 
        { // The course was already imported
            _logger.info("The course with ELP code '" + elpCode + "' was already imported");

            // Return the already existing course
            return (Course) it.next();
        }
        else 
        { // The course was never imported
            // Try to retrieve the course
            CourseResultItem apogeeCourse = _apogeeDAO.getCourse(params);
            if (apogeeCourse != null) 
            {
                String title = apogeeCourse.getTitle();
                // Create the course with workflow
                Map<String, Object> inputs = new HashMap<>();
                inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<>());
                // Init inputs
                inputs.put(CreateOdfContentFunction.CONTENT_NAME_KEY, elpCode);
                inputs.put(CreateOdfContentFunction.CONTENT_TITLE_KEY, title);
                inputs.put(CreateOdfContentFunction.CONTENT_TYPE_KEY, "org.daltalia.plugins.odf.Content.course");
                inputs.put(CreateOdfContentFunction.CONTENT_LANGUAGE_KEY, "fr");

                // Initialize the workflow, which creates the content
                _workflow.initialize(_workflowName, 1, inputs);
                Map<String, Object> workflowResult = (Map<String, Object>) inputs.get(AbstractContentWorkflowComponent.RESULT_MAP_KEY);
                String contentId = (String) workflowResult.get("contentId");

                Course course = _resolver.resolveById(contentId);

                // Fill the other fields
                _coursesHelper.importFields(course, apogeeCourse, elpCode, title);

                String cmpCode = apogeeCourse.getCmpCode();
                importOrgUnit(course, cmpCode);

                // Import List under the course
                List<String> subLseCodes = _apogeeDAO.hasChildren(elpCode);
                if (subLseCodes != null)
                {
                    for (String subLseCode : subLseCodes)
                    {
                        Map<String, String> paramsCourseList = new HashMap<>();
                        paramsCourseList.put("elpCode", elpCode);
                        paramsCourseList.put("parentId", course.getId());
                        paramsCourseList.put("lseCode", subLseCode);
                        importCourseList(course, paramsCourseList);
                    }
                }

                // Save metadata in database
                try 
                {
                    course.saveChanges();
                    return course;
                }
                catch (Exception e) 
                {
                    _logger.error("Unable to save content", e);
                    throw new DaltaliaRepositoryException("Unable to save content", e);
                }
            }
            else 
            { // Impossible to retrieve the course
                _logger.warn("Unable to retrieve the course with code " + elpCode);

                // Return null
                return null;
            }
        }
    }

    public Course importCourse(CourseContainer rootElement, Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        return null;
    }


    /**
     * Not supported, always returns null
     * @param params Search parameters
     * @return null
     */
    public CourseList importCourseList(Map<String, String> params) 
    {

        return null;
    }




    /**
     * Search course lists in the remote repository
     * @param params Search parameters
     * @return the correspond DTO for each course list
     */
    public List<? extends ResultItem> searchCourseLists(Map<String, String> params)
    {
        return _apogeeDAO.searchCourseLists(params);
    }

    @Override
    public CourseList importCourseList(CourseListContainer rootElement, Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException 
    {
        String lseCode = params.get("lseCode");

        // First, check if the list was already imported because we don't want duplicate
        String xpathQuery = getXPathQueryForCourseList(params);
        DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(xpathQuery);

        if (it.hasNext()) 
        { // The list was already imported
            _logger.info("The course list of LSE code '" + lseCode + "' was already imported");

            // Return the already existing course list
            params.put("alreadyExists", lseCode);
            return (CourseList) it.next();
        }
        else 
        { // The course list was never imported
            // Retrieve course list
            // Import course list only if not empty 
            List<String> children = _apogeeDAO.getCourseListChildren(lseCode);
            if ((children != null) && (children.size() > 0)) 
            {
                if (StringUtils.isEmpty(params.get("elpCode")))
                {
                    params.remove("elpCode");
                }
                CourseListResultItem courseListItem = _apogeeDAO.getCourseList(params);

                if (courseListItem != null)
                {
                    // Create the course list
                    CourseList courseList = rootElement.createCourseList(lseCode);
                    fillCourseListMetadata(courseList, courseListItem);

                    // And add the courses to it
                    for (String childElpCode : children) 
                    {
                        // Import the course
                        Map<String, String> paramsCourse = new HashMap<>();
                        paramsCourse.put("elpCode", childElpCode);
                        Course childCourse = importCourse(paramsCourse);
                        if (childCourse != null) 
                        { // Import was valid
                            // Add the course to the list
                            courseList.addCourse(childCourse.getId());
                        }
                    }

                    // Save metadata in database
                    try 
                    {
                        courseList.saveChanges();
                        return courseList;
                    }
                    catch (Exception e) 
                    {
                        _logger.error("Unable to save content", e);
                        throw new DaltaliaRepositoryException("Unable to save content", e);
                    }
                }
            }

            _logger.info("The list " + lseCode + " is empty, it has not been imported.");
            return null;
        }
    }


    /**
     * Import the organizational unit with the given code and attach it to the course
     * @param course the course
     * @param cmpCode the code of the organizational unit
     * @throws WorkflowException if the import of the organizational unit fails
     */
    public void importOrgUnit(Course course, String cmpCode) throws WorkflowException
    {
        // Import the organizational structure and add it to the course
        Map<String, String> paramsOrgUnit = new HashMap<>();
        paramsOrgUnit.put("cod_cmp", cmpCode); 
        OrgUnit orgUnit = _orgUnitsManager.importOrgUnit(paramsOrgUnit);
        if (orgUnit != null)
        {
            course.addRemoteOrgUnit(orgUnit.getId());

            course.synchronizeMetadata("orgUnit", true);

            // Add the organizational structure (also synchronized)
            course.addOrgUnit(orgUnit.getId());
        }
    }

    /**
     * Get a XPath query that will search contents having the given elpCode
     * @param params query parameters
     * @return the query string
     */
    public String getXPathQueryForCourse(Map<String, String> params)
    {
        Expression cTypeExpr = new ContentTypeExpression(Operator.EQ, "org.daltalia.plugins.odf.Content.course");
        Expression codeExpr = new StringExpression("elpCode", Operator.EQ, params.get("elpCode"));

        Expression expr = new AndExpression(new Expression[] {cTypeExpr, codeExpr});

        return QueryHelper.getXPathQuery(null, "daltalia:content", expr, null);
    }

    /**
     * Get a XPath query that will search contents having the given elpCode
     * @param item the remote result item
     * @return the query string
     */
    public String getXPathQueryForCourse(ResultItem item)
    {
        Map<String, String> params = new HashMap<>();
        params.put("elpCode", ((CourseResultItem) item).getElpCode());
        return getXPathQueryForCourse(params);
    }

    /**
     * Get a XPath query that will search contents having the given LSE code
     * @param params query parameters
     * @return the query string
     */
    public String getXPathQueryForCourseList(Map<String, String> params) 
    {
        String lseCode = params.get("lseCode");
        String parentId = params.get("parentId");

        try 
        {
            // Parent content
            SynchronizableContent parent = _resolver.resolveById(parentId);
            String nodeId = parent.getNode().getIdentifier();

            Expression parentExpr = new NodeIdExpression(nodeId);

            String parentQuery = ContentQueryHelper.getContentXPathQuery(parentExpr);

            // LSE code
            Expression courseListExpr = new StringExpression("code", Operator.EQ, lseCode);

            String courseListQuery = QueryHelper.getXPathQuery(null, "daltalia:courseList", courseListExpr, null);

            return parentQuery + courseListQuery.substring(1);
        } 
        catch (RepositoryException e) 
        {
            throw new DaltaliaRepositoryException("Error resolving the course list's parent content.", e);
        }
    }

    /**
     * Get a XPath query that will search contents having the given LSE code
     * @param item the remote result item
     * @param parentId the ID of the parent element (either the program or the segment of the course list)
     * @return the query string
     */
    public String getXPathQueryForCourseList(ResultItem item, String parentId) 
    {
        Map<String, String> params = new HashMap<>();
        params.put("lseCode", ((CourseListResultItem) item).getLseCode());
        params.put("parentId", parentId);
        return getXPathQueryForCourseList(params);
    }

    protected void fillCourseListMetadata(CourseList courseList, CourseListResultItem courseListItem)
    {
        // The LSE code
        String lseCode = courseListItem.getLseCode();

        // The title of the course list can be empty, the LSE code is then used instead
        String title = courseListItem.getTitle();
        if (StringUtils.isEmpty(title))
        {
            title = lseCode;
        }

        courseList.setCode(lseCode);
        courseList.setRemoteTitle(title);
        courseList.synchronizeMetadata("title", true);

        // The type (mandatory, optional or choice)
        boolean isMandatoryList = false;
        if (StringUtils.isNotEmpty(courseListItem.getTypLseCode()))
        {
            // If the type of list is 'O', it is mandatory. Otherwise, it can be a choice or an optional list
            isMandatoryList = courseListItem.getTypLseCode().equalsIgnoreCase("O");
        }

        if (isMandatoryList)
        { // This is a mandatory course list <=> non editable
            courseList.setRemoteType(ChoiceType.MANDATORY);
            courseList.synchronizeMetadata("choiceType", true);
        }
        else
        { // This is an editable list. It may be an optional list or a list to choose from.
            // It is a choice list when a minimum number of courses is set
            if (StringUtils.isNotEmpty(courseListItem.getMinMandatory()))
            { // It is a choice course list
                courseList.setRemoteType(ChoiceType.CHOICE);
                courseList.synchronizeMetadata("choiceType", true);
                try
                {
                    // The minimum number of courses to select
                    int min = Integer.parseInt(courseListItem.getMinMandatory());
                    courseList.synchronizeMetadata("min", true);
                    courseList.setRemoteMinNumberOfCourses(min);

                    // The maximum number of courses to select
                    if (StringUtils.isNotEmpty(courseListItem.getMaxMandatory()))
                    {
                        int max = Integer.parseInt(courseListItem.getMaxMandatory());
                        courseList.synchronizeMetadata("max", true);
                        courseList.setRemoteMaxNumberOfCourses(max);
                    }
                }
                catch (NumberFormatException nfe)
                {
                    _logger.error("Unable to set the options numbers of a choice list (" + lseCode + ")", nfe);
                }
            }
            else
            { // It is an optional course list
                // => no minimum number of courses is set
                courseList.setRemoteType(ChoiceType.OPTIONAL);
                courseList.synchronizeMetadata("choiceType", true);
            }
        }
    }
}
