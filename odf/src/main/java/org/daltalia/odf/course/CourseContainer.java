/*
 * A content holding courses.
 */
package org.daltalia.odf.course;

/**
 * A content holding courses.
 */
public interface CourseContainer
{
    // A holder of courses
}
