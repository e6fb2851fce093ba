package org.daltalia.odf.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.daltalia.runtime.host.Host;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J9-J12: the ODF enumerators, the enumeration XML, the mentions, the enumerated metadata.
 */
class EnumerationsTest
{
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

    private static Enumerator _enumerator(String name) throws Exception
    {
        return (Enumerator) _host.getContainer().lookup("odf-enumerator-" + name);
    }

    @Test
    void everyEnumeratorListsItsEnumerationAndLooksOneUp() throws Exception
    {
        for (String name : List.of("code-cite97", "code-dgesip", "code-erasmus", "code-fap", "code-rome", "code-sise", "degrees", "distance-learning-modalities",
                                   "domains", "education-types", "form-of-teaching", "form-of-teaching-org", "internship", "join-orgunit", "levels"))
        {
            Map<Object, I18nizableText> entries = _enumerator(name).getEntries();
            Object code = entries.keySet().stream().filter(key -> !"".equals(key)).findFirst().orElseThrow();
            assertEquals(entries.get(code), _enumerator(name).getEntry((String) code), name);
            assertNull(_enumerator(name).getEntry("NO-SUCH-CODE"), name);
        }
        assertEquals("Licence", _enumerator("degrees").getEntry("LIC").toString());
        assertEquals("Cours magistral", _enumerator("form-of-teaching").getEntry("CM").toString());
    }

    @Test
    void allOptionAddsABlankEntryInBothForms() throws Exception
    {
        assertEquals("plugin.cms:WIDGET_COMBOBOX_ALL_OPTIONS", String.valueOf(_enumerator("degrees").getEntries().get("")));
        assertEquals("plugin.cms:WIDGET_COMBOBOX_ALL_OPTIONS", String.valueOf(_enumerator("domains").getEntries().get("")));
        assertFalse(_enumerator("levels").getEntries().containsKey(""));
        // The shared data is left as it was
        assertFalse(((OdfEnumerationHelper) _host.getContainer().lookup(OdfEnumerationHelper.ROLE)).getItemsLabel("DEGREE").containsKey(""));
    }

    @Test
    void enumerationXmlWithSubItemsWhenDeep() throws Exception
    {
        String flat = _host.run("odf-enumeration", "--param", "enumeration-name=degree");
        assertTrue(flat.contains("<items id=\"degree\">"), flat);
        assertTrue(flat.contains("<id>MAST</id>\n    <value>Master</value>\n  </item>"), flat);
        assertFalse(flat.contains("subitem"), flat);

        String deep = _host.run("odf-enumeration", "--param", "enumeration-name=DEGREE", "--param", "depth=1");
        assertTrue(deep.contains("<subitem>\n      <id>MR</id>\n      <value>Master recherche</value>\n    </subitem>"), deep);

        assertTrue(_host.run("odf-enumeration", "--param", "enumeration-name=unknown").contains("<items id=\"unknown\"/>"));
    }

    @Test
    void mentionsAreLookedUpInLicenceThenProfessionalLicenceThenMaster() throws Exception
    {
        Enumerator mentions = _enumerator("mentions");
        assertEquals("Informatique", mentions.getEntry("INFO").toString());
        assertEquals("Métiers de l'informatique : applications web", mentions.getEntry("METWEB").toString());
        assertEquals("Méthodes informatiques appliquées à la gestion des entreprises", mentions.getEntry("MIAGE").toString());
        assertNull(mentions.getEntry("NONE"));
        assertTrue(mentions.getEntries().isEmpty());
    }

    @Test
    void enumeratedMetadataOfPrograms() throws Exception
    {
        Map<Object, I18nizableText> entries = _enumerator("enumerated-metadata").getEntries();
        assertEquals(List.of("degree", "domain", "mention", "educationLevel", "educationKind", "distanceLearning"), List.copyOf(entries.keySet()));
        assertEquals("Domaine", _enumerator("enumerated-metadata").getEntry("domain").toString());
        assertNull(_enumerator("enumerated-metadata").getEntry("title"));
    }
}
