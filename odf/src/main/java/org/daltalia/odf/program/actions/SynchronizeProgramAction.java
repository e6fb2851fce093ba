/*
 * Synchronizes one program, identified by contentId, against a code supplied by the caller, and
 * returns the content id with a JSON report. act validates the code and refuses when another user
 * holds the program's lock. When the program is unlocked it takes the lock itself, then calls the
 * ProgramsSynchronizationManager and turns its SynchronizationReport into flags and message text.
 * The finally block releases only a lock taken by this call.
 */
package org.daltalia.odf.program.actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.synchronization.ProgramsSynchronizationManager;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Action which allows to synchronize a program thanks to the given code.
 */
public class SynchronizeProgramAction extends ServiceableAction
{
    /**
     * One mapper shared by every call of act, used only to write the report map as JSON.
     */
    private static ObjectMapper _objectMapper = new ObjectMapper();
    
    /** The DaltaliaObject resolver. */
    protected DaltaliaObjectResolver _resolver;
    /** The program synchronization manager */
    protected ProgramsSynchronizationManager _syncManager;
    
    /**
     * Supplies the user who is compared against the program's lock owner.
     */
    private CurrentUserProvider _currentUserProvider;
    
    @Override
    public void service(ServiceManager sManager) throws ServiceException
    {
        // Must run first: it stores the ServiceManager in the inherited manager field that the
        // lookups use.
        super.service(sManager);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
        _syncManager = (ProgramsSynchronizationManager) manager.lookup(ProgramsSynchronizationManager.ROLE);
    }
    
    @SuppressWarnings({"unchecked", "rawtypes" })
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, String> result = new HashMap<>();
        
        Map<String, String> report = new HashMap<>();
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");

        String contentId = (String) jsParameters.get("contentId");
        // The code is upper-cased before validation and synchronization, so "ab-12" is checked and
        // used as "AB-12".
        String newCode = ((String) jsParameters.get("code")).toUpperCase();
        
        // Accepts exactly two alphanumeric groups joined by one hyphen. "AB-12" passes, while
        // "AB12", "AB-12-C" and "AB_12" are rejected before the program is even resolved.
        if (!newCode.matches("^([a-zA-Z0-9]+)-([a-zA-Z0-9]+)$"))
        {
            report.put("syncFailed", "true");
            report.put("wrongSyncCode", "true");
            getLogger().warn("the given synchronisation code " + newCode + " is not valid, it can not be synchronized.");
            
            result.put("contentId", contentId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            _objectMapper.writeValue(out, report);
            result.put("report", out.toString("UTF-8"));
            
            return result;
        }
        
        Program program = _resolver.resolveById(contentId);

        // Records whether this call took the lock, so a lock the current user already held is left
        // in place afterwards.
        boolean lockTaken = false;
        if (program.isLocked())
        {
            if (!program.getLockOwner().equals(_currentUserProvider.getUser()))
            {
                report.put("syncFailed", "true");
                report.put("alreadyLocked", "true");
                getLogger().warn("the program with code : " + program.getCode() + " is locked, it can not be synchronized.");
                
                result.put("contentId", contentId);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                _objectMapper.writeValue(out, report);
                result.put("report", out.toString("UTF-8"));

                return result;
            }
        }
        else
        {
            synchronized(program)
            {
                program.lock();
                lockTaken = true;
            }
        }

        // The finally block releases the lock taken above even when synchronizeProgram throws, and
        // the exception itself still propagates.
        try
        {
            // Set before synchronizing so that the code appears in both success and failure
            // reports.
            report.put("programCode", newCode);

            SynchronizationReport syncReport = _syncManager.synchronizeProgram(newCode, program);
            if (!syncReport.hasError())
            {
                report.put("syncOk", "true");
                report.put("hasChanged", Boolean.toString(syncReport.hasChanged()));
                // Warnings are joined one per line with a prefix, so warnings "a" and "b" give
                // "WARN : a\nWARN : b\n". With no warning, no reportMsgs entry is written.
                StringBuilder msgs = new StringBuilder();
                if (syncReport.hasWarning())
                {
                    List<String> warns = syncReport.getWarnMessages();
                    for (String msg : warns)
                    {
                        msgs.append("WARN : ");
                        msgs.append(msg + "\n");
                    }
                    report.put("reportMsgs", msgs.toString());
                }
            }
            else
            {
                // Error messages go into the stacktrace entry as "ERROR : message" lines, and
                // warnings are not reported in this case.
                List<String> errors = syncReport.getErrorMessages();
                StringBuilder msgs = new StringBuilder();
                for (String msg : errors)
                {
                    msgs.append("ERROR : ");
                    msgs.append(msg + "\n");
                }
                report.put("syncFailed", "true");
                report.put("stacktrace", msgs.toString());
            }
        
            result.put("contentId", contentId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            _objectMapper.writeValue(out, report);
            result.put("report", out.toString("UTF-8"));
        }
        finally
        {
            if (lockTaken)
            {
                program.unlock();
            }
        }
        
        return result;
    }
}
