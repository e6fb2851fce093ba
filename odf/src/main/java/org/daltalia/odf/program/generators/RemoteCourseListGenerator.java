/*
 * Searches course lists through CoursesImportManager and emits one page of them as resultItems,
 * each flagged with whether it already exists in the repository. Request parameters whose name
 * contains odf-criteria- become search criteria, except hide, which drops existing course lists
 * from the output. parentId is added to the criteria and is also passed to the existence query.
 * start and limit pick a window of the results, and a total element carries the size of the full
 * list.
 */
package org.daltalia.odf.program.generators;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.course.synchronization.CoursesImportManager;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Returns the list of course lists to import.
 */
public class RemoteCourseListGenerator extends ServiceableGenerator
{
    /** I18n namespace */
    protected static final String __I18N_NAMESPACE_URI = "http://apache.org/cocoon/i18n/2.1";
    /** The criteria name prefix */
    protected static final String __ODF_CRITERIA_PREFIX = "odf-criteria-";
    
    /** The courses import manager */
    protected CoursesImportManager _importManager;
    /** The DaltaliaObject resolver */
    protected DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        
        // The components are looked up from the argument, after super.service, and kept for every
        // generate call.
        _importManager = (CoursesImportManager) serviceManager.lookup(CoursesImportManager.ROLE);
        _resolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        boolean hideExisting = false;
        
        // parentId is read as a plain request parameter, not through the odf-criteria- prefix, and
        // is null when absent.
        String parentId = request.getParameter("parentId");
        
        @SuppressWarnings("unchecked")
        Enumeration<String> params = request.getParameterNames();
        
        Map<String, String> searchParams = new HashMap<>();
        
        while (params.hasMoreElements())
        {
            String param = params.nextElement();
            
            if (param.contains(__ODF_CRITERIA_PREFIX))
            {
                // The criterion is the text after the first occurrence of odf-criteria- anywhere
                // in the name. For example, odf-criteria-code gives code. If two names give the
                // same criterion, the one enumerated last overwrites the other.
                String criteria = param.substring(param.indexOf(__ODF_CRITERIA_PREFIX) + __ODF_CRITERIA_PREFIX.length());
                
                if (criteria.equalsIgnoreCase("hide"))
                {
                    // Only the value true, in any letter case, turns hiding on. Any other value
                    // leaves existing course lists in the output.
                    hideExisting = Boolean.parseBoolean(request.getParameter(param));
                }
                else
                {
                    String value = request.getParameter(param);
                    
                    searchParams.put(criteria, value);
                }
            }
        }
        
        // Without start the window begins at 0, and without limit it is Integer.MAX_VALUE, which
        // means no limit. A non-numeric value makes parseInt throw NumberFormatException.
        int begin = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
        int limit = request.getParameter("limit") != null ? Integer.parseInt(request.getParameter("limit")) : Integer.MAX_VALUE;
        
        // Because this runs after the loop, it replaces any parentId criterion taken from an
        // odf-criteria- parameter. The value is stored even when null, which HashMap allows.
        searchParams.put("parentId", parentId);
        
        List<? extends ResultItem> courseLists = _importManager.searchCourseLists(searchParams);

        int total = 0;

        contentHandler.startDocument();
        contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);
        XMLUtils.startElement(contentHandler, "resultItems");
        
        int index = 0;
        
        if (courseLists != null)
        {
            // total counts every course list the search returned, before paging and hiding, so it
            // can exceed the number of items emitted.
            total = courseLists.size();
            
            if (courseLists.size() > 0)
            {
                Iterator<? extends ResultItem> it = courseLists.iterator();
                
                // Skip 'begin' items
                for (long i = begin; i > 0 && it.hasNext(); i--)
                {
                    // A start past the number of results leaves nothing to show. Existing and
                    // new course lists are skipped alike.
                    it.next();
                }
                
                // Sax until 'limit' items
                while (it.hasNext() && index < limit)
                {
                    ResultItem result = it.next();
                    
                    // The existence check gives the import manager both the result and parentId to
                    // build its XPath query.
                    String xpathQuery = _importManager.getXPathQueryForCourseList(result, parentId);
                    
                    boolean exists = _resolver.query(xpathQuery).hasNext();
                    
                    if (!hideExisting || !exists)
                    {
                        result.saxResult(contentHandler, exists);
                        
                        // Only emitted items advance index, so with hide on, existing course lists
                        // are read past without counting toward limit. With 5 results, start 0,
                        // limit 2 and the first one existing, items one to three are read and the
                        // second and third are emitted.
                        index++;
                    }
                }
            }
        }
        
        // total is written after the items, inside resultItems, and stays 0 when the search
        // returns null.
        XMLUtils.createElement(contentHandler, "total", String.valueOf(total));
        
        XMLUtils.endElement(contentHandler, "resultItems");
        contentHandler.endPrefixMapping("i18n");
        contentHandler.endDocument();
    }
}
