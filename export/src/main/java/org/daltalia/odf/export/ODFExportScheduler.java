/*
 * Schedules a daily automatic ODF export when the configuration enables it. initialize reads the
 * configured time as hour:minute, finds the next time that clock time occurs, and registers this
 * object as a TimerTask on a daemon Timer with a one-day period. Each firing creates and
 * initializes a new ODFExportEngine and starts it on a separate thread, so the timer thread is not
 * held by the export; a firing while another export is still going is skipped. dispose
 * cancels both this task and the timer.
 */
package org.daltalia.odf.export;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.util.LoggerFactory;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.lang.StringUtils;

/**
 * Schedule the automatic ODF exports
 */
public class ODFExportScheduler extends TimerTask implements Contextualizable, Initializable, ThreadSafe, Component, Serviceable, Disposable
{
    /** The component role. */
    public static final String ROLE = ODFExportScheduler.class.getName();
    
    private ServiceManager _manager;
    private Context _context;

    private Logger _logger = LoggerFactory.getLoggerFor(ODFExportEngine.class);

    private Timer _timer;

    @Override
    public void service(ServiceManager m) throws ServiceException
    {
        _manager = m;
    }

    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }

    @Override
    public void run()
    {
        // An export still running keeps its user and error flag: this firing is skipped
        if (ODFExportEngine.isRunning())
        {
            _logger.warn("Unable to start the automatic ODF export: an export is already running.");
            return;
        }
        
        ODFExportEngine odfExportEngine = new ODFExportEngine();
        try
        {
            odfExportEngine.initialize(_manager, _context);
        }
        catch (Exception e)
        {
            // Thrown out of the timer task, it would stop the timer and every later daily export
            _logger.error("Unable to initialize the ODF export engine", e);
            return;
        }

        if (_logger.isInfoEnabled())
        {
            _logger.info("Beginning of automatic ODF export...");
        }
        Thread scheduledThread = new Thread(odfExportEngine, "AutoODFExportEngine");
        // The timer thread returns at once; the running flag and error state are then handled by
        // the engine on this new thread.
        scheduledThread.start();
    }

    @Override
    public void initialize() throws Exception
    {
        boolean enabled = Config.getInstance().getValueAsBoolean("odf.automatic.export.activate");
        if (enabled)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Initializing the ODF export scheduler...");
            }

            String hourStr = Config.getInstance().getValueAsString("odf.automatic.export.hour");
            // defaults
            int hour = 0; // set to midnight
            int minute = 0;
            // Only a value with a colon after at least one character is parsed, anything else
            // keeps midnight. For "14:30", hour is 14 and minute 30; a non-numeric part makes
            // parseInt throw out of initialize.
            if (StringUtils.isNotEmpty(hourStr) && hourStr.indexOf(':') > 0)
            {
                String[] hourArray = StringUtils.split(hourStr, ':');
                hour = Integer.parseInt(hourArray[0]);
                minute = Integer.parseInt(hourArray[1]);
            }

            // Define the hour of export (midnight by default, can be set in configuration)
            GregorianCalendar calendar = new GregorianCalendar();
            // The calendar starts at the current date and time; AM_PM and the 12-hour HOUR field
            // together set the clock hour. For hour 14, AM_PM becomes PM and HOUR 2, giving 14:00
            // today.
            calendar.set(Calendar.AM_PM, hour < 12 ? Calendar.AM : Calendar.PM);
            calendar.set(Calendar.HOUR, hour % 12);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Define the period of export
            long period = 24L * 60 * 60 * 1000; // 1 day
            Date firstTime = calendar.getTime();
            Date now = new Date();
            // If today's time has already passed, the first run moves to the same time tomorrow:
            // configured 02:00 with now at 09:15 gives 02:00 the next day.
            if (firstTime.compareTo(now) < 0)
            {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                firstTime = calendar.getTime();
            }

            if (_logger.isInfoEnabled())
            {
                _logger.info("ODF export scheduler will run each day, starting " + firstTime.toString());
            }

            // A daemon timer does not keep the JVM alive; schedule with a period uses fixed-delay
            // execution, so each run is set 24 hours after the previous one actually started.
            this._timer = new Timer("ODFExportTimer", true);
            this._timer.schedule(this, firstTime, period);
        }
    }

    @Override
    public void dispose()
    {
        this._logger = null;
        this._manager = null;

        // Stop the timer
        this.cancel();
        // The timer exists only if the automatic export was enabled at initialize, so it may be
        // null here.
        if (this._timer != null)
        {
            this._timer.cancel();
        }
        this._timer = null;
    }
}
