package org.daltalia.odf.apogee;

import static org.daltalia.odf.apogee.ApogeeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.daltalia.odf.program.Program;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14-J17: imports of programs, sub-programs, containers and course lists from Apogee.
 */
class ApogeeImportTest
{
    @TempDir
    static Path _home;
    private static ApogeeTestSupport _apogee;
    private static Host _host;

    @BeforeAll
    static void start() throws Exception
    {
        _apogee = new ApogeeTestSupport(_home);
        _host = _apogee.host();
    }

    @AfterAll
    static void stop()
    {
        _host.getContainer().dispose();
    }

    private static <T> T _resolve(String id) throws Exception
    {
        return ((DaltaliaObjectResolver) _host.getContainer().lookup(DaltaliaObjectResolver.ROLE)).resolveById(id);
    }

    @Test
    void programsWithTheirOrgUnitsOnceEach() throws Exception
    {
        String json = _host.run("odf-import-programs", "--context", "{\"program\":[{\"dip\":\"MCHI\",\"vdi\":\"201\"},{\"dip\":\"NONE\",\"vdi\":\"1\"}]}");
        assertEquals("1", value(json, "countProgramsImported"), json);
        assertEquals("1", value(json, "countProgramsFailed"), json);
        assertTrue(json.contains("Unable to retrieve a program with code : NONE-1"), json);

        Program program = _resolve(value(json, "contentsId"));
        assertEquals("MCHI-201", program.getCode());
        assertEquals("Master Chimie moléculaire", program.getTitle());
        assertEquals("Chimie moléculaire", program.getMetadataHolder().getString("speciality_remote"));
        assertEquals("true", program.getMetadataHolder().getString("apprenticeship_remote"));
        assertEquals("Ecole nationale supérieure de chimie", program.getMetadataHolder().getString("jointOrgUnit_remote"));
        String orgUnit = program.getRemoteOrgUnits().get(0);
        assertEquals(program.getRemoteOrgUnits(), program.getOrgUnits());
        assertEquals("SCI", ((org.daltalia.odf.orgunit.OrgUnit) _resolve(orgUnit)).getCode());
        assertTrue(_host.run("odf-programs", "--param", "lang=fr").contains("code=\"MCHI-201\""));

        json = _host.run("odf-import-programs", "--context", "{\"program\":[{\"dip\":\"MCHI\",\"vdi\":\"201\"}]}");
        assertEquals("1", value(json, "countAlreadyImported"), json);
        assertEquals("0", value(json, "countProgramsImported"), json);
    }

    @Test
    void subProgramsContainersAndCourseListsIntoTheirParents() throws Exception
    {
        String program = value(_host.run("odf-import-programs", "--context", "{\"program\":[{\"dip\":\"LINF\",\"vdi\":\"101\"}]}"), "contentsId");
        String json = _host.run("odf-import-subprograms", "--context", "{\"parentId\":\"" + program + "\",\"subprograms\":["
            + "{\"etp\":\"LINF1\",\"vet\":\"101\",\"parentId\":\"" + program + "\"},{\"etp\":\"NONE\",\"vet\":\"1\",\"parentId\":\"" + program + "\"}]}");
        assertEquals("1", value(json, "countImported"), json);
        assertEquals("1", value(json, "countFailed"), json);
        String subProgram = value(json, "contentsId");
        assertTrue(_host.run("odf-program-code", "--context", "{\"id\":\"" + subProgram + "\"}").contains("<code>LINF-101</code>"));

        String containerJson = "{\"parentId\":\"" + subProgram + "\",\"container\":[{\"elpCode\":\"LIS1\",\"parentId\":\"" + subProgram + "\"}]}";
        json = _host.run("odf-import-containers", "--context", containerJson);
        assertEquals("1", value(json, "countImported"), json);
        String container = value(json, "contentsId");
        assertEquals("30", ((org.daltalia.odf.program.Container) _resolve(container)).getMetadataHolder().getString("ects_remote"));
        assertTrue(_host.run("odf-remote-containers").contains("<resultItem imported=\"true\">\n    <elpCode>LIS1</elpCode>"));
        // Its two lists came with it, and their courses
        String list = _apogee.idOf("LSE2");
        String xml = _host.run("odf-course-list", "id=" + list);
        assertTrue(xml.contains("<title_remote>UE au choix S1</title_remote>") && xml.contains("<type_remote>CHOICE</type_remote>")
            && xml.contains("<nb-choices_remote>1</nb-choices_remote>") && xml.contains("<available-choices_remote>2</available-choices_remote>"), xml);
        assertEquals(2, ((org.daltalia.odf.courselist.CourseList) _resolve(list)).getCourses().size());
        org.daltalia.odf.course.Course course = _resolve(_apogee.idOf("Bases de données"));
        assertEquals("IUT", ((org.daltalia.odf.orgunit.OrgUnit) _resolve(course.getOrgUnits().get(0))).getCode());

        json = _host.run("odf-import-containers", "--context", containerJson);
        assertEquals("1", value(json, "alreadyExistingCount"), json);

        String year = _host.content("create", "container", "org.daltalia.plugins.odf.Content.container", "Semestre 2", "parent=" + subProgram, "action=12");
        json = _host.run("odf-import-course-lists", "--context", "{\"parentId\":\"" + year + "\",\"lists\":[{\"lseCode\":\"LSE3\",\"elpCode\":\"LIS2\",\"parentId\":\"" + year + "\"},"
            + "{\"lseCode\":\"LSE5\",\"parentId\":\"" + year + "\"}]}");
        assertEquals("1", value(json, "countImported"), json);
        assertEquals("1", value(json, "countFailed"), json);
        assertEquals(_apogee.idOf("LSE3"), value(json, "contentsId"));
        assertNotNull(_apogee.idOf("Réseaux"));
    }

    @Test
    void parentLockedByAnotherUserImportsNothing() throws Exception
    {
        String program = value(_host.run("odf-import-programs", "--context", "{\"program\":[{\"dip\":\"LHIS\",\"vdi\":\"101\"}]}"), "contentsId");
        _host.content("set", program, "lockOwner=jdupont");
        String json = _host.run("odf-import-subprograms", "--context", "{\"parentId\":\"" + program + "\",\"subprograms\":[{\"etp\":\"LINF2\",\"vet\":\"101\",\"parentId\":\"" + program + "\"}]}");
        assertTrue(json.contains("alreadyLocked"), json);
        assertEquals("0", value(json, "countImported"), json);
    }
}
