/*
 * Imports a batch of containers under a parent chosen by id and returns counts plus a JSON report
 * to the caller. act reads its inputs from the "parent-context" map in the object model. It walks
 * from the parent up to the enclosing Program and refuses the whole batch if another user holds
 * that program's lock. Each container's parameter map goes to the ProgramsImportManager and is
 * then annotated in place with result flags, so the same list becomes the report that is
 * serialized to JSON at the end. The service lookups must have run before act is called.
 */
package org.daltalia.odf.program.actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.synchronization.ProgramsImportManager;
import org.daltalia.plugins.repository.DaltaliaObject;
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
 * Action which allows to import a container.
 */
public class ImportContainerAction extends ServiceableAction
{
    /**
     * One mapper shared by every call of act, used only to write report maps and lists as JSON.
     */
    private static ObjectMapper _objectMapper = new ObjectMapper();
    
    /** The DaltaliaObject resolver. */
    protected DaltaliaObjectResolver _resolver;
    /** The container import manager */
    protected ProgramsImportManager _importManager;
    
    /**
     * Its user is compared against the program's lock owner to decide whether the import may go
     * ahead.
     */
    private CurrentUserProvider _currentUserProvider;
    
    @Override
    public void service(ServiceManager sManager) throws ServiceException
    {
        // Must run first: it stores the ServiceManager in the inherited manager field that the
        // lookups below use.
        super.service(sManager);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
        _importManager = (ProgramsImportManager) manager.lookup(ProgramsImportManager.ROLE);
    }
    
    @SuppressWarnings({"unchecked", "rawtypes" })
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, String> result = new HashMap<>();
        
        // The parent-context map carries parentId and "container", the list of parameter maps for
        // the containers to import.
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        String parentId = (String) jsParameters.get("parentId");

        int countImported = 0;
        int countFailed = 0;
        int alreadyExistingCount = 0;
        Set<String> contentsId = new HashSet<>();
        
        List<Map<String, String>> containers = (List<Map<String, String>>) jsParameters.get("container");
        // Climbs from the resolved object through getParent until a Program is reached, so
        // parentProgram is the program that encloses the given parent. With an empty parentId the
        // loop is skipped and parent stays null.
        DaltaliaObject parent = StringUtils.isNotEmpty(parentId) ? _resolver.resolveById(parentId) : null;
        while (StringUtils.isNotEmpty(parentId) && !(parent instanceof Program))
        {
            parent = parent.getParent();
        }
        
        Program parentProgram = (Program) parent;
        // A lock held by the current user is released before importing, while a lock held by
        // anyone else aborts the batch.
        if (parentProgram != null && parentProgram.isLocked())
        {
            if (!parentProgram.getLockOwner().equals(_currentUserProvider.getUser()))
            {
                Map<String, String> report = new HashMap<>();
                report.put("importFailed", "true");
                report.put("alreadyLocked", "true");
                getLogger().warn("the program with code : " + parentProgram.getCode() + " is locked, no import can be done.");
                
                // Early result: contentsId is still empty and the report is a single map rather
                // than the container list. Every requested container counts as failed, so three
                // containers give countFailed "3", and no alreadyExistingCount entry is written.
                result.put("contentsId", StringUtils.join(contentsId, ","));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                _objectMapper.writeValue(out, report);
                result.put("report", out.toString("UTF-8"));
                result.put("countImported", "0");
                result.put("countFailed", String.valueOf(containers != null ? containers.size() : 0));

                return result;
            }
            
            parentProgram.unlock();
        }

        // Without a parentId nothing is imported, and a single synthetic failure entry replaces
        // the container list in the report.
        if (StringUtils.isNotEmpty(parentId))
        {
            if (containers != null)
            {
                for (Map<String, String> params : containers)
                {
                    Container container = null;
                    try
                    {
                        container = _importManager.importContainer(params);
                        if (container != null)
                        {
                            // A container whose parameter map carries an alreadyExists key at this
                            // point counts only in alreadyExistingCount. The continue skips the
                            // imported flag and leaves its id out of contentsId.
                            if (params.containsKey("alreadyExists"))
                            {
                                alreadyExistingCount ++;
                                params.put("alreadyExists", "true");
                                continue;
                            }
                            
                            params.put("imported", "true");
                            countImported ++;
                            // Ids collected here become the comma-joined contentsId entry, and the
                            // set drops duplicate ids.
                            contentsId.add(container.getId());
                        }
                        else
                        {
                            countFailed ++;
                            params.put("importFailed", "true");
                            params.put("stacktrace", "The import of the container with the following parameters has failed" + parametersToString(params));
                            getLogger().error("The import of container with the following parameters failed : " + parametersToString(params));
                        }
                    }
                    catch (Exception e)
                    {
                        // A thrown exception fails only this container and the loop goes on with
                        // the next one. The stack trace is escaped before it goes into the report.
                        countFailed ++;
                        params.put("importFailed", "true");
                        params.put("stacktrace", _escape(ExceptionUtils.getFullStackTrace(e)));
                        getLogger().error("The import of container with the following parameters failed : " + parametersToString(params), e);
                    }
                }
            }
        }
        else
        {
            countFailed ++;

            String msg = "Unable to find a parent to import this container";                    
            Map<String, String> params = new HashMap<>();
            params.put("importFailed", "true");
            params.put("stacktrace", msg);
            // The report then holds exactly one entry, and countFailed is 1.
            containers = List.of(params);
            getLogger().error(msg);
        }
        
        result.put("contentsId", StringUtils.join(contentsId, ","));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializes the annotated parameter maps, so each entry shows its original parameters
        // plus its imported, alreadyExists, importFailed or stacktrace flags.
        _objectMapper.writeValue(out, containers);
        result.put("report", out.toString("UTF-8"));
        result.put("countImported", String.valueOf(countImported));
        result.put("countFailed", String.valueOf(countFailed));

        result.put("alreadyExistingCount", Integer.toString(alreadyExistingCount));
        return result;
    }

    /**
     * Joins entries as "key : value" separated by ", " in the map's iteration order, so code=A and
     * title=B give "code : A, title : B". A null or empty map gives an empty string.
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
    
    /**
     * Replaces & first so that the ampersands introduced by &lt; and &gt; are not escaped again,
     * turning "a<b&c" into "a&lt;b&amp;c". None of the three characters is special in a regular
     * expression, so replaceAll matches them literally.
     */
    private String _escape (String value)
    {
        return (value.replaceAll("&", "&amp;")).replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
}
