/*
 * Default course synchronization manager that contacts no data source: the three report methods
 * return null rather than a report.
 */
package org.daltalia.odf.course.synchronization;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.synchronization.SynchronizationReport;

/**
 * Courses synchronizer
 */
public class DefaultCoursesSyncManager implements CoursesSynchronizationManager
{

    @Override
    public SynchronizationReport synchronizeCourses()
    {
        // nothing for now
        return null;
    }

    @Override
    public SynchronizationReport synchronizeCourse(String syncCode, Course course)
    {
     // nothing for now
        return null;
    }

    @Override
    public SynchronizationReport synchronizeCourseList(CourseList list, Map<String, String> params)
    {
     // nothing for now
        return null;
    }

    /**
     * cmpCode is not read and the course is not modified; false means the org unit is reported
     * unchanged.
     */
    @Override
    public boolean synchronizeOrgUnit(Course course, String cmpCode) throws WorkflowException
    {
     // nothing for now
        return false;
    }

}
