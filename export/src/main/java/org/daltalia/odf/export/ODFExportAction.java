/*
 * Starts an ODF export on demand. Unless the engine's static flag shows an export already running,
 * it builds a new ODFExportEngine, initializes it with this action's service manager and Avalon
 * context, and runs it on its own thread so the request returns at once. The caller gets an error
 * entry when refused and an empty map when started; progress is read back through the state
 * action.
 */
package org.daltalia.odf.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Launch the ODF export
 */
public class ODFExportAction extends ServiceableAction implements Contextualizable
{
    
    private Context _context;

    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        // The result that is returned to the caller.
        Map<String, String> result = new HashMap<>();

        // Prevents from concurrent export processes:
        // the running status is held by the engine.
        if (ODFExportEngine.isRunning())
        {
            result.put("error", "already-running");
            return result;
        }
        
        ODFExportEngine exportEngine = new ODFExportEngine();
        try
        {
            // Initialization must come before start, because run throws if the engine is
            // uninitialized; it also records the requesting user and clears the shared error flag.
            exportEngine.initialize(this.manager, _context);
            Thread engineThread = new Thread(exportEngine, "ODFExportEngine");
            // As a daemon thread, a running export does not keep the JVM alive at shutdown.
            engineThread.setDaemon(true);
            engineThread.start();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to initialize the ODF export engine", e);
        }

        return EMPTY_MAP;
    }
}
