package org.daltalia.odf.apogee;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.runtime.host.Host;
import org.h2.tools.RunScript;

/**
 * A host on a temporary home with a temporary copy of the Apogee replacement database.
 */
final class ApogeeTestSupport
{
    private final String _url;
    private final Host _host;

    ApogeeTestSupport(Path home) throws Exception
    {
        _url = "jdbc:h2:" + home.resolve("apogee") + ";MODE=Oracle";
        RunScript.execute(_url, "sa", "", "../apogee/apogee.sql", StandardCharsets.UTF_8, false);
        Files.writeString(home.resolve("config.properties"), "runtime.user=admin\nruntime.users.admin=Administrator\nruntime.users.jdupont=Jean Dupont\n"
            + "odf.apogee.datasource.jdbc.pool.driver=org.h2.Driver\nodf.apogee.datasource.jdbc.pool.url=" + _url + "\n"
            + "odf.apogee.datasource.jdbc.pool.user=sa\nodf.apogee.administrative.year=2024\nodf.sync.apogee.prevails=true\n");
        _host = new Host(home.toFile());
    }

    Host host()
    {
        return _host;
    }

    void sql(String statement) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(_url, "sa", ""); Statement sql = connection.createStatement())
        {
            sql.execute(statement);
        }
    }

    /** The value of a key in the JSON text the runner prints */
    static String value(String json, String key)
    {
        Matcher matcher = Pattern.compile("\"" + key + "\" : \"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The id of the first content of a title in the content search (no sub-program, no container) */
    String idOf(String title) throws Exception
    {
        Matcher matcher = Pattern.compile("id=\"([^\"]+)\" type=\"[^\"]+\" title=\"" + Pattern.quote(title) + "\"").matcher(_host.run("odf-archive-search"));
        return matcher.find() ? matcher.group(1) : null;
    }
}
