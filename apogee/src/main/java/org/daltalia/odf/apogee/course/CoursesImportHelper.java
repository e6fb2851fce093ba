/*
 * Defines the Avalon component contract that copies ELP data from a CourseResultItem onto a
 * Course, once when the course is imported and again at each synchronization, where the boolean
 * returned by synchronizeFields tells ApogeeCoursesSynchronizationManager whether the course must
 * be saved.
 */
package org.daltalia.odf.apogee.course;

import org.daltalia.odf.course.Course;

public interface CoursesImportHelper
{
	/** Avalon role */
	String ROLE = CoursesImportHelper.class.getName();

	
	/**
	 * @param course the imported course
	 * @param apogeeCourse the Apogée course representation
	 * @param elpCode the syncCode for the course
	 * @param title the title of the detailed language 
	 */
	void importFields(Course course, CourseResultItem apogeeCourse, String elpCode, String title);
	
	
	/**
	 * @param course the synchronized course
	 * @param apogeeCourse the Apogée course representation
	 * @param title the title of the detailed language
	 * @return true if changed
	 */
	boolean synchronizeFields(Course course, CourseResultItem apogeeCourse, String title);
	
}
