/*
 * Cocoon generator that wraps ContactManager search output in a Search root element. The sitemap
 * src is passed as the pattern and the hide sitemap parameter as "true" or "false". The request's
 * limit and start parameters become count and offset, defaulting to 100 and 0. The ContactManager
 * is looked up on each generate call and released in the finally block.
 */
package org.daltalia.odf.person.generators;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.daltalia.odf.person.ContactManager;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Generates a list search result from an ldapUID pattern
 */
public class RemotePersonSearchGenerator extends ServiceableGenerator
{
    private static final int _DEFAULT_COUNT_VALUE = 100;
    private static final int _DEFAULT_OFFSET_VALUE = 0;
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        Map<String, String> saxParameters = new HashMap<>();
        saxParameters.put("pattern", this.source);
        
        int count = request.getParameter("limit") != null ? Integer.parseInt(request.getParameter("limit")) : _DEFAULT_COUNT_VALUE;
        // A limit of -1 means no limit and is widened to Integer.MAX_VALUE; any other value,
        // including another negative, passes through unchanged.
        if (count == -1)
        {
            count = Integer.MAX_VALUE;
        }
        
        boolean hideExisting = this.parameters.getParameterAsBoolean("hide", false);
        saxParameters.put("hide", String.valueOf(hideExisting));
        
        int offset = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : _DEFAULT_OFFSET_VALUE;
        
        ContactManager contactManager = null;
        try
        {
            contactManager = (ContactManager) manager.lookup(ContactManager.ROLE);
            contentHandler.startDocument();
            XMLUtils.startElement(contentHandler, "Search");
            contactManager.toSAX(contentHandler, count, offset, saxParameters);
            XMLUtils.endElement(contentHandler, "Search");
            contentHandler.endDocument();
        }
        catch (ServiceException e)
        {
            // A failed lookup is logged and rethrown as ProcessingException; exceptions raised by
            // toSAX are not caught here and propagate as thrown.
            getLogger().error("Error looking up Manager of role " + ContactManager.ROLE, e);
            throw new ProcessingException("Error looking up Manager of role " + ContactManager.ROLE, e);
        }
        finally
        {
            manager.release(contactManager);
        }
    }
}
