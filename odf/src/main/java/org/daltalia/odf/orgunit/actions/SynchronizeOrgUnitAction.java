/*
 * Re-synchronizes one OrgUnit, found by "contentId" in the request's "parent-context" map, against
 * a code typed by the user, and returns the content id with a JSON report. act first upper-cases
 * and checks the code, then resolves the unit, checks its lock, picks root or non-root
 * synchronization, and turns the SynchronizationReport into flat string flags. The lock is taken
 * here only when the unit was unlocked, and it is released in a finally block so a failing
 * synchronization still frees it.
 */
package org.daltalia.odf.orgunit.actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.RootOrgUnitProvider;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsSynchronizationManager;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This action is used to synchronize an OrgUnit with the given synchronization code.
 * 
 */
public class SynchronizeOrgUnitAction extends ServiceableAction
{
    /**
     * Shared by all requests and used only to serialize the report map to JSON.
     */
    private static ObjectMapper _objectMapper = new ObjectMapper();
    
    /** Daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The sync manager */
    protected OrgUnitsSynchronizationManager _syncManager;
    
    /** Current user provider */
    private CurrentUserProvider _currentUserProvider;

    private RootOrgUnitProvider _rootOrgUnitProvider;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) this.manager.lookup(DaltaliaObjectResolver.ROLE);
        _currentUserProvider = (CurrentUserProvider) this.manager.lookup(CurrentUserProvider.ROLE);
        
        _syncManager = (OrgUnitsSynchronizationManager) this.manager.lookup(OrgUnitsSynchronizationManager.ROLE);
        
        _rootOrgUnitProvider = (RootOrgUnitProvider) this.manager.lookup(RootOrgUnitProvider.ROLE);
    }
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters params) throws Exception
    {
        Map<String, String> result = new HashMap<>();
        // Collects string flags such as syncFailed, wrongSyncCode, alreadyLocked, orgunitCode,
        // syncOk, hasChanged and stacktrace, then goes out as one JSON string.
        Map<String, String> report = new HashMap<>();
    
        @SuppressWarnings("unchecked")
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        
        String contentId = (String) jsParameters.get("contentId");
        //Upper case the inputed text, e118 become E118
        String newCode = ((String) jsParameters.get("code")).toUpperCase();
        // Only one or more ASCII letters or digits pass after upper-casing, so "e118" (now "E118")
        // passes while "E-118", "E 118" or an empty code is rejected before the unit is even
        // resolved.
        if (!newCode.matches("^([A-Z0-9]+)$")) 
        {
            report.put("syncFailed", "true");
            report.put("wrongSyncCode", "true");
            this.getLogger().warn("the given synchronisation code " + newCode + " is not valid, it can not be synchronized.");
            result.put("contentId", contentId);
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            _objectMapper.writeValue(out, report);
            result.put("report", out.toString("UTF-8"));
            
            return result;
        }
            
        OrgUnit orgunit = this._resolver.resolveById(contentId);

        
        // Computed once and used both to pick the log message and to choose which synchronization
        // method runs.
        boolean isRootOrgUnit = _rootOrgUnitProvider.isRoot(orgunit);
        
        // lock the content before syncing
        boolean lockTaken = false;
        // Three cases: locked by another user fails at once; locked by the current user goes ahead
        // without taking or releasing a lock; unlocked is locked here and unlocked in the finally
        // block.
        if (orgunit.isLocked())
        { 
            if (!orgunit.getLockOwner().equals(_currentUserProvider.getUser()))
            {
                report.put("syncFailed", "true");
                report.put("alreadyLocked", "true");
                
                // The log names the unit by code when it has one, else by title, and the root unit
                // gets its own message.
                if (isRootOrgUnit)
                {
                    this.getLogger().warn("the root orgunit is locked, it can not be synchronized.");
                }
                else if (StringUtils.isNotEmpty(orgunit.getCode()))
                {
                    this.getLogger().warn("the orgunit with code : " + orgunit.getCode() + " is locked, it can not be synchronized.");
                }
                else
                {
                    this.getLogger().warn("the orgunit : " + orgunit.getTitle() + " is locked, it can not be synchronized.");
                }
                
                result.put("contentId", contentId);
                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                _objectMapper.writeValue(out, report);
                result.put("report", out.toString("UTF-8"));
                
                return result;
            }
        }
        else
        {
            // Setting lockTaken right after lock() makes the finally block release only a lock
            // this call acquired.
            synchronized (orgunit)
            {
                orgunit.lock();
                lockTaken = true;
            }
        }
        
        try
        {
            report.put("orgunitCode", newCode);
        
            SynchronizationReport syncReport = null;
            if (isRootOrgUnit)
            {
                // Root and non-root units go to different manager methods, both given the
                // validated upper-case code.
                syncReport = _syncManager.synchronizeRootOrgUnit(newCode, orgunit);
            }
            else
            {
                syncReport = _syncManager.synchronizeOrgUnit(newCode, orgunit);
            }
            // A report without errors yields syncOk and hasChanged; the orgunitCode flag set above
            // is kept in both outcomes.
            if (!syncReport.hasError())
            {
                report.put("syncOk", "true");
                report.put("hasChanged", Boolean.toString(syncReport.hasChanged()));
            }
            else
            {
                List<String> errors = syncReport.getErrorMessages();
                StringBuilder msgs = new StringBuilder();
                for (String msg : errors)
                {
                    // Each error becomes its own line, e.g. errors "a" and "b" give "ERROR :
                    // a\nERROR : b\n".
                    msgs.append("ERROR : ").append(msg + "\n");
                }
                report.put("syncFailed", "true");
                report.put("stacktrace", msgs.toString());
            }
        
            // contentId is echoed on every return path so the caller can match the report to the
            // unit.
            result.put("contentId", contentId);
        
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            _objectMapper.writeValue(out, report);
            result.put("report", out.toString("UTF-8"));
        }
        finally
        {
            // unlock the content
            if (lockTaken)
            {
                orgunit.unlock();
            }
        }
        
        return result;
    }

}
