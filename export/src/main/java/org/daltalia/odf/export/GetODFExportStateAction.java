/*
 * Reports the state of the latest ODF export as a map for a JSON reader. It reads the static
 * running flag, error flag, start date and triggering login held by ODFExportEngine, and resolves
 * that login to a full name through the users manager. It also adds the state and content-type
 * information from the export manager. The map travels in a request attribute, not in the action's
 * return value, so the JSON reader must run after this action in the same request.
 */
package org.daltalia.odf.export;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.runtime.cocoon.JSonReader;
import org.daltalia.runtime.user.User;
import org.daltalia.runtime.user.UsersManager;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Get the last ODF export state
 */
public class GetODFExportStateAction extends ServiceableAction
{
    private ODFExportManager _exportManager;
    private UsersManager _usersManager;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        _exportManager = (ODFExportManager) smanager.lookup(ODFExportManager.ROLE);
        _usersManager = (UsersManager) smanager.lookup(UsersManager.ROLE);
    }

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> result = new HashMap<>();

        result.put("isRunning", String.valueOf(ODFExportEngine.isRunning()));

        result.put("hasError", String.valueOf(ODFExportEngine.hasError()));
        result.put("exportDate", ODFExportEngine.getExportDate());

        String login = ODFExportEngine.getUser();
        result.put("userName", login);
        // When the users manager returns no user for the login, the raw login is sent as the full
        // name.
        User user = _usersManager.getUser(login);
        result.put("userFullName", user != null ? user.getFullName() : login);

        result.put("state", _exportManager.getState());

        // When the export manager has no content-type info, an empty string is sent instead of the
        // collection of its values.
        result.put("contentTypes", _exportManager.getContentTypeInfo() != null ? _exportManager.getContentTypeInfo().values() : "");

        Request request = ObjectModelHelper.getRequest(objectModel);
        request.setAttribute(JSonReader.MAP_TO_READ, result);
        // The empty map only tells the sitemap the action succeeded; the data goes out through the
        // request attribute set above.
        return EMPTY_MAP;
    }
}
