/*
 * Streams one ODF enumeration as XML. generate reads the enumeration-name and depth sitemap
 * parameters and wraps the output in an items element whose id is the name. It passes the helper's
 * items to _saxItems, which writes each item's code and label. When depth is positive, _saxItems
 * also writes one level of sub-items through _saxSubItems. The helper comes from service, which
 * must run first.
 */
package org.daltalia.odf.enumeration;

import java.io.IOException;
import java.util.Map;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Generate enumeration content
 */
public class OdfEnumerationGenerator extends ServiceableGenerator
{
    
    /** The odf enumeration helper */
    protected OdfEnumerationHelper _enumerationHelper;
    
    /**
     * Component setup
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _enumerationHelper = (OdfEnumerationHelper) smanager.lookup(OdfEnumerationHelper.ROLE);
    }
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        // Both parameters are optional: a missing name becomes the empty string, and depth
        // defaults to 0, so no sub-items are written.
        String enumerationName = parameters.getParameter("enumeration-name", "");
        int depth = parameters.getParameterAsInteger("depth", 0);
        
        contentHandler.startDocument();
        AttributesImpl attr = new AttributesImpl();
        attr.addCDATAAttribute("id", enumerationName);
        XMLUtils.startElement(contentHandler, "items", attr);
        // The lookup uses the upper-cased name while the id attribute keeps it as given. For
        // example, "degree" reads the DEGREE enumeration but writes id="degree".
        Map<String, OdfEnumerationItem> items = _enumerationHelper.getItems(enumerationName.toUpperCase());
        _saxItems(items, depth);
        
        XMLUtils.endElement(contentHandler, "items");
        contentHandler.endDocument();
        
    }
    
    /**
     * Sax given items
     * @param items the list of items
     * @param depth the depth of element to generate
     * @throws SAXException if the Sax generation of items has failed
     */
    protected void _saxItems(Map<String, OdfEnumerationItem> items, int depth) throws SAXException
    {
        for (String code : items.keySet())
        {
            OdfEnumerationItem item = items.get(code);
            
            XMLUtils.startElement(contentHandler, "item");
            XMLUtils.createElement(contentHandler, "id", item.getCode());
            
            item.getLabel().toSAX(contentHandler, "value");
            
            // depth only switches sub-items on: 1 and 5 give the same output, because _saxSubItems
            // writes only the item's direct children.
            if (depth > 0)
            {
                _saxSubItems(item);
            }
            XMLUtils.endElement(contentHandler, "item");
        }
    }
    
    private void _saxSubItems(OdfEnumerationItem item) throws SAXException
    {
        Map<String, OdfEnumerationItem> subitems = item.getChildren();
        for (String sCode : subitems.keySet())
        {
            OdfEnumerationItem sItem = subitems.get(sCode);
            
            XMLUtils.startElement(contentHandler, "subitem");
            XMLUtils.createElement(contentHandler, "id", sItem.getCode());
            sItem.getLabel().toSAX(contentHandler, "value");
            XMLUtils.endElement(contentHandler, "subitem");
        }
    }
}
