/*
 * A course.
 */
package org.daltalia.odf.course;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.odf.courselist.CourseListContainer;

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
}
