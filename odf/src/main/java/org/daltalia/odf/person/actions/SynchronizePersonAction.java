/*
 * Cocoon action that sets a person's ldap uid to a given login and resynchronizes that person,
 * answering with a map that holds contentId and a JSON report. The login is uppercased and
 * validated, the person is resolved, and a lock is taken unless the current user already holds it.
 * PersonsImportManager.synchronizePerson then runs, and its outcome becomes flags in the report
 * map. A lock taken here is released in the finally block whatever the outcome; each early return
 * sends syncFailed with a reason flag.
 */
package org.daltalia.odf.person.actions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.person.Person;
import org.daltalia.odf.person.synchronization.PersonsImportManager;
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
 * Action to synchronize a person
 *
 */
public class SynchronizePersonAction extends ServiceableAction
{
    /**
     * Shared by all instances and used only to serialize the flat report map into a JSON object
     * string.
     */
    private static ObjectMapper _objectMapper = new ObjectMapper();
    
    /** The daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The person import manager */
    protected PersonsImportManager _syncManager;
    
    private CurrentUserProvider _currentUserProvider;
    
    @Override
    public void service(ServiceManager sManager) throws ServiceException
    {
        super.service(sManager);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _currentUserProvider = (CurrentUserProvider)manager.lookup(CurrentUserProvider.ROLE);
        _syncManager = (PersonsImportManager) manager.lookup(PersonsImportManager.ROLE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, String> result = new HashMap<>();
        Map<String, String> report = new HashMap<>();
        
        // Inputs come from the parent-context map of the object model, not from request
        // parameters; contentId and login are expected there as strings.
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        
        // Get parameters
        String contentId = (String) jsParameters.get("contentId");
        String newLogin = ((String) jsParameters.get("login")).toUpperCase();
        
        // Checked after uppercasing: one or more letters, digits, underscores or hyphens. So
        // "jdoe-1" becomes "JDOE-1" and passes, while "j.doe" or an empty login is rejected before
        // the repository is touched.
        if (!newLogin.matches("^([a-zA-Z0-9_-]+)$"))
        {
            report.put("syncFailed", "true");
            report.put("wrongSyncCode", "true");
            getLogger().warn("the given synchronisation login " + newLogin + " is not valid, it can not be synchronized.");
            result.put("contentId", contentId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            _objectMapper.writeValue(out, report);
            result.put("report", out.toString("UTF-8"));
            
            return result;
        }

        Person person = _resolver.resolveById(contentId);
        String syncCode = person.getLdapUid();
        
        boolean lockTaken = false;
        if (person.isLocked())
        {
            // Locked by someone else: refuse. Locked by the current user: continue without
            // locking, and lockTaken stays false so that user's lock is not released at the end.
            if (!person.getLockOwner().equals(_currentUserProvider.getUser()))
            {
                report.put("syncFailed", "true");
                report.put("alreadyLocked", "true");
                getLogger().warn("the person with login : " + person.getLdapUid() + " is locked, it can not be synchronized.");
                result.put("contentId", contentId);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                
                _objectMapper.writeValue(out, report);
                result.put("report", out.toString("UTF-8"));
                
                return result;
            }
        }
        else
        {
            synchronized(person)
            {
                // lockTaken records that this call owns the lock, which the finally block must
                // release.
                person.lock();
                lockTaken = true;
            }
        }
        
        try
        {
            // The stored uid is replaced when it is empty or when it differs ignoring case. Stored
            // "jdoe" with new "JDOE" stays "jdoe", while stored "JSMITH" becomes "JDOE".
            if(StringUtils.isEmpty(syncCode))
            {
                person.setLdapUid(newLogin);
            }
            else if (!newLogin.equalsIgnoreCase(syncCode))
            {
                person.setLdapUid(newLogin);
            }

            report.put("contactName", person.getGivenName() + " " + person.getLastName());
            // In LdapPersonImportManager this looks up the directory entry by getLdapUid, so the
            // uid must be set before this call.
            SynchronizationReport syncReport = _syncManager.synchronizePerson(person);
            if (!syncReport.hasError())
            {
                report.put("syncOk", "true");
                report.put("hasChanged", Boolean.toString(syncReport.hasChanged()));
            }
            else
            {
                // Each message becomes its own line: messages "a" and "b" give "ERROR : a\nERROR :
                // b\n".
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
                person.unlock();
            }
        }
        return result;
    }
}
