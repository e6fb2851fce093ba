/*
 * Stand-in of the host platform: the value of a metadata that refers to a content.
 */
package org.daltalia.cms.data;

/**
 * A reference to a content.
 */
public class ContentValue
{
    private final String _contentId;

    /**
     * Refer to a content.
     * @param contentId the id of the content
     */
    public ContentValue(String contentId)
    {
        _contentId = contentId;
    }

    /**
     * Get the id of the content referred to.
     * @return the id
     */
    public String getContentId()
    {
        return _contentId;
    }
}
