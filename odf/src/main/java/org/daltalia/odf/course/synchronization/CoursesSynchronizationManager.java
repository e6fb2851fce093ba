package org.daltalia.odf.course.synchronization;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.synchronization.SynchronizationReport;

/**
 * Courses synchronizer
 */
public interface CoursesSynchronizationManager
{
    /** Avalon role */
    public static final String ROLE = CoursesSynchronizationManager.class.getName();

    /**
     * Synchronize linked courses with all data sources
     * @return the report
     */
    public SynchronizationReport synchronizeCourses();
    
    /**
     * Synchronize the given course with all data sources
     * @param syncCode the code of the course to synchronize
     * @param course the course to synchronize
     * @return the report
     */
    public SynchronizationReport synchronizeCourse(String syncCode, Course course);

    /**
     * Synchronize a list of courses
     * @param courseList The CourseList
     * @param searchParams The parameters of the query
     * @return the report
     */
    public SynchronizationReport synchronizeCourseList(CourseList courseList, Map<String, String> searchParams);

    /**
     * Set the org unit of the given course
     * @param course the course
     * @param cmpCode the organization unit code
     * @return true if changed
     * @throws WorkflowException if error in workflow
     */
    public boolean synchronizeOrgUnit(Course course, String cmpCode) throws WorkflowException;
}
