/*
 * Searches sub programs through ProgramsImportManager and emits one page of them as resultItems,
 * each flagged with whether it already exists in the repository. Every request parameter whose
 * name contains odf-criteria- becomes a search criterion, except hide, which drops sub programs
 * that already exist from the output. start and limit pick the window of results to write. A final
 * total element reports how many sub programs the search returned in all.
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
 * Returns the list of sub programs from ELPS.
 */
public class RemoteSubProgramGenerator extends CurrentUserProviderServiceableGenerator
{
    /** I18n namespace */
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
        
        // The lookups rely on the inherited manager field, which super.service sets, so the order
        // of these calls matters.
        _usersManager = (UsersManager) manager.lookup(UsersManager.ROLE);
        _rightsManager = (RightsManager) manager.lookup(RightsManager.ROLE);
        _importManager = (ProgramsImportManager) manager.lookup(ProgramsImportManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
               
        boolean hideExisting = false;
        
        @SuppressWarnings("unchecked")
        Enumeration<String> params = request.getParameterNames();
        
        Map<String, String> searchParams = new HashMap<>();
        
        while (params.hasMoreElements())
        {
            String param = params.nextElement();
            
            if (param.contains(__ODF_CRITERIA_PREFIX))
            {
                // The criterion name is the rest of the parameter name after the first
                // odf-criteria-, wherever that text appears. For example, odf-criteria-step gives
                // step. When two names give the same criterion, the later one enumerated wins.
                String criteria = param.substring(param.indexOf(__ODF_CRITERIA_PREFIX) + __ODF_CRITERIA_PREFIX.length());
                
                if (criteria.equalsIgnoreCase("hide"))
                {
                    // Hiding is on only when the value is true, in any letter case. Any other
                    // value, or a missing one, shows existing sub programs as well.
                    hideExisting = Boolean.parseBoolean(request.getParameter(param));
                }
                else
                {
                    String value = request.getParameter(param);
                
                    searchParams.put(criteria, value);
                }
            }
        }
        
        // With no start the window opens at 0, and with no limit it is Integer.MAX_VALUE, so
        // everything is returned. A value that is not an integer makes parseInt throw
        // NumberFormatException.
        int begin = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
        int limit = request.getParameter("limit") != null ? Integer.parseInt(request.getParameter("limit")) : Integer.MAX_VALUE;
        
        // A null result is allowed and leads to an empty resultItems with total 0.
        List<? extends ResultItem> subprograms = _importManager.searchSubProgramsFromSteps(searchParams);

        int total = 0;

        contentHandler.startDocument();
        contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);
        XMLUtils.startElement(contentHandler, "resultItems");
        
        int index = 0;
        
        if (subprograms != null)
        {
            // total reflects the full search result before paging and hiding, so a client can page
            // through it even when fewer items are shown.
            total = subprograms.size();
            
            if (subprograms.size() > 0)
            {
                Iterator<? extends ResultItem> it = subprograms.iterator();
                
                // Skip 'begin' items
                for (long i = begin; i > 0 && it.hasNext(); i--)
                {
                    // A start past the result count leaves nothing to show.
                    // Sub programs that exist are skipped the same as new ones.
                    it.next();
                }
                
                // Sax until 'limit' items
                while (it.hasNext() && index < limit)
                {
                    ResultItem result = it.next();
                    
                    String xpathQuery = _importManager.getXPathQueryForSubProgram(result);
                    
                    // A sub program counts as existing when the XPath query built for it by the
                    // import manager finds at least one repository object.
                    boolean exist = _resolver.query(xpathQuery).hasNext();
                    
                    if (!hideExisting || !exist)
                    {
                        result.saxResult(contentHandler, exist);
                        
                        // Only written items advance index, so hidden ones do not use up the
                        // limit. With 6 results, start 1, limit 2 and hide on, reading begins at
                        // the second item and stops once two new sub programs have been written or
                        // the list runs out.
                        index++;
                    }
                }
            }
        }
        
        // total is emitted after the items, still inside resultItems.
        XMLUtils.createElement(contentHandler, "total", String.valueOf(total));
        
        XMLUtils.endElement(contentHandler, "resultItems");
        contentHandler.endPrefixMapping("i18n");
        contentHandler.endDocument();
    }
}
