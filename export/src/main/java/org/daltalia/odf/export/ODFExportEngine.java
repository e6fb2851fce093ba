/*
 * Runs one ODF export on its own thread and publishes its progress through static fields shared by
 * every instance, so status readers need no reference to an engine. initialize must be called
 * first: it looks up the export manager and current-user provider, stores the requesting user's
 * login and resets the error flag. run then sets the running flag and start date, throws if the
 * engine was not initialized, and calls export. export enters a background Cocoon environment,
 * delegates to ODFExportManager.export and records any failure in the error flag. The running flag
 * is cleared in a finally block whatever happens.
 */
package org.daltalia.odf.export;

import java.util.Date;
import java.util.Map;

import org.daltalia.cms.engine.BackgroundEngineHelper;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.daltalia.runtime.util.LoggerFactory;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.background.BackgroundEnvironment;

/**
 * Engine running the ODF export in background
 *
 */
public class ODFExportEngine implements Runnable
{
    private static Logger _logger = LoggerFactory.getLoggerFor(ODFExportEngine.class);

    /*
     *  Those static attributes are used to follow the export state.
     *  
     *  Their states are set during the initialization @see #initialize(ServiceManager, org.apache.avalon.framework.context.Context) and during the export 
     *  @see #run()
     */
    private static boolean _running;
    /**
     * Set to false by every initialize and to true only when export catches an exception, so it
     * describes the most recent attempt.
     */
    private static boolean _hasError;
    /**
     * Login taken from the current-user provider at initialization; the state action resolves it
     * to a full name.
     */
    private static String _userName;
    private static Date _exportDate;
    
    /**
     * Set only at the end of initialize, so if a lookup throws it stays false and run will refuse
     * to export.
     */
    private boolean _initialized;
    private ServiceManager _manager;
    private Context _environmentContext;
    private ODFExportManager _exportManager;
    private CurrentUserProvider _currentUserProvider;
    
    /**
     * Initializes the engine with the use of Avalon components set and other fundamental engine components.
     * 
     * @param manager
     *            The compound service manager.
     * @param context
     *            The Avalon context
     * @throws ContextException
     *             if invalid context entry.
     * @throws ServiceException
     *             if there's an issue during initialization.
     */
    public void initialize(ServiceManager manager, org.apache.avalon.framework.context.Context context) throws ContextException, ServiceException
    {
        // Retrieve needed Avalon components
        _manager = manager;
        // Kept for export, which needs this environment context to build the background
        // environment.
        _environmentContext = (Context) context.get("environment-context");
        _exportManager = (ODFExportManager) manager.lookup(ODFExportManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
        // Get the current user name
        setUser(_currentUserProvider.getUser());
        // Set default error status
        setError(false);
        
        _initialized = true;
    }
    
    /**
     * Verify that the engine has been correctly initialized before the export is launched.
     * Typically, ensure all Avalon components needed have been set.
     * 
     */
    private void _checkInitialization()
    {
        if (!_initialized)
        {
            String message = "Export engine must be initialized before the export begins.";
            _logger.error(message);
            throw new IllegalStateException(message);
        }
    }
    
    @Override
    public void run()
    {
        // An engine started while another export runs only logs a warning and returns, leaving the
        // shared flags and date untouched. The check and the running flag are set at once, so two
        // engines started together cannot both export.
        boolean alreadyRunning;
        synchronized (ODFExportEngine.class)
        {
            alreadyRunning = ODFExportEngine.isRunning();
            setRunning(true);
        }
        if (alreadyRunning)
        {
            _logger.warn("Unable to start ODF export process: an export is already running.");
        }
        else
        {
            try
            {
                // Running flag and date are set before the initialization check; if the check
                // throws, the finally block still clears the running flag, while the new export
                // date stays.
                // Get the current date
                setExportDate(new Date());

                // Checks
                _checkInitialization();
                
                export();
            }
            finally
            {
                // Cleared even when the check or export throws, so a failed run never blocks later
                // exports.
                setRunning(false);
            }
        }
    }
    
    /**
     * Is the export engine running ?
     * @return true if the export engine is running.
     */
    public static boolean isRunning()
    {
        return _running;
    }
    
    /**
     * Is there an error ?
     * @return true if the export has encountered an error
     */
    public static boolean hasError()
    {
        return _hasError;
    }
    
    /**
     * Get the user name
     * @return the user name of who triggered the export
     */
    public static String getUser()
    {
        return _userName;
    }
    
    /**
     * Get the date of the export
     * @return the date of the export
     */
    public static Date getExportDate()
    {
        return _exportDate;
    }
    
    /**
     * Set the export status
     * @param hasError the status to set
     */
    private static synchronized void setError(boolean hasError)
    {
        _hasError = hasError;
    }
    
    /**
     * Set the date of the export
     * @param date the date to set
     */
    private static synchronized void setExportDate(Date date)
    {
        _exportDate = date;
    }
    
    /**
     * Set the user name who triggered the export
     * @param userName the login of the user
     */
    private static synchronized void setUser(String userName)
    {
        _userName = userName;
    }
    
    /**
     * Set the running status of the export engine
     * @param running true if the export is running
     */
    private static synchronized void setRunning(boolean running)
    {
        _running = running;
    }
    
    /**
     * Start the export process. Use beforehand stored properties to launch the export.
     * 
     */
    protected void export()
    {
        // Create and enter the engine environment to perform the export
        Map<String, Object> environmentInformation = BackgroundEngineHelper.createAndEnterEngineEnvironment(_manager, _environmentContext, _logger);
        BackgroundEnvironment environment = (BackgroundEnvironment) environmentInformation.get("environment");
        Request request = (Request) environment.getObjectModel().get("request");
        // The flag is set on the background request before the export runs under it.
        request.setAttribute("Runtime:InternalAllowedRequest", true);
        // Trigger the export
        try
        {
            long startTime = System.currentTimeMillis();
            // Any exception from the manager is caught below, so run never sees an export failure;
            // it shows only through hasError and the log.
            _exportManager.export();

            if (_logger.isInfoEnabled())
            {
                // Elapsed time is the difference of two wall-clock readings: started at 1000 ms
                // and done at 4500 ms logs 3500 ms.
                _logger.info("End ODF export process in " + (System.currentTimeMillis() - startTime) + " ms");
            }
        }
        catch (Exception ex)
        {
            setError(true);
            _logger.error("ODF export has failed", ex);
        }
        finally
        {
            // Leaving in finally releases the background environment entered above on success and
            // failure alike.
            BackgroundEngineHelper.leaveEngineEnvironment(environmentInformation);
        }
    }
}
