/*
 * Searches containers through ProgramsImportManager using odf-criteria request parameters, and
 * emits one page of them as resultItems, each flagged with whether it already exists in the
 * repository. generate first turns every parameter whose name contains odf-criteria- into a search
 * criterion. The exception is hide, which instead drops containers that already exist from the
 * output. The start and limit parameters then pick a window of the results, and a total element
 * carries the size of the full result list.
 */
package org.daltalia.odf.program.generators;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.program.synchronization.ProgramsImportManager;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.right.RightsManager;
import org.daltalia.runtime.user.UsersManager;
import org.daltalia.runtime.util.cocoon.CurrentUserProviderServiceableGenerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Returns the list of container from ELPS.
 */
public class RemoteContainerGenerator extends CurrentUserProviderServiceableGenerator
{
    /**I18n namespace */
    protected static final String __I18N_NAMESPACE_URI = "http://apache.org/cocoon/i18n/2.1";
    /** The criteria name prefix */
    protected static final String __ODF_CRITERIA_PREFIX = "odf-criteria-";
    
    /** The users manager */
    protected UsersManager _usersManager;
    
    /** The rights manager. */
    protected RightsManager _rightsManager;
    
    /** The Programs import manager */
    protected ProgramsImportManager _importManager;
    
    /** The Daltalia Object resolver */
    protected DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        
        // Lookups go through the inherited manager field rather than the argument, which is why
        // super.service is called first.
        _usersManager = (UsersManager) manager.lookup(UsersManager.ROLE);
        _rightsManager = (RightsManager) manager.lookup(RightsManager.ROLE);
        _importManager = (ProgramsImportManager) manager.lookup(ProgramsImportManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        boolean hideExisting = false;
        
        Enumeration<String> params = request.getParameterNames();
        Map<String, String> searchParams = new HashMap<>();
        
        while (params.hasMoreElements())
        {
            String param = params.nextElement();
            
            // The test is contains, not startsWith, and the criterion is whatever follows the
            // first occurrence. For example, odf-criteria-title gives title, and so does
            // xodf-criteria-title. Two names that give the same criterion overwrite each other,
            // and the last one enumerated wins.
            if (param.contains(__ODF_CRITERIA_PREFIX))
            {
                String criteria = param.substring(param.indexOf(__ODF_CRITERIA_PREFIX) + __ODF_CRITERIA_PREFIX.length());
                
                if (criteria.equalsIgnoreCase("hide"))
                {
                    // Boolean.parseBoolean yields true only for true in any letter case, so any
                    // other value, even yes, leaves existing containers shown.
                    hideExisting = Boolean.parseBoolean(request.getParameter(param));
                }
                else
                {
                    String value = request.getParameter(param);
                    
                    searchParams.put(criteria, value);
                }
            }
        }
        
        // A missing start means 0 and a missing limit means Integer.MAX_VALUE, so a request
        // without paging parameters returns everything. A non-numeric value makes parseInt throw
        // NumberFormatException.
        int begin = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
        int limit = request.getParameter("limit") != null ? Integer.parseInt(request.getParameter("limit")) : Integer.MAX_VALUE;
        
        List<? extends ResultItem> containers = _importManager.searchContainersFromElps(searchParams);

        int total = 0;

        contentHandler.startDocument();
        contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);
        XMLUtils.startElement(contentHandler, "resultItems");
        
        int index = 0;
        
        if (containers != null)
        {
            // total is the size of the whole search result, counted before paging and hiding. With
            // hide on, a page can therefore hold fewer than limit items even when total is larger.
            total = containers.size();
            
            if (containers.size() > 0)
            {
                Iterator<? extends ResultItem> it = containers.iterator();
                
                // Skip 'begin' items
                for (long i = begin; i > 0 && it.hasNext(); i--)
                {
                    // A start past the result count leaves nothing to show. Skipped items count
                    // toward start whether or not they already exist in
                    // the repository.
                    it.next();
                }
                
                // Sax until 'limit' items
                while (it.hasNext() && index < limit)
                {
                    ResultItem result = it.next();
                    
                    String xpathQuery = _importManager.getXPathQueryForContainer(result);
                    
                    // A container counts as existing when the XPath query the import manager
                    // builds for it matches at least one repository object.
                    boolean isExist = _resolver.query(xpathQuery).hasNext();
                    
                    if (!hideExisting || !isExist)
                    {
                        result.saxResult(contentHandler, isExist);
                        
                        // index grows only for emitted items, so hidden existing containers do not
                        // use up the limit. For example, with 10 results, start 4 and limit 3,
                        // items from the fifth on are read until three have been emitted or the
                        // list ends.
                        index++;
                    }
                }
            }
        }
        
        // total is written after the items, inside resultItems, and is 0 when the search returns
        // null.
        XMLUtils.createElement(contentHandler, "total", String.valueOf(total));
        
        XMLUtils.endElement(contentHandler, "resultItems");
        // The i18n prefix mapping opened before resultItems is closed only after it, so it covers
        // every element emitted in between.
        contentHandler.endPrefixMapping("i18n");
        contentHandler.endDocument();
    }
}
