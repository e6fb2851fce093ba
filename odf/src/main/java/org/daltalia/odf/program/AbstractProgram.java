/*
 * Base of the programs and sub-programs.
 */
package org.daltalia.odf.program;

import javax.jcr.Node;

import org.daltalia.cms.data.RichText;
import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * Base of the programs and sub-programs.
 * @param <F> the factory of the program
 */
public abstract class AbstractProgram<F extends ProgramFactory> extends DefaultContent implements SynchronizableContent, TraversableProgramPart
{
    /**
     * Wrap the node of a program.
     * @param node the node
     * @param resolver the resolver
     */
    public AbstractProgram(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the presentation of the program.
     * @return the rich text, or null when it has none
     */
    public RichText getPresentation()
    {
        String presentation = getMetadataHolder().getString("presentation", null);
        return presentation != null ? new RichText(presentation) : null;
    }
}
