/*
 * Stand-in of the host platform: turns rich texts into plain text.
 */
package org.daltalia.cms.data;

import org.apache.avalon.framework.component.Component;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Turns rich texts into plain text.
 */
public class RichTextHelper implements Component
{
    /** The Avalon role */
    public static final String ROLE = RichTextHelper.class.getName();

    /**
     * Get the plain text of a rich text, shortened to a length.
     * @param richText the rich text
     * @param maxLength the length at most; a longer text is cut at a word and ends with "..."
     * @return the plain text
     */
    public String richTextToString(RichText richText, int maxLength)
    {
        String text = StringEscapeUtils.unescapeXml(richText.getContent().replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
        return StringUtils.abbreviate(text, maxLength);
    }
}
