/*
 * Searches programs through ProgramsImportManager and emits one page of them as resultItems, each
 * flagged with whether a matching program already exists in the repository. Request parameters
 * whose name contains odf-criteria- become search criteria, except hide, which removes already
 * existing programs from the output. start and limit then select a window of the result list. A
 * trailing total element gives the size of the whole list, regardless of paging or hiding.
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
 * Returns the list of programs to import.
 */
public class RemoteProgramGenerator extends CurrentUserProviderServiceableGenerator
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
        
        // Lookups use the inherited manager field rather than the argument, so super.service has
        // to run first.
        _usersManager = (UsersManager) manager.lookup(UsersManager.ROLE);
        _rightsManager = (RightsManager) manager.lookup(RightsManager.ROLE);
        _importManager = (ProgramsImportManager) manager.lookup(ProgramsImportManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    @Override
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
                // Anything after the first odf-criteria- in the name is the criterion, and the
                // prefix may appear anywhere in the name. For example, odf-criteria-degree gives
                // degree. Names that give the same criterion overwrite each other in the map.
                String criteria = param.substring(param.indexOf(__ODF_CRITERIA_PREFIX) + __ODF_CRITERIA_PREFIX.length());
                
                if (criteria.equalsIgnoreCase("hide"))
                {
                    // parseBoolean returns true only for true, ignoring case. Any other value,
                    // including 1 or yes, keeps existing programs in the output.
                    hideExisting = Boolean.parseBoolean(request.getParameter(param));
                }
                else
                {
                    String value = request.getParameter(param);
                    
                    searchParams.put(criteria, value);
                }
            }
        }
        
        // Defaults are 0 for start and Integer.MAX_VALUE for limit, so a request without them gets
        // the whole list. A non-numeric value makes parseInt throw NumberFormatException.
        int begin = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
        int limit = request.getParameter("limit") != null ? Integer.parseInt(request.getParameter("limit")) : Integer.MAX_VALUE;
        
        // The search may return null, in which case only total 0 is emitted.
        List<? extends ResultItem> programs = _importManager.searchPrograms(searchParams);

        int total = 0;

        contentHandler.startDocument();
        contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);
        XMLUtils.startElement(contentHandler, "resultItems");
        
        int index = 0;
        
        if (programs != null)
        {
            // total is taken from the full list before skipping and hiding, so it can exceed what
            // this page shows.
            total = programs.size();
            
            if (programs.size() > 0)
            {
                Iterator<? extends ResultItem> it = programs.iterator();
                
                // Skip 'begin' items
                for (long i = begin; i > 0 && it.hasNext(); i--)
                {
                    // A start past the result count leaves nothing to show. Existing programs are
                    // counted among the skipped ones too.
                    it.next();
                }
                
                // Sax until 'limit' items
                while (it.hasNext() && index < limit)
                {
                    ResultItem result = it.next();
                    
                    String xpathQuery = _importManager.getXPathQueryForProgram(result);
                    
                    // A program counts as existing when the XPath query the import manager builds
                    // for it matches at least one repository object.
                    boolean isExist = _resolver.query(xpathQuery).hasNext();
                    
                    if (!hideExisting || !isExist)
                    {
                        result.saxResult(contentHandler, isExist);
                        
                        // index counts only emitted programs, so a hidden existing program does
                        // not use up the limit. With 8 results, start 2, limit 4 and hide on,
                        // reading starts at the third item and goes on until four new programs are
                        // emitted or the list ends.
                        index++;
                    }
                }
            }
        }
        
        XMLUtils.createElement(contentHandler, "total", String.valueOf(total));
        
        XMLUtils.endElement(contentHandler, "resultItems");
        contentHandler.endPrefixMapping("i18n");
        // The i18n prefix mapping is closed after resultItems and before endDocument, mirroring
        // the order in which both were opened.
        contentHandler.endDocument();
    }
}
