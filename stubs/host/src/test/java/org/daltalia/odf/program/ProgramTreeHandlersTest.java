package org.daltalia.odf.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.daltalia.runtime.host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J6-J8: orientation paths, program validity check, moves in the program tree.
 */
class ProgramTreeHandlersTest
{
    private static final String TYPE = "org.daltalia.plugins.odf.Content.";

    @TempDir
    static Path _home;
    private static Host _host;

    @BeforeAll
    static void start() throws Exception
    {
        _host = new Host(_home.toFile());
    }

    @AfterAll
    static void stop()
    {
        _host.getContainer().dispose();
    }

    private static String _create(String workflow, String type, String title, String... values) throws Exception
    {
        String[] args = new String[values.length + 4];
        System.arraycopy(new String[] {"create", workflow, TYPE + type, title}, 0, args, 0, 4);
        System.arraycopy(values, 0, args, 4, values.length);
        return _host.content(args);
    }

    @Test
    void orientationPathsFollowThePreviousAndNextYears() throws Exception
    {
        String program = _create("program", "program", "Licence Physique", "presentation=<p>La licence.</p>");
        String year1 = _create("container", "container", "L1", "parent=" + program, "action=12", "nature=annee", "period/code=annee1", "description=<b>Première</b> année");
        String year2 = _create("container", "container", "L2", "parent=" + program, "action=12", "nature=annee", "period/code=annee2");
        String subProgram = _create("subprogram", "subProgram", "Parcours Optique", "parent=" + program, "action=11", "presentation=Optique");
        String year3 = _create("container", "container", "L3", "parent=" + subProgram, "action=12", "nature=annee", "period/code=annee3");
        _host.content("set", year1, "nextYears=[\"" + year2 + "\"]");
        _host.content("set", year2, "previousYears=[\"" + year1 + "\"]", "nextYears=[\"" + year3 + "\"]");
        _host.content("set", year3, "previousYears=[\"" + year2 + "\"]");

        String xml = _host.run("odf-orientation-paths", "contentId=" + program, "--param", "viewName=main");
        assertTrue(xml.contains("<orientation-paths minYear=\"1\" maxYear=\"3\">"), xml);
        assertEquals(1, xml.split("<path ").length - 1, xml);
        // The program holds its two years and a sub-program: single-year parts
        assertTrue(xml.contains("<part id=\"part-" + year1 + "\" parentId=\"" + program + "\" parentType=\"program\" minYear=\"1\" maxYear=\"1\""), xml);
        assertTrue(xml.contains("<description>Première année</description>"), xml);
        assertTrue(xml.contains("<part ref=\"part-" + year2 + "\"/>"), xml);
        // The sub-program holds only its year: one grouped part
        assertTrue(xml.contains("<part id=\"part-" + year3 + "\" parentId=\"" + subProgram + "\" parentType=\"subProgram\" minYear=\"3\" maxYear=\"3\" duration=\"1\" isGrouped=\"true\">"), xml);
        assertTrue(xml.contains("<title>Parcours Optique</title>"), xml);

        assertEquals("<orientation-paths/>", _body(_host.run("odf-orientation-paths", "contentId=" + program, "--param", "viewName=abstract")));
        assertEquals("<orientation-paths/>", _body(_host.run("odf-orientation-paths", "contentId=" + program, "--param", "viewName=print")));
        assertThrows(IllegalArgumentException.class, () -> _host.run("odf-orientation-paths", "contentId=" + year1, "--param", "viewName=main"));
        assertThrows(IllegalArgumentException.class, () -> _host.run("odf-orientation-paths", "contentId= "));

        // After a first year, two years of one parent name each other as next year: one path
        String other = _create("program", "program", "Licence Chimie");
        String first = _create("container", "container", "C1", "parent=" + other, "action=12", "nature=annee", "period/code=annee1");
        String second = _create("container", "container", "C2", "parent=" + other, "action=12", "nature=annee", "period/code=annee2");
        String third = _create("container", "container", "C3", "parent=" + other, "action=12", "nature=annee", "period/code=annee3");
        _host.content("set", first, "nextYears=[\"" + second + "\"]");
        _host.content("set", second, "previousYears=[\"" + first + "\"]", "nextYears=[\"" + third + "\"]");
        _host.content("set", third, "previousYears=[\"" + second + "\"]", "nextYears=[\"" + second + "\"]");
        xml = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> _host.run("odf-orientation-paths", "contentId=" + other, "--param", "viewName=main"));
        assertTrue(xml.contains("<orientation-paths minYear=\"1\" maxYear=\"3\">") && xml.split("<path ").length == 2, xml);
    }

    private static String _body(String xml)
    {
        return xml.substring(xml.indexOf("?>") + 2).trim();
    }

    @Test
    void programIsValidOnceWhatItRefersToIsValidated() throws Exception
    {
        String orgUnit = _create("orgunit", "orgunit", "UFR Sciences");
        String person = _create("person", "person", "Marie Curval");
        String course = _create("course", "course", "Optique", "orgUnit=[\"" + orgUnit + "\"]", "contacts=[\"" + person + "\"]");
        String program = _create("program", "program", "Licence Sciences", "personsInCharge=[\"" + person + "\"]");
        String year = _create("container", "container", "L1", "parent=" + program, "action=12");
        _create("courselist", "courseList", "UE", "parent=" + year, "courses=[\"" + course + "\"]");
        String context = "{\"contentIds\":[\"" + program + "\"]}";

        String json = _host.run("odf-is-program-valid", "--context", context);
        assertTrue(json.contains("\"programsInError\" : {\n        \"" + program + "\" : \"Licence Sciences\""), json);
        assertTrue(json.contains("\"" + course + "\" : \"Optique\""), json);
        assertTrue(json.contains("\"" + orgUnit + "\" : \"UFR Sciences\""), json);
        assertTrue(json.contains("\"" + person + "\" : \"Marie Curval\""), json);

        for (String content : new String[] {orgUnit, person, course})
        {
            assertEquals(content + " step 3", _host.content("action", content, "4"));
        }
        json = _host.run("odf-is-program-valid", "--context", context);
        assertTrue(json.contains("\"allRightPrograms\" : [ \"" + program + "\" ]"), json);
        assertFalse(json.contains("ToBeValidated"), json);
    }

    @Test
    void moveCoursesAndListsUnlessLockedByAnotherUser() throws Exception
    {
        String program = _create("program", "program", "Master Maths");
        String year1 = _create("container", "container", "M1", "parent=" + program, "action=12");
        String year2 = _create("container", "container", "M2", "parent=" + program, "action=12");
        String algebra = _create("course", "course", "Algèbre");
        String analysis = _create("course", "course", "Analyse");
        String geometry = _create("course", "course", "Géométrie");
        String list1 = _create("courselist", "courseList", "UE1", "parent=" + year1, "courses=[\"" + algebra + "\",\"" + analysis + "\"]");
        String list2 = _create("courselist", "courseList", "UE2", "parent=" + year1, "courses=[\"" + geometry + "\"]");

        String json = _host.run("odf-move", "id=" + algebra, "oldParent=" + list1, "newParent=" + list2, "sibling=" + geometry);
        assertTrue(json.contains("\"objectId\" : \"" + algebra + "\""), json);
        assertTrue(_courses(list1).equals("[" + analysis + "]"), _courses(list1));
        _host.run("odf-move", "id=" + algebra, "oldParent=" + list2, "newParent=" + list2, "sibling=" + geometry);
        assertEquals("[" + algebra + ", " + geometry + "]", _courses(list2));

        // A course list goes to the other year, before nothing: last
        _host.run("odf-move", "id=" + list2, "oldParent=" + year1, "newParent=" + year2);
        assertEquals(year2, ((org.daltalia.plugins.repository.DaltaliaObject) _resolve(list2).getParent()).getId());

        _host.content("set", list1, "lockOwner=jdupont");
        json = _host.run("odf-move", "id=" + geometry, "oldParent=" + list2, "newParent=" + list1);
        assertTrue(json.contains("\"locked\" : \"true\""), json);
        assertTrue(json.contains("PLUGINS_ODF_PROGRAM_TREE_LOCKED_ERROR [UE1, Jean Dupont, jdupont]"), json);
        assertEquals("[" + analysis + "]", _courses(list1));
        assertEquals("[" + algebra + ", " + geometry + "]", _courses(list2));
    }

    private static org.daltalia.odf.courselist.CourseList _resolve(String id) throws Exception
    {
        return ((org.daltalia.plugins.repository.DaltaliaObjectResolver) _host.getContainer().lookup(org.daltalia.plugins.repository.DaltaliaObjectResolver.ROLE)).resolveById(id);
    }

    private static String _courses(String listId) throws Exception
    {
        return _resolve(listId).getCourses().toString();
    }
}
