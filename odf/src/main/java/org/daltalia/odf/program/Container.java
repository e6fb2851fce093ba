/*
 * A container of a program: a year, a semester.
 */
package org.daltalia.odf.program;

import javax.jcr.Node;

import org.daltalia.cms.data.RichText;
import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseListContainer;

/**
 * A container of a program: a year, a semester.
 */
public class Container extends DefaultContent implements SynchronizableContent, TraversableProgramPart, CourseListContainer
{
    /**
     * Wrap the node of the content.
     * @param node the node
     * @param resolver the resolver
     */
    public Container(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the description of the container.
     * @return the rich text, or null when it has none
     */
    public RichText getDescription()
    {
        String description = getMetadataHolder().getString("description", null);
        return description != null ? new RichText(description) : null;
    }

    @Override
    public CourseList createCourseList(String name)
    {
        return _createChild(name, CourseList.CONTENT_TYPE);
    }
}
