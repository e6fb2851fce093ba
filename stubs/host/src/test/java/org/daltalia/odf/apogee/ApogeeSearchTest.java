package org.daltalia.odf.apogee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.runtime.host.Host;
import org.daltalia.runtime.plugins.core.sqlmap.dao.DataAccessException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J13: the searches in Apogee for import, on the replacement database.
 */
class ApogeeSearchTest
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

    private static int _count(String xml)
    {
        return xml.split("<resultItem ").length - 1;
    }

    @Test
    void eachSearchListsTheRowsOfItsCriteria() throws Exception
    {
        String programs = _host.run("odf-remote-programs", "odf-criteria-title=informatique");
        assertEquals(1, _count(programs), programs);
        assertTrue(programs.contains("<dip>LINF</dip>") && programs.contains("<vdi-title>Licence Informatique parcours général</vdi-title>"), programs);
        assertTrue(programs.contains("<total>1</total>"), programs);

        String steps = _host.run("odf-remote-subprograms", "odf-criteria-code=linf");
        assertEquals(2, _count(steps), steps);
        assertTrue(steps.contains("<etp>LINF2</etp>"), steps);

        String containers = _host.run("odf-remote-containers");
        assertEquals(2, _count(containers), containers);
        assertTrue(containers.contains("<type>SEM</type>"), containers);

        String courses = _host.run("odf-remote-courses", "odf-criteria-title=algo");
        assertEquals(2, _count(courses), courses);

        String orgUnits = _host.run("odf-remote-orgunits", "odf-criteria-code=sci");
        assertTrue(orgUnits.contains("<cod_cmp>SCI</cod_cmp>") && orgUnits.contains("<title>UFR Sciences</title>"), orgUnits);
        assertEquals(1, _count(orgUnits), orgUnits);

        String program = _host.content("create", "program", "org.daltalia.plugins.odf.Content.program", "Conteneur de listes");
        String lists = _host.run("odf-remote-course-lists", "parentId=" + program, "odf-criteria-code=lse");
        assertTrue(lists.contains("<lseCode>LSE2</lseCode>\n    <elpCode>LIS1</elpCode>\n    <title>UE au choix S1</title>\n    <type>CHOICE</type>\n    <min>1</min>\n    <max>2</max>"), lists);
        assertTrue(lists.contains("<total>5</total>"), lists);
    }

    @Test
    void importedItemsAreFlaggedOrHiddenAndPagesKeepTheTotal() throws Exception
    {
        Map<String, String> codes = new java.util.HashMap<>(Map.of("dip", "MCHI", "vdi", "201"));
        ((org.daltalia.odf.program.synchronization.ProgramsImportManager) _host.getContainer().lookup(org.daltalia.odf.program.synchronization.ProgramsImportManager.ROLE)).importProgram(codes);

        String programs = _host.run("odf-remote-programs");
        assertTrue(programs.contains("<resultItem imported=\"true\">\n    <dip>MCHI</dip>"), programs);
        assertTrue(programs.contains("<resultItem imported=\"false\">\n    <dip>LINF</dip>"), programs);

        String hidden = _host.run("odf-remote-programs", "odf-criteria-hide=true");
        assertFalse(hidden.contains("MCHI"), hidden);

        String page = _host.run("odf-remote-programs", "start=1", "limit=1");
        assertEquals(1, _count(page), page);
        assertTrue(page.contains("<dip>LINF</dip>") && page.contains("<total>3</total>"), page);
        for (String search : new String[] {"programs", "subprograms", "containers", "orgunits"})
        {
            String beyond = _host.run("odf-remote-" + search, "start=10");
            assertEquals(0, _count(beyond), beyond);
        }
    }

    @Test
    void failingStatementNamesItsCodes() throws Exception
    {
        DefaultApogeeDAO dao = (DefaultApogeeDAO) _host.getContainer().lookup(DefaultApogeeDAO.ROLE);
        _apogee.sql("ALTER TABLE VERSION_DIPLOME RENAME TO VERSION_DIPLOME_OFF");
        try
        {
            DataAccessException e = assertThrows(DataAccessException.class, () -> dao.getProgram(Map.of("dip", "LINF", "vdi", "101")));
            assertTrue(e.getMessage().contains("DIP : LINF, VDI :101"), e.getMessage());
        }
        finally
        {
            _apogee.sql("ALTER TABLE VERSION_DIPLOME_OFF RENAME TO VERSION_DIPLOME");
        }
    }

    @Test
    void clobColumnsOfAdditionalElementsComeAsTextWithoutControlCharacters() throws Exception
    {
        _apogee.sql("UPDATE VERSION_DIPLOME SET ORG_ETUDE = 'Semestres 1 à 6' || CHAR(7) || CHAR(10) || 'Projet' WHERE COD_DIP = 'LINF'");
        Map<String, Object> elements = ((DefaultApogeeDAO) _host.getContainer().lookup(DefaultApogeeDAO.ROLE)).getAddElements(Map.of("dip", "LINF", "vdi", "101"));
        assertEquals("Semestres 1 à 6\nProjet", elements.get("ORG_ETUDE"));
        assertEquals("Algorithmique, programmation, systèmes et réseaux.", elements.get("EXI_PRG"));
        assertEquals("Baccalauréat", elements.get("CND_ACC"));
    }
}
