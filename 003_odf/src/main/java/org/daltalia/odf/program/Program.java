/*
 * A program (a diploma).
 */
package org.daltalia.odf.program;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * A program.
 */
public class Program extends AbstractProgram<ProgramFactory>
{
    /**
     * Wrap the node of a program.
     * @param node the node
     * @param resolver the resolver
     */
    public Program(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the CDM code of the program.
     * @return the code, empty when it has none
     */
    public String getCdmCode()
    {
        return getMetadataHolder().getString("cdmCode", "");
    }
}
