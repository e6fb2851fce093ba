/*
 * A content holding course lists: a container or a course.
 */
package org.daltalia.odf.courselist;

/**
 * A content holding course lists.
 */
public interface CourseListContainer
{
    /**
     * Create a course list in this content (saved with it).
     * @param name the name of the list
     * @return the new list
     */
    CourseList createCourseList(String name);
}
