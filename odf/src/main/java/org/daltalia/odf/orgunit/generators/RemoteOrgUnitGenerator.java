/*
 * Searches org units through the import manager using criteria taken from request parameters, and
 * streams one page of them as SAX events under a "resultItems" element, each flagged by whether
 * matching content already exists. generate gathers the criteria, runs the search, skips and
 * limits by the paging parameters, checks existence with an XPath query from the same manager, and
 * ends with the unpaged result count.
 */
package org.daltalia.odf.orgunit.generators;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.orgunit.synchronization.OrgUnitsImportManager;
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
 * Generate the UI content displayed in synchronization panel
 *
 */
public class RemoteOrgUnitGenerator extends CurrentUserProviderServiceableGenerator
{
    /** Name space for i18n in XML */
    protected static final String __I18N_NAMESPACE_URI = "http://apache.org/cocoon/i18n/2.1";
    /** Queries prefix used to give remote import criteria in URL */
    protected static final String __ODF_CRITERIA_PREFIX = "odf-criteria-";
    
    /** The users manager */
    protected UsersManager _usersManager;
    /** The rights manager */
    protected RightsManager _rightsManager;
    /** The import manager */
    protected OrgUnitsImportManager _importManager;
    /** Resolver */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _usersManager = (UsersManager) manager.lookup(UsersManager.ROLE);
        _rightsManager = (RightsManager) manager.lookup(RightsManager.ROLE);
        
        _importManager = (OrgUnitsImportManager) manager.lookup(OrgUnitsImportManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        boolean hideExisting = false;
        Enumeration<String> params = request.getParameterNames();
        Map<String, String> searchParams = new HashMap<>();
        while (params.hasMoreElements())
        {
            String param = params.nextElement();
            
            // The prefix may appear anywhere in the name; the text after its first occurrence is
            // the criterion, so "odf-criteria-title" becomes "title".
            if (param.contains(__ODF_CRITERIA_PREFIX))
            {
                String criteria = param.substring(param.indexOf(__ODF_CRITERIA_PREFIX) + __ODF_CRITERIA_PREFIX.length());
                if (criteria.equalsIgnoreCase("hide"))
                {
                    // The "hide" criterion, in any case, is kept out of the search and only
                    // switches hiding of existing items; any value other than "true" in any case
                    // leaves it false.
                    hideExisting = Boolean.parseBoolean(request.getParameter(param));
                    continue;
                }
                
                String value = request.getParameter(param);
                searchParams.put(criteria, value);
            }
        }
         
        // Get paging details
        int begin = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
        // start defaults to 0 and limit to Integer.MAX_VALUE, which means no limit; a non-numeric
        // value throws NumberFormatException.
        int limit = request.getParameter("limit") != null ? Integer.parseInt(request.getParameter("limit")) : Integer.MAX_VALUE;
        
        List<? extends ResultItem> orgunits = _importManager.searchOrgUnits(searchParams);
        
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);
        
        XMLUtils.startElement(contentHandler, "resultItems");
        
        int total = 0;
        int index = 0;
        
        if (orgunits != null && orgunits.size() > 0)
        {
            // total counts every search result before paging and hiding, so 50 results with start
            // 20 and limit 10 still report 50.
            total = orgunits.size();

            
            Iterator<? extends ResultItem> it = orgunits.iterator();
            // Skips the first begin results, existing ones included, so hiding does not shift the
            // page start.
            for (;begin > 0 && it.hasNext(); begin--) it.next();

            // Hidden items are passed over without raising index, so with hiding on the loop reads
            // past start+limit until limit visible items are sent or the results end.
            while (it.hasNext() && index < limit)
            {
                ResultItem result = it.next();
                
                String xpathQuery =  _importManager.getXPathQueryForOrgUnit(result);
                
                // An item exists when the XPath query built for it matches at least one object.
                boolean isExist = _resolver.query(xpathQuery).hasNext();
                if (hideExisting && isExist)
                {
                    continue;
                }
                
                // Each item writes its own XML, given the existence flag for the client to use.
                result.saxResult(contentHandler, isExist);
                
                index++;
            }
        }
        
        // total is written after the items, inside resultItems.
        XMLUtils.createElement(contentHandler, "total", String.valueOf(total));
        
        XMLUtils.endElement(contentHandler, "resultItems");
        
        // Closes the i18n prefix mapping opened at the start of the document.
        contentHandler.endPrefixMapping("i18n");
        contentHandler.endDocument();
    }

}
