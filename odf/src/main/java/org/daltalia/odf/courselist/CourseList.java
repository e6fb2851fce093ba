/*
 * A list of courses, mandatory, to choose from, or optional.
 */
package org.daltalia.odf.courselist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.odf.program.ProgramPart;

/**
 * A list of courses, mandatory, to choose from, or optional.
 */
public class CourseList extends DefaultContent implements SynchronizableContent, ProgramPart
{
    /** The content type of the course lists */
    public static final String CONTENT_TYPE = "org.daltalia.plugins.odf.Content.courseList";

    /** How the courses of the list are taken */
    public enum ChoiceType
    {
        /** Every course is mandatory */
        MANDATORY,
        /** Some courses are to be chosen */
        CHOICE,
        /** The courses are optional */
        OPTIONAL
    }

    /**
     * Wrap the node of the content.
     * @param node the node
     * @param resolver the resolver
     */
    public CourseList(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the courses of the list.
     * @return the ids of the courses, in their order
     */
    public List<String> getCourses()
    {
        return new ArrayList<>(Arrays.asList(getMetadataHolder().getStringArray("courses", new String[0])));
    }

    /**
     * Add a course at the end of the list.
     * @param courseId the id of the course
     */
    public void addCourse(String courseId)
    {
        List<String> courses = getCourses();
        courses.add(courseId);
        _setCourses(courses);
    }

    /**
     * Remove a course from the list.
     * @param courseId the id of the course
     */
    public void removeCourse(String courseId)
    {
        List<String> courses = getCourses();
        courses.remove(courseId);
        _setCourses(courses);
    }

    /**
     * Place a course of the list before another.
     * @param courseId the id of the course
     * @param siblingCourseId the id of the course to place it before; when it is not in the list,
     *            the course goes last
     */
    public void orderCourseBefore(String courseId, String siblingCourseId)
    {
        List<String> courses = getCourses();
        courses.remove(courseId);
        int index = courses.indexOf(siblingCourseId);
        courses.add(index >= 0 ? index : courses.size(), courseId);
        _setCourses(courses);
    }

    private void _setCourses(List<String> courses)
    {
        getMetadataHolder().setMetadata("courses", courses.toArray(new String[0]));
    }

    /**
     * Move the list under another part or course.
     * @param newParent the new parent
     * @return the moved list
     */
    public CourseList moveTo(DaltaliaObject newParent)
    {
        moveTo(newParent, true);
        return this;
    }

    /**
     * Set the title of the list in the remote source.
     * @param value the value
     */
    public void setRemoteTitle(String value)
    {
        getMetadataHolder().setMetadata("title_remote", value);
    }

    /**
     * Set the choice type of the list in the remote source.
     * @param value the value
     */
    public void setRemoteType(ChoiceType value)
    {
        getMetadataHolder().setMetadata("choiceType_remote", value.name());
    }

    /**
     * Set the choice type of the list.
     * @param value the value
     */
    public void setType(ChoiceType value)
    {
        getMetadataHolder().setMetadata("choiceType", value.name());
    }

    /**
     * Set the least number of courses to take, in the remote source.
     * @param value the value
     */
    public void setRemoteMinNumberOfCourses(int value)
    {
        getMetadataHolder().setMetadata("min_remote", String.valueOf(value));
    }

    /**
     * Set the most number of courses to take, in the remote source.
     * @param value the value
     */
    public void setRemoteMaxNumberOfCourses(int value)
    {
        getMetadataHolder().setMetadata("max_remote", String.valueOf(value));
    }

    /**
     * Set the most number of courses to take.
     * @param value the value
     */
    public void setMaxNumberOfCourses(int value)
    {
        getMetadataHolder().setMetadata("max", String.valueOf(value));
    }
}
