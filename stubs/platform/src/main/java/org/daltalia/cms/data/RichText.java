/*
 * Stand-in of the host platform: the value of a rich-text metadata (XHTML or plain text).
 */
package org.daltalia.cms.data;

/**
 * A rich text.
 */
public class RichText
{
    private final String _content;

    /**
     * Wrap a rich text.
     * @param content its markup
     */
    public RichText(String content)
    {
        _content = content;
    }

    /**
     * Get the markup of the text.
     * @return the markup
     */
    public String getContent()
    {
        return _content;
    }
}
