/*
 * Stand-in of the host platform: a content.
 */
package org.daltalia.cms.repository;

import org.daltalia.plugins.repository.DaltaliaObject;

/**
 * A content of the repository.
 */
public interface Content extends DaltaliaObject
{
    /**
     * Get the title of the content.
     * @return the title, empty when it has none
     */
    String getTitle();

    /**
     * Get the content type.
     * @return the id of the content type
     */
    String getType();
}
