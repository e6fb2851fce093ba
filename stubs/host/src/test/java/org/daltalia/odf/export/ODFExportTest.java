package org.daltalia.odf.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daltalia.runtime.host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J24-J25: the ODF export on demand, its state, and the daily schedule.
 */
class ODFExportTest
{
    private static final String TYPE = "org.daltalia.plugins.odf.Content.";

    @TempDir
    static Path _home;
    private static Host _host;
    private static String _course;
    private static String _otherCourse;
    private static String _container;
    private static String _courseList;

    @BeforeAll
    static void start() throws Exception
    {
        _settings("");
        _host = new Host(_home.toFile());
        String program = _host.content("create", "program", TYPE + "program", "Licence Histoire");
        _host.content("create", "program", TYPE + "program", "Master Histoire");
        _course = _host.content("create", "course", TYPE + "course", "Histoire moderne");
        _otherCourse = _host.content("create", "course", TYPE + "course", "Histoire antique");
        _container = _host.content("create", "container", TYPE + "container", "H1", "parent=" + program, "action=12", "period/code=annee1");
        _courseList = _host.content("create", "courselist", TYPE + "courseList", "UE Histoire", "parent=" + _container, "courses=[\"" + _course + "\",\"" + _otherCourse + "\"]");
    }

    @AfterAll
    static void stop()
    {
        _host.getContainer().dispose();
    }

    private static void _settings(String settings) throws Exception
    {
        File file = _home.resolve("config.properties").toFile();
        long previous = file.lastModified();
        Files.writeString(file.toPath(), "runtime.user=admin\nruntime.users.admin=Administrator\n" + settings);
        file.setLastModified(Math.max(previous + 1000, System.currentTimeMillis()));
    }

    private static String _exported(String contentType, String id) throws Exception
    {
        return Files.readString(_home.resolve("odf-export").resolve(TYPE + contentType).resolve(id + ".xml"));
    }

    private static void _awaitExport() throws InterruptedException
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().endsWith("ODFExportEngine"))
            {
                thread.join();
            }
        }
    }

    @Test
    void exportRunsInTheBackgroundAndTellsItsState() throws Exception
    {
        assertEquals("{\n  \"result\" : { },\n  \"attributes\" : { }\n}", _host.run("odf-export"));
        _awaitExport();
        String state = _host.run("odf-export-state");
        assertTrue(state.contains("\"isRunning\" : \"false\"") && state.contains("\"hasError\" : \"false\"") && state.contains("\"state\" : \"done\""), state);
        assertTrue(state.contains("\"userName\" : \"admin\"") && state.contains("\"userFullName\" : \"Administrator\""), state);
        assertTrue(state.contains("\"contentType\" : \"" + TYPE + "program\",\n        \"count\" : 2,\n        \"folder\" : \"" + _home.resolve("odf-export").resolve(TYPE + "program") + "\""), state);
        assertEquals(2, _home.resolve("odf-export").resolve(TYPE + "program").toFile().list().length);
        String course = _exported("course", _course);
        assertTrue(course.contains("Histoire moderne"), course);
        // Multiple and composite metadata are exported; a content below another is in its own file only
        String courseList = _exported("courseList", _courseList);
        assertTrue(courseList.contains("sv:name=\"daltalia:courses\"") && courseList.contains(_course) && courseList.contains(_otherCourse), courseList);
        String container = _exported("container", _container);
        assertTrue(container.contains("<sv:node sv:name=\"daltalia:period\">") && container.contains("<sv:value>annee1</sv:value>"), container);
        assertFalse(container.contains("UE Histoire"), container);
    }

    @Test
    void secondStartWhileRunningIsRefused() throws Exception
    {
        Method setRunning = ODFExportEngine.class.getDeclaredMethod("setRunning", boolean.class);
        setRunning.setAccessible(true);
        setRunning.invoke(null, true);
        try
        {
            assertTrue(_host.run("odf-export").contains("\"error\" : \"already-running\""));
        }
        finally
        {
            setRunning.invoke(null, false);
        }
    }

    @Test
    void failedExportSetsTheErrorFlag() throws Exception
    {
        File notAFolder = _home.resolve("not-a-folder").toFile();
        Files.writeString(notAFolder.toPath(), "");
        _settings("odf.export.folder=" + notAFolder + "\n");
        try
        {
            _host.run("odf-export");
            _awaitExport();
            String state = _host.run("odf-export-state");
            assertTrue(state.contains("\"isRunning\" : \"false\"") && state.contains("\"hasError\" : \"true\"") && state.contains("\"state\" : \"failed\""), state);
        }
        finally
        {
            _settings("");
        }
    }

    private static long _timers()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> "ODFExportTimer".equals(thread.getName())).count();
    }

    @Test
    void schedulerExportsDailyOnlyWhenActivated() throws Exception
    {
        // Started with the export not activated: nothing is scheduled
        assertEquals(0, _timers());
        _host.getContainer().dispose();
        _settings("odf.automatic.export.activate=true\nodf.automatic.export.hour=03:30\n");
        _host = new Host(_home.toFile());
        try
        {
            assertEquals(1, _timers());
            // What the timer runs at 03:30
            ((ODFExportScheduler) _host.getContainer().lookup(ODFExportScheduler.ROLE)).run();
            Thread.sleep(100);
            _awaitExport();
            String state = _host.run("odf-export-state");
            assertTrue(state.contains("\"state\" : \"done\"") && state.contains("\"count\" : 2"), state);
        }
        finally
        {
            _host.getContainer().dispose();
            _settings("");
            _host = new Host(_home.toFile());
        }
    }
}
