/*
 * Stand-in of the host platform: a content whose metadata can be changed and saved.
 */
package org.daltalia.cms.repository;

import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;

/**
 * A content that can be changed.
 */
public interface ModifiableContent extends Content
{
    /**
     * Get the metadata of the content.
     * @return the metadata
     */
    ModifiableCompositeMetadata getMetadataHolder();

    /**
     * Tell whether the content has unsaved changes.
     * @return true if it has
     */
    boolean needsSave();

    /**
     * Save the changes of the content.
     */
    void saveChanges();
}
