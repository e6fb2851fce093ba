/*
 * A list of courses, mandatory, to choose from, or optional.
 */
package org.daltalia.odf.courselist;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.odf.program.ProgramPart;

/**
 * A list of courses, mandatory, to choose from, or optional.
 */
public class CourseList extends DefaultContent implements SynchronizableContent, ProgramPart
{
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
}
