/*
 * A content holding course lists: a container or a course.
 */
package org.daltalia.odf.courselist;

/**
 * A content holding course lists.
 */
public interface CourseListContainer
{
    // A holder of course lists
}
