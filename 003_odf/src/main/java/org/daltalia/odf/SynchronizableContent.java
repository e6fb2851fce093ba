/*
 * An ODF content that can be imported from and synchronized with a remote source.
 */
package org.daltalia.odf;

import javax.jcr.Node;

import org.daltalia.cms.repository.WorkflowAwareContent;

/**
 * An ODF content kept in step with a remote source.
 */
public interface SynchronizableContent extends WorkflowAwareContent
{
    /**
     * Get the node of the content.
     * @return the node
     */
    Node getNode();

    /**
     * Get the code of the content.
     * @return the code, empty when it has none
     */
    default String getCode()
    {
        return getMetadataHolder().getString("code", "");
    }
}
