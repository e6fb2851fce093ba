/*
 * Builds one tree through the host's content commands before any test runs: three programs (one of
 * them in English), then a sub-program, a container and a course list, each the child of the one
 * before. The ODF commands are then run against that tree. The host and the ids live in static
 * fields that every test shares. One test disposes the host and opens a new one on the same home
 * folder, so any test that runs after it uses the reopened host.
 */
package org.daltalia.odf.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.daltalia.runtime.host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J2-J5 on a program tree made through the workflow: programs list, program code, course list,
 * archive search.
 */
class ProgramTreeTest
{
    private static final String TYPE = "org.daltalia.plugins.odf.Content.";

    @TempDir
    static Path _home;
    private static Host _host;
    private static String _program;
    private static String _subProgram;
    private static String _container;
    private static String _courseList;

    @BeforeAll
    static void createTree() throws Exception
    {
        _host = new Host(_home.toFile());
        _program = _host.content("create", "program", TYPE + "program", "Licence Informatique", "code=LIC-INFO", "cdmCode=FR-LIC-INFO");
        _host.content("create", "program", TYPE + "program", "arts plastiques", "code=ARTS");
        _host.content("create", "program", TYPE + "program", "Bachelor of Arts", "code=BA", "lang=en");
        _subProgram = _host.content("create", "subprogram", TYPE + "subProgram", "Parcours Logiciel", "parent=" + _program, "action=11");
        _container = _host.content("create", "container", TYPE + "container", "Année 1", "parent=" + _subProgram, "action=12");
        _courseList = _host.content("create", "courselist", TYPE + "courseList", "UE obligatoires", "parent=" + _container,
                                    "title_remote=UE S1", "title_sync=true", "choiceType=MANDATORY", "min=2", "max_remote=3");
    }

    @AfterAll
    static void stop()
    {
        _host.getContainer().dispose();
    }

    @Test
    void programsOfOneLanguageSortedByTitle() throws Exception
    {
        String xml = _host.run("odf-programs", "--param", "lang=fr");
        assertTrue(xml.indexOf("title=\"arts plastiques\"") < xml.indexOf("title=\"Licence Informatique\""), xml);
        assertTrue(xml.contains("<program code=\"LIC-INFO\" cdmCode=\"FR-LIC-INFO\" title=\"Licence Informatique\"/>"), xml);
        assertFalse(xml.contains("Bachelor"), xml);
    }

    @Test
    void programCodeComesFromTheProgramAncestor() throws Exception
    {
        assertTrue(_host.run("odf-program-code", "--context", "{\"id\":\"" + _program + "\"}").contains("<code>LIC-INFO</code>"));
        assertTrue(_host.run("odf-program-code", "--context", "{\"id\":\"" + _subProgram + "\"}").contains("<code>LIC-INFO</code>"));
        assertTrue(_host.run("odf-program-code", "--context", "{\"id\":\"" + _container + "\"}").contains("<code>LIC-INFO</code>"));
        assertFalse(_host.run("odf-program-code", "--context", "{\"id\":\"" + _courseList + "\"}").contains("<code"));
        assertFalse(_host.run("odf-program-code", "--context", "{}").contains("<code"));
    }

    @Test
    void courseListGivesValueRemoteValueAndSyncFlag() throws Exception
    {
        String xml = _host.run("odf-course-list", "id=" + _courseList);
        assertTrue(xml.contains("<title>UE obligatoires</title>"), xml);
        assertTrue(xml.contains("<title_remote>UE S1</title_remote>"), xml);
        assertTrue(xml.contains("<title_sync>true</title_sync>"), xml);
        assertTrue(xml.contains("<type>MANDATORY</type>"), xml);
        assertTrue(xml.contains("<type_sync>false</type_sync>"), xml);
        assertTrue(xml.contains("<nb-choices>2</nb-choices>"), xml);
        assertTrue(xml.contains("<available-choices_remote>3</available-choices_remote>"), xml);
        assertThrows(ClassCastException.class, () -> _host.run("odf-course-list", "id=" + _program));
    }

    @Test
    void archiveSearchLeavesOutSubProgramsAndContainers() throws Exception
    {
        String xml = _host.run("odf-archive-search");
        assertTrue(xml.contains(_program) && xml.contains(_courseList), xml);
        assertFalse(xml.contains(_subProgram) || xml.contains(_container), xml);
        assertTrue(xml.contains("<total>4</total>"), xml);
        assertTrue(_host.run("odf-archive-search", "text=informatique").contains("<total>1</total>"));
    }

    @Test
    void contentsAndWorkflowLastBetweenRuns() throws Exception
    {
        assertEquals(_program + " step 3", _host.content("action", _program, "4"));
        _host.getContainer().dispose();
        _host = new Host(_home.toFile());
        assertTrue(_host.run("odf-programs", "--param", "lang=fr").contains("LIC-INFO"));
        assertThrows(Exception.class, () -> _host.content("action", _program, "4"));
    }
}
