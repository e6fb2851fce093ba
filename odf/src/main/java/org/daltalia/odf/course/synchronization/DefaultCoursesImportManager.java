/*
 * Default course import manager that reaches no external source: every search, import and XPath
 * method returns null, and importOrgUnit changes nothing.
 */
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
public class DefaultCoursesImportManager implements CoursesImportManager
{
    /**
     * Returning null makes RemoteCourseGenerator emit no result items and a total of 0, since it
     * checks for null before paging.
     */
    @Override
    public List<? extends ResultItem> searchCourses(Map<String, String> params)
    {
        // nothing for now
        return null;
    }

    /**
     * Callers get null rather than a course, and no repository content is created.
     */
    @Override
    public Course importCourse(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        // nothing for now
        return null;
    }

    @Override
    public void importOrgUnit(Course course, String cmpCode) throws WorkflowException
    {
        // nothing for now
    }

    /**
     * The container is not read; null is returned, as for the overload without a container.
     */
    @Override
    public Course importCourse(CourseContainer rootElement, Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        // nothing for now
        return null;
    }

    @Override
    public List<? extends ResultItem> searchCourseLists(Map<String, String> params)
    {
        // nothing for now
        return null;
    }

    @Override
    public CourseList importCourseList(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        // nothing for now
        return null;
    }

    @Override
    public CourseList importCourseList(CourseListContainer rootElement, Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        // nothing for now
        return null;
    }

    /**
     * No XPath is built from the parameters; the query string returned is null.
     */
    @Override
    public String getXPathQueryForCourse(Map<String, String> params)
    {
        // nothing for now
        return null;
    }

    /**
     * The result item is not read; callers that run this query against the resolver receive null
     * as the query string.
     */
    @Override
    public String getXPathQueryForCourse(ResultItem item)
    {
        // nothing for now
        return null;
    }

    @Override
    public String getXPathQueryForCourseList(Map<String, String> params)
    {
        // nothing for now
        return null;
    }

    /**
     * Neither the type parameter nor parentId affects the result, which is always null.
     */
    @Override
    public <A extends ResultItem> String getXPathQueryForCourseList(A item, String parentId)
    {
        // nothing for now
        return null;
    }
}
