package org.daltalia.odf.apogee;

import static org.daltalia.odf.apogee.ApogeeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.daltalia.odf.synchronization.GlobalSynchronizationManager;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;
import org.daltalia.runtime.host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J18-J21: synchronization of programs, courses and org units with Apogee.
 */
class ApogeeSynchronizationTest
{
    @TempDir
    static Path _home;
    private static ApogeeTestSupport _apogee;
    private static Host _host;
    private static String _program;

    @BeforeAll
    static void start() throws Exception
    {
        _apogee = new ApogeeTestSupport(_home);
        _host = _apogee.host();
        _program = value(_host.run("odf-import-programs", "--context", "{\"program\":[{\"dip\":\"LINF\",\"vdi\":\"101\"}]}"), "contentsId");
        String subProgram = value(_host.run("odf-import-subprograms", "--context", "{\"parentId\":\"" + _program + "\",\"subprograms\":[{\"etp\":\"LINF1\",\"vet\":\"101\",\"parentId\":\"" + _program + "\"}]}"), "contentsId");
        _host.run("odf-import-containers", "--context", "{\"parentId\":\"" + subProgram + "\",\"container\":[{\"elpCode\":\"LIS1\",\"parentId\":\"" + subProgram + "\"}]}");
    }

    @AfterAll
    static void stop()
    {
        _host.getContainer().dispose();
    }

    private static String _sync(String action, String id, String code) throws Exception
    {
        return _host.run("odf-synchronize-" + action, "--context", "{\"contentId\":\"" + id + "\",\"code\":\"" + code + "\"}").replace("\\\"", "'");
    }

    private static String _metadata(String id, String name) throws Exception
    {
        return ((org.daltalia.cms.repository.ModifiableContent) ((DaltaliaObjectResolver) _host.getContainer().lookup(DaltaliaObjectResolver.ROLE)).resolveById(id)).getMetadataHolder().getString(name);
    }

    @Test
    void programChangesComeThroughOnce() throws Exception
    {
        assertTrue(_sync("program", _program, "LINF-101").contains("'hasChanged':'false'"));
        _apogee.sql("UPDATE VERSION_DIPLOME SET LIB_WEB_VDI = 'Licence Informatique renouvelée', LIB_DOM = 'Sciences' WHERE COD_DIP = 'LINF'");
        _apogee.sql("UPDATE ELEMENT_PEDAGOGI SET NBR_CRD_ELP = 27 WHERE COD_ELP = 'LIS1'");
        String report = _sync("program", _program, "linf-101");
        assertTrue(report.contains("'hasChanged':'true'") && report.contains("'syncOk':'true'"), report);
        assertEquals("Licence Informatique renouvelée", _metadata(_program, "title_remote"));
        assertEquals("Sciences", _metadata(_program, "ministryDomain_remote"));
        String container = ((SimpleDaltaliaObject) ((org.daltalia.odf.program.Program) ((DaltaliaObjectResolver) _host.getContainer().lookup(DaltaliaObjectResolver.ROLE)).resolveById(_program))
            .getChildren().next()).getNode().getNodes().nextNode().getIdentifier();
        assertEquals("27", _metadata(container, "ects_remote"));
        assertEquals("Semestre 1 Licence Informatique", _metadata(container, "title_remote"));
        assertTrue(_sync("program", _program, "LINF-101").contains("'hasChanged':'false'"));
    }

    @Test
    void programErrors() throws Exception
    {
        assertTrue(_sync("program", _program, "LINF101").contains("'wrongSyncCode':'true'"));
        assertTrue(_sync("program", _program, "NONE-1").contains("'syncFailed':'true'"));
        String other = value(_host.run("odf-import-programs", "--context", "{\"program\":[{\"dip\":\"LHIS\",\"vdi\":\"101\"}]}"), "contentsId");
        _host.content("set", other, "lockOwner=jdupont");
        assertTrue(_sync("program", other, "LHIS-101").contains("'alreadyLocked':'true'"));
    }

    @Test
    void courseAndOrgUnitChangesComeThroughOnce() throws Exception
    {
        String course = _apogee.idOf("Programmation");
        assertTrue(_sync("course", course, "INF102").contains("'hasChanged':'false'"));
        // A translated copy does not stop the synchronization
        String english = _host.content("create", "course", "org.daltalia.plugins.odf.Content.course", "Programming", "lang=en");
        _host.content("set", course, "translations/en=" + english);
        _apogee.sql("UPDATE ELEMENT_PEDAGOGI SET LIB_ELP = 'Programmation objet' WHERE COD_ELP = 'INF102'");
        assertTrue(_sync("course", course, "INF102").contains("'hasChanged':'true'"));
        assertEquals("Programmation objet", _metadata(course, "title_remote"));
        assertTrue(_sync("course", course, "INF102").contains("'hasChanged':'false'"));
        assertTrue(_sync("course", course, "NOPE99").contains("'syncFailed':'true'"));
        assertTrue(_sync("course", course, "INF-102").contains("'wrongSyncCode':'true'"));
        // A corrected code alone is saved
        _host.content("set", course, "elpCode=INF999");
        assertTrue(_sync("course", course, "INF102").contains("'hasChanged':'true'"));
        assertEquals("INF102", _metadata(course, "elpCode"));
        // A list of the course with no remote type yet gets Apogee's
        String list = _apogee.idOf("LSE4");
        _host.content("set", list, "choiceType_remote=");
        assertTrue(_sync("course", _apogee.idOf("Algorithmique"), "INF101").contains("'syncOk':'true'"));
        assertEquals("MANDATORY", _metadata(list, "choiceType_remote"));
        // The lock the current user held before stays
        _host.content("set", course, "lockOwner=admin");
        assertTrue(_sync("course", course, "INF102").contains("'syncOk':'true'"));
        assertEquals("admin", _metadata(course, "lockOwner"));

        String orgUnit = _apogee.idOf("UFR Sciences");
        _apogee.sql("UPDATE COMPOSANTE SET LIB2_CMP = 'Sciences et Techniques' WHERE COD_CMP = 'SCI'");
        assertTrue(_sync("orgunit", orgUnit, "SCI").contains("'hasChanged':'true'"));
        assertEquals("UFR Sciences et Techniques", _metadata(orgUnit, "title_remote"));
        assertTrue(_sync("orgunit", orgUnit, "SCI").contains("'hasChanged':'false'"));
    }

    @Test
    void rootOrgUnitThenGlobalSynchronization() throws Exception
    {
        String letters = _host.content("create", "orgunit", "org.daltalia.plugins.odf.Content.orgunit", "Lettres", "code=LET");
        String root = _host.content("create", "orgunit", "org.daltalia.plugins.odf.Content.orgunit", "Université",
            "childOrgUnits=[\"" + _apogee.idOf("UFR Sciences") + "\",\"" + letters + "\"]");
        String report = _sync("orgunit", root, "0751234A");
        assertTrue(report.contains("'hasChanged':'true'"), report);
        assertEquals("Université Exemple", _metadata(root, "title_remote"));
        assertEquals("0751234A", _metadata(root, "rneCode_remote"));
        assertTrue(_sync("orgunit", root, "9999999X").contains("'syncFailed':'true'"));
        // A change of the first sub-unit alone is reported
        _apogee.sql("UPDATE COMPOSANTE SET LIC_CMP = 'UFR-SCIENCES' WHERE COD_CMP = 'SCI'");
        assertTrue(_sync("orgunit", root, "0751234A").contains("'hasChanged':'true'"));

        _apogee.sql("UPDATE COMPOSANTE SET LIC_CMP = 'SCIENCES' WHERE COD_CMP = 'SCI'");
        _apogee.sql("UPDATE ELEMENT_PEDAGOGI SET LIB_ELP = 'Bases de données relationnelles' WHERE COD_ELP = 'INF103'");

        List<SynchronizationReport> reports = ((GlobalSynchronizationManager) _host.getContainer().lookup(GlobalSynchronizationManager.class.getName())).synchronize();
        assertEquals(3, reports.size());
        for (SynchronizationReport each : reports)
        {
            assertFalse(each.hasError(), each.getErrorMessages().toString());
        }
        // Org units and courses changed before an unchanged one of the same stage are reported
        assertTrue(reports.get(0).hasChanged() && reports.get(2).hasChanged());
    }
}
