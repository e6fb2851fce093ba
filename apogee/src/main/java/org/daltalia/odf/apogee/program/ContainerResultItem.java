package org.daltalia.odf.apogee.program;

import org.daltalia.odf.apogee.daos.ElpResultItem;
import org.daltalia.odf.synchronization.ResultItem;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Container result item from Apogee.<br>
 * Holds the element code, title, type and crdElp of the container.<br>
 */
public class ContainerResultItem extends ElpResultItem implements ResultItem
{
    /** Parent code */
    public static final String PARENT_ID = "parentId";
    
    private String _crdElp;

    @Override
    public void saxResult(ContentHandler contentHandler, boolean imported) throws SAXException
    {
        AttributesImpl attr = new AttributesImpl();
        attr.addCDATAAttribute("imported", String.valueOf(imported));
        XMLUtils.startElement(contentHandler, "resultItem", attr);
        XMLUtils.createElement(contentHandler, "elpCode", getElpCode());
        XMLUtils.createElement(contentHandler, "title", getTitle());
        XMLUtils.createElement(contentHandler, "type", getNelCode());
        XMLUtils.endElement(contentHandler, "resultItem");
    }

    /**
     * Returns the crdElp.
     * 
     * @return the _crdElp
     */
    public String getCrdElp()
    {
        return _crdElp;
    }

    /**
     * Sets the crdElp.
     *
     * @param crdElp the crdElp to set
     */
    public void setCrdElp(String crdElp)
    {
        _crdElp = crdElp;
    }
}
