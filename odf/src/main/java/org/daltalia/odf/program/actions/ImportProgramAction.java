/*
 * Imports a batch of programs described by parameter maps and returns counts and a JSON report.
 * For each map, act asks the ProgramsImportManager to create the program. Only when a program
 * object comes back does it run two further imports, one for its org units and one for its joint
 * org units. Each step writes its outcome back into the same parameter map, and the annotated list
 * is serialized as the report. No parent or lock is involved here.
 */
package org.daltalia.odf.program.actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.synchronization.ProgramsImportManager;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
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
 * Action which allows to import a program.
 */
public class ImportProgramAction extends ServiceableAction
{
    /**
     * One mapper shared by every call of act, used only to write the annotated program list as
     * JSON.
     */
    private static ObjectMapper _objectMapper = new ObjectMapper();
    
    /** The DaltaliaObject resolver. */
    protected DaltaliaObjectResolver _resolver;
    /** The program import manager */
    protected ProgramsImportManager _importManager;
    
    @Override
    public void service(ServiceManager sManager) throws ServiceException
    {
        // Must run first: it stores the ServiceManager in the inherited manager field that the
        // lookups use.
        super.service(sManager);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _importManager = (ProgramsImportManager) manager.lookup(ProgramsImportManager.ROLE);
    }
    
    @SuppressWarnings({"unchecked", "rawtypes" })
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, String> result = new HashMap<>();

        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");

        // The program list comes from the "program" key of the parent-context map. When it is null
        // the loop is skipped, all counts stay 0 and the report is the JSON text null.
        List<Map<String, String>> programs = (List<Map<String, String>>) jsParameters.get("program");

        int countProgramsImported = 0;
        int countProgramsFailed = 0;
        int countAlreadyImported = 0;
        
        Set<String> contentsId = new HashSet<>();
        
        if (programs != null)
        {
            for (Map<String, String> params : programs)
            {
                Program program = null;
                try
                {
                    program = _importManager.importProgram(params);
                    // A null result is not a failure here: it counts in countAlreadyImported, not
                    // in countProgramsFailed.
                    if (program != null)
                    {
                        params.put("imported", "true");
                        countProgramsImported ++;
                        contentsId.add(program.getId());
                    }
                    else
                    {
                        // program already exists, do not import it
                        params.put("alreadyImported", "true");
                        countAlreadyImported ++;
                    }
                }
                catch (Exception e)
                {
                    // On an exception program stays null, so the org unit steps below are skipped
                    // for this entry.
                    countProgramsFailed ++;
                    params.put("programImportFailed", "true");
                    params.put("stacktrace", _escape(ExceptionUtils.getFullStackTrace(e)));
                    getLogger().error("The import of program with the following parameters failed : " + parametersToString(params), e);
                }
                
                // Org unit imports run only for a program returned by importProgram in this pass,
                // so already imported and failed entries get neither step.
                if (program != null)
                {
                    // Each org unit step has its own try, so a failure in one does not stop the
                    // other. Neither step changes the program counters; their failures show only
                    // as flags and their own stack trace keys in the report.
                    try
                    {
                        boolean isImportOk = _importManager.importProgramOrgUnits(params, program);
                        if (isImportOk)
                        {
                            params.put("programsOrgUnitImported", "true");
                        }
                        else
                        {
                            // "false" records a step that returned false without throwing, which
                            // is kept distinct from the ...ImportFailed flag set on an exception.
                            params.put("programsOrgUnitImported", "false");
                        }
                    }
                    catch (Exception e)
                    {
                        params.put("programsOrgUnitImportFailed", "true");
                        params.put("orgUnitStacktrace", _escape(ExceptionUtils.getFullStackTrace(e)));
                        getLogger().error("The import of the OrgUnits for the program with the following parameters failed : " + parametersToString(params), e);
                    }
                    
                    try
                    {
                        boolean isImportOk = _importManager.importProgramAssociatedOrgUnits(params, program);
                        if (isImportOk)
                        {
                            params.put("programsJointOrgUnitImported", "true");
                        }
                        else
                        {
                            params.put("programsJointOrgUnitImported", "false");
                        }
                    }
                    catch (Exception e)
                    {
                        params.put("programsJointOrgUnitImportFailed", "true");
                        params.put("jointOrgUnitStacktrace", _escape(ExceptionUtils.getFullStackTrace(e)));
                        getLogger().error("The import of the joint OrgUnits for the program with the following parameters failed : " + parametersToString(params), e);
                    }
                }
                

            }
        }

        // Holds the ids of newly created programs only, joined with commas.
        result.put("contentsId", StringUtils.join(contentsId, ","));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        _objectMapper.writeValue(out, programs);
        result.put("report", out.toString("UTF-8"));
        result.put("countProgramsImported", String.valueOf(countProgramsImported));
        result.put("countProgramsFailed", String.valueOf(countProgramsFailed));
        result.put("countAlreadyImported", String.valueOf(countAlreadyImported));
        return result;
    }
    
    /**
     * Joins entries as "key : value" separated by ", " in the map's iteration order, giving for
     * example "code : A, title : B". A null or empty map gives an empty string.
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
     * Replaces & first so the ampersands of &lt; and &gt; are not escaped again, turning "a<b&c"
     * into "a&lt;b&amp;c".
     */
    private String _escape (String value)
    {
        return (value.replaceAll("&", "&amp;")).replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
}
