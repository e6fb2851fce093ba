/*
 * A course.
 */
package org.daltalia.odf.course;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseListContainer;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;

/**
 * A course.
 */
public class Course extends DefaultContent implements SynchronizableContent, CourseListContainer
{
    /**
     * Wrap the node of the content.
     * @param node the node
     * @param resolver the resolver
     */
    public Course(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the code of the course's element in the remote source.
     * @return the code, empty when it has none
     */
    public String getElpCode()
    {
        return getMetadataHolder().getString("elpCode", "");
    }

    /**
     * Set the code of the course's element in the remote source.
     * @param value the value
     */
    public void setElpCode(String value)
    {
        getMetadataHolder().setMetadata("elpCode", value);
    }

    /**
     * Set the hours of lectures.
     * @param value the value
     */
    public void setTotalDurationOfCM(String value)
    {
        getMetadataHolder().setMetadata("totalDurationOfCM", value);
    }

    /**
     * Set the hours of tutorials.
     * @param value the value
     */
    public void setTotalDurationOfTD(String value)
    {
        getMetadataHolder().setMetadata("totalDurationOfTD", value);
    }

    /**
     * Set the hours of practical work.
     * @param value the value
     */
    public void setTotalDurationOfTP(String value)
    {
        getMetadataHolder().setMetadata("totalDurationOfTP", value);
    }

    /**
     * Set the number of hours.
     * @param value the value
     */
    public void setNumberOfHours(String value)
    {
        getMetadataHolder().setMetadata("numberOfHours", value);
    }

    /**
     * Set the teaching term.
     * @param value the value
     */
    public void setTeachingTerm(String value)
    {
        getMetadataHolder().setMetadata("teachingTerm", value);
    }

    /**
     * Set the maximum number of students.
     * @param value the value
     */
    public void setMaxNumberOfStudents(String value)
    {
        getMetadataHolder().setMetadata("maxNumberOfStudents", value);
    }

    /**
     * Set the place of teaching.
     * @param value the value
     */
    public void setTeachingLocation(String value)
    {
        getMetadataHolder().setMetadata("teachingLocation", value);
    }

    /**
     * Get the course lists of the course.
     * @return the course lists below the course
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DaltaliaObjectIterable<CourseList> getCourseLists()
    {
        return (DaltaliaObjectIterable) getChildren();
    }

    @Override
    public CourseList createCourseList(String name)
    {
        return _createChild(name, CourseList.CONTENT_TYPE);
    }
}
