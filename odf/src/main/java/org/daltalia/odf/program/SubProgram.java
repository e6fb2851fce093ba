/*
 * A sub-program of a program (a step).
 */
package org.daltalia.odf.program;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * A sub-program.
 */
public class SubProgram extends AbstractProgram<ProgramFactory>
{
    /**
     * Wrap the node of a sub-program.
     * @param node the node
     * @param resolver the resolver
     */
    public SubProgram(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }
}
