/*
 * An item of a search in a remote source (a program, a course, an org unit...) that can be
 * imported.
 */
package org.daltalia.odf.synchronization;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * An item found in a remote source.
 */
public interface ResultItem
{
    /**
     * Write the item.
     * @param handler the handler
     * @param imported true when the repository already holds it
     * @throws SAXException if it cannot be written
     */
    void saxResult(ContentHandler handler, boolean imported) throws SAXException;

    /**
     * Get the title of the item.
     * @return the title
     */
    String getTitle();

    /**
     * Set the title of the item.
     * @param title the title
     */
    void setTitle(String title);
}
