/*
 * An org unit: the establishment or one of its components.
 */
package org.daltalia.odf.orgunit;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * An org unit: the establishment or one of its components.
 */
public class OrgUnit extends DefaultContent implements SynchronizableContent
{
    /**
     * Wrap the node of the content.
     * @param node the node
     * @param resolver the resolver
     */
    public OrgUnit(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }
}
