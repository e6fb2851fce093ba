package org.daltalia.odf.course.synchronization;

import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

import org.daltalia.odf.course.Course;
import org.daltalia.odf.course.CourseContainer;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseListContainer;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * Manager importing courses
 */
public interface CoursesImportManager
{
    /** Avalon service role */
    public static final String ROLE = CoursesImportManager.class.getName();

    /**
     * Search for courses
     * @param params the search parameters
     * @return the list of the compatible module items
     */
    public List<? extends ResultItem> searchCourses(Map<String, String> params);

    /**
     * Full cycle of module import : search the module with an external id (and return null if not found),
     * create unexistent UEs, and import the module itself.
     * Save the whole module.
     * This is a shortcut for search + instanciate list + import each item into list + save.
     * @param params the query used to get the right Module
     * @return the imported module
     * @throws WorkflowException if error in workflow
     * @throws DaltaliaRepositoryException if error in repository
     */
    public Course importCourse(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException;

    /**
     * Set the org unit of the given course
     * @param course the course
     * @param cmpCode the organization unit code
     * @throws WorkflowException if error in workflow
     */
    public void importOrgUnit(Course course, String cmpCode) throws WorkflowException;

    /**
     * Full cycle of course import : search the course with an external id (and return null if not found),
     * create unexistent UEs, and import the course itself.
     * Save the whole course.
     * This is a shortcut for search + instanciate list + import each item into list + save.
     * @param rootElement the container used to create the new course into
     * @param params the query used to search for the right course
     * @return the imported course
     * @throws WorkflowException if error in workflow
     * @throws DaltaliaRepositoryException if error in repository
     */
    public Course importCourse(CourseContainer rootElement, Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException;

    /**
     * Search for course lists
     * @param params the search parameters
     * @return the list of the matching items
     */
    public List<? extends ResultItem> searchCourseLists(Map<String, String> params);

    /**
     * Import a course list
     * @param params the query used to search for the course list
     * @return the imported course list
     * @throws WorkflowException if error in workflow
     * @throws DaltaliaRepositoryException if error in repository
     */
    public CourseList importCourseList(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException;

    /**
     * Import a course list into the given container
     * @param rootElement the container used to create the new course list into
     * @param params the query used to search for the course list
     * @return the imported course list
     * @throws WorkflowException if error in workflow
     * @throws DaltaliaRepositoryException if error in repository
     */
    public CourseList importCourseList(CourseListContainer rootElement, Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException;

    /**
     * Get the XPath query to find an existing course
     * @param params the search parameters
     * @return the XPath query
     */
    public String getXPathQueryForCourse(Map<String, String> params);

    /**
     * Get the XPath query to find the existing course matching a result item
     * @param item the result item
     * @return the XPath query
     */
    public String getXPathQueryForCourse(ResultItem item);

    /**
     * Get the XPath query to find an existing course list
     * @param params the search parameters
     * @return the XPath query
     */
    public String getXPathQueryForCourseList(Map<String, String> params);

    /**
     * Get the XPath query to find the existing course list matching a result item
     * @param <A> the result item type
     * @param item the result item
     * @param parentId the parent id
     * @return the XPath query
     */
    public <A extends ResultItem> String getXPathQueryForCourseList(A item, String parentId);
}
