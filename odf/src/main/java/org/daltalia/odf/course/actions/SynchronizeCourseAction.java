/*
 * Handles a request to synchronize one course: it reads a content id and a sync code from the
 * parent-context map, checks the code's format, makes sure the current user can hold the course
 * lock, asks the synchronization manager for a report and returns it as JSON. Every exit puts the
 * same two entries in the returned map: contentId, and report, a JSON object of string flags such
 * as syncFailed or syncOk. The lock is taken here when the course is unlocked and released after
 * the report is built. A course locked by another user is reported and left untouched.
 */
package org.daltalia.odf.course.actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.course.Course;
import org.daltalia.odf.course.synchronization.CoursesSynchronizationManager;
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
 * Course synchronization action
 */
public class SynchronizeCourseAction extends ServiceableAction
{
    /** JSON mapper */
    private static ObjectMapper _objectMapper = new ObjectMapper();

    /** The content resolver */
    protected DaltaliaObjectResolver _resolver;

    /** The courses synchronization manager */
    protected CoursesSynchronizationManager _syncManager;
    
    /**
     * Supplies the user compared against the course's lock owner, so a course locked by someone
     * else is refused.
     */
    private CurrentUserProvider _currentUserProvider;

    /**
     * Looks up the repository resolver, the current user provider and the course synchronization
     * manager; act relies on all three being set.
     */
    @Override
    public void service(ServiceManager sManager) throws ServiceException
    {
        super.service(sManager);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
        _syncManager = (CoursesSynchronizationManager) manager.lookup(CoursesSynchronizationManager.ROLE);
    }

    /**
     * Synchronizes the course with the given code and returns a JSON report
     */
    @Override
    public Map act (Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, String> result = new HashMap<String, String>();
        
        Map<String, String> report = new HashMap<>();
        
        // The flow parameters arrive as a map under the parent-context key, and contentId and code
        // are read from it as strings.
        Map<String, Object> jsParameters = (Map) objectModel.get("parent-context");
        
        String contentId = (String) jsParameters.get("contentId");
        
        // Upper-casing happens before the format check, so lower-case input is accepted: "ab12"
        // becomes "AB12" and matches, while "AB-12", "AB12,CD" or an empty code fails.
        String newCode = ((String) jsParameters.get("code")).toUpperCase();
        
        // check the sync code format (non empty, only upper case letters and digits)
        if( !newCode.matches("^([A-Z0-9]+)$") ) 
        {
            // report
            report.put("syncFailed", "true");
            report.put("wrongSyncCode", "true");
            // logs
            getLogger().warn("the given synchronisation code " + newCode + " is not valid, it can not be synchronized.");
            // prepare result
            result.put("contentId", contentId);
            // The report map is written as JSON into a byte buffer and decoded as UTF-8, the
            // mapper's default output encoding, giving for instance an object holding syncFailed
            // and wrongSyncCode, both "true".
            ByteArrayOutputStream out = new ByteArrayOutputStream(); 
            _objectMapper.writeValue(out, report);
            result.put("report", out.toString("UTF-8"));

            return result;
        }
        
        Course course = _resolver.resolveById(contentId);
        
        // lock if not
        boolean lockTaken = false;
        if (course.isLocked()) 
        {
            // A lock held by the current user is accepted and the sync goes on; only a lock owned
            // by another user ends the request here.
            if (!course.getLockOwner().equals(_currentUserProvider.getUser()))
            {
                // report
                report.put("syncFailed", "true");
                report.put("alreadyLocked", "true");
                // logs
                getLogger().warn("the course with code : " + course.getElpCode() + " is locked, it can not be synchronized.");
                // prepare result
                result.put("contentId", contentId);
                ByteArrayOutputStream out = new ByteArrayOutputStream(); 
                _objectMapper.writeValue(out, report);
                result.put("report", out.toString("UTF-8"));
                
                // do not lock & do not unlock, the course is locked by another user
                return result;
            }
        }
        else
        {
            // Only a course that was unlocked is locked here; the unlock at the end then releases
            // it.
            synchronized (course)
            {
                course.lock();
                lockTaken = true;
            }
        }

        try
        {
            // compute the sync report
            report.put("courseCode", newCode);
        
            // The checked upper-case code is what the manager synchronizes against; courseCode was put
            // in the report just above, so both the success and the error JSON carry it.
            SynchronizationReport syncReport = _syncManager.synchronizeCourse(newCode, course);
        
            if (!syncReport.hasError())
            {
                // success!
                report.put("syncOk", "true");
                // hasChanged is stored as the string "true" or "false", like every other report value.
                report.put("hasChanged", Boolean.toString(syncReport.hasChanged()));

                // compile the message report
                StringBuilder msgs = new StringBuilder();
                // hasMsg stays false when both lists are empty, so reportMsgs is then left out of the
                // JSON rather than sent as an empty string.
                boolean hasMsg = false;
            
                if (syncReport.hasInfo())
                {
                    List<String> infos = syncReport.getInfoMessages();
                    for (String msg : infos)
                    {
                        // Info lines come before warnings, each prefixed and ending in a newline: one
                        // info "a" and one warning "b" give "INFO : a\nWARN : b\n".
                        msgs.append("INFO : ");
                        msgs.append(msg + "\n");
                        hasMsg = true;
                    }
                }
                if (syncReport.hasWarning())
                {
                    List<String> warns = syncReport.getWarnMessages();
                    for (String msg : warns)
                    {
                        msgs.append("WARN : ");
                        msgs.append(msg + "\n");
                        hasMsg = true;
                    }
                }
                if (hasMsg)
                {
                    report.put("reportMsgs", msgs.toString());
                }

            }
            else
            {
                // error!
                List<String> errors = syncReport.getErrorMessages();
            
                StringBuilder msgs = new StringBuilder();
            
                for (String msg : errors)
                {
                    msgs.append("ERROR : ");
                    msgs.append(msg + "\n");
                }
                report.put("syncFailed", "true");
                // Error messages, joined the same way with an ERROR prefix, are sent under the
                // stacktrace key; syncOk and hasChanged are absent on this path.
                report.put("stacktrace", msgs.toString());
            }
        
            // prepare result
            result.put("contentId", contentId);
            ByteArrayOutputStream out = new ByteArrayOutputStream(); 
            _objectMapper.writeValue(out, report);
            result.put("report", out.toString("UTF-8"));
        }
        finally
        {
            // unlock
            if (lockTaken)
            {
                // Only the lock this request took is released; a lock the current user held
                // before the request stays.
                course.unlock();
            }
        }

        return result;
    }
}
