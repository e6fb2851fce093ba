/*
 * Imports each course list described in the request's "parent-context" map under the content named
 * by "parentId", and returns counts plus a JSON report. act resolves the parent, stops when
 * another user holds its lock, then hands each list's parameter map to the import manager one at a
 * time. Each parameter map is annotated in place with its outcome, and the whole list is
 * serialized as the report, so the caller gets its own input back with flags added. Ids of newly
 * imported course lists are gathered and joined with commas.
 */
package org.daltalia.odf.courselist.actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.course.synchronization.CoursesImportManager;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.courselist.CourseListContainer;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This action is used to import course lists under a parent content.
 *
 */
public class ImportCourseListAction extends ServiceableAction
{
    /**
     * Shared by all requests and used in this class only to turn the report map or list into a
     * JSON string.
     */
    private static ObjectMapper _objectMapper = new ObjectMapper();
    
    /** Daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The import manager */
    protected CoursesImportManager _importManager;
    
    /** Current user provider */
    protected CurrentUserProvider _currentUserProvider;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        
        _importManager = (CoursesImportManager) smanager.lookup(CoursesImportManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
    }
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters params) throws Exception
    {
        // Holds contentsId, report, countImported and countFailed; alreadyExistingCount is added
        // only on the normal path, not when the parent's lock blocks the import.
        Map<String, String> result = new HashMap<>();
        
        @SuppressWarnings("unchecked")
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        
        String parentId = (String) jsParameters.get("parentId");
        
        int countImported = 0;
        int countFailed = 0;
        int alreadyExistingCount = 0;
        Set<String> contentsId = new HashSet<>();

    
        // Get the parameters corresponding to the selected list to import
        @SuppressWarnings("unchecked")
        List<Map<String, String>> lists = (List<Map<String, String>>) jsParameters.get("lists");
            
        if (StringUtils.isNotBlank(parentId))
        {
            SynchronizableContent parentContent = this._resolver.resolveById(parentId);
            
            if (parentContent.isLocked())
            {
                // A lock held by another user aborts the whole import: nothing is imported and
                // every requested list counts as failed, so 3 lists give countFailed "3".
                if (!parentContent.getLockOwner().equals(_currentUserProvider.getUser()))
                {
                    Map<String, String> report = new HashMap<>();
                    report.put("importFailed", "true");
                    report.put("alreadyLocked", "true");
                    this.getLogger().warn("the program with code : " + parentContent.getName() + " is locked, no import can be done.");
                    // contentsId is still empty at this point, so this stores an empty string.
                    result.put("contentsId", StringUtils.join(contentsId, ","));
                    
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    _objectMapper.writeValue(out, report);
                    // On this path the report is the small flag map, not the per-list annotations
                    // built on the normal path.
                    result.put("report", out.toString("UTF-8"));
                    
                    result.put("countImported", "0");
                    result.put("countFailed", String.valueOf(lists != null ? lists.size() : 0));
                    
                    return result;
                }
                
                // A lock held by the current user is released before importing and is not taken
                // again afterwards.
                parentContent.unlock();
            }
            
            if (lists != null)
            {
                for (Map<String, String> listParams : lists)
                {
                    CourseList courseList = null;
                    
                    try
                    {
                        // The cast is inside the try, so a parent that is not a
                        // CourseListContainer makes every list fail through the catch block
                        // instead of ending the action.
                        CourseListContainer container = (CourseListContainer) parentContent;
                        courseList = this._importManager.importCourseList(container, listParams);
                        
                        if (courseList != null)
                        {
                            // An entry whose parameters already carry an "alreadyExists" key is
                            // counted as existing, its value is set to "true", and its id is not
                            // added to contentsId.
                            if (listParams.containsKey("alreadyExists"))
                            {
                                alreadyExistingCount++;
                                listParams.put("alreadyExists", "true");
                            }
                            else 
                            {
                                listParams.put("imported", "true");
                                countImported++;
                                
                                // Only newly imported lists contribute ids, and the set drops
                                // duplicates before joining.
                                contentsId.add(courseList.getId());
                            }
                        }
                        else
                        {
                            countFailed++;
                            listParams.put("importFailed", "true");
                            // The argument is built before the put, so this message lists
                            // "importFailed" but not "stacktrace", while the log line below shows
                            // both.
                            listParams.put("stacktrace", "The import of the course list with the following parameters has failed: " + parametersToString(listParams));
                            this.getLogger().error("The import of course list with the following parameters failed : " + parametersToString(listParams));
                        }
                        
                    }
                    catch (Exception e)
                    {
                        countFailed++;
                        listParams.put("importFailed", "true");
                        // The full stack trace is stored with &, < and > turned into entities so
                        // the report entry can be shown as markup text.
                        listParams.put("stacktrace", _escape(ExceptionUtils.getFullStackTrace(e)));
                        this.getLogger().error("The import of course list with the following parameters failed : " + parametersToString(listParams), e);
                    }
                }
            }
        }
        else
        {
            // No parent to import the course list into
            countFailed++;
            // Without a parent, exactly one failure is counted whatever the number of lists, and
            // the report is the lists as received, with no per-entry flags.
            String msg = "Unable to find a parent to import this course list";
            Map<String, String> listParams = new HashMap<>();
            listParams.put("importFailed", "true");
            listParams.put("stacktrace", msg);
            this.getLogger().error(msg);
        }
                
        result.put("contentsId", StringUtils.join(contentsId, ","));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The mutated list maps are the report; if lists is null, Jackson writes the JSON literal
        // null.
        _objectMapper.writeValue(out, lists);
        result.put("report", out.toString("UTF-8"));
        result.put("countImported", String.valueOf(countImported));
        result.put("countFailed", String.valueOf(countFailed));
        result.put("alreadyExistingCount", Integer.toString(alreadyExistingCount));
        
        return result;
    }

    /**
     * Joins entries as "key : value" separated by ", " in the map's iteration order, e.g. {a=1,
     * b=2} gives "a : 1, b : 2"; a null or empty map gives "".
     */
    private String parametersToString(Map<String, String> map)
    {
        StringBuilder sb = new StringBuilder();
        if (map != null && !map.isEmpty())
        {
            Set<String> keySet = map.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) 
            {
                String key = iterator.next();
                sb.append(key).append(" : ").append(map.get(key));
                if (iterator.hasNext()) 
                {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }
    
    private String _escape(String value)
    {
        // & is replaced first so the & in the entities added next is not escaped again; "a<b"
        // becomes "a&lt;b".
        return value
                .replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
    }
}
