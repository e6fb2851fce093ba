/*
 * Stand-in of the host platform: base of the data access objects on iBatis SQL maps. The
 * component's configuration names its SQL map resources (<sqlmap>path/of/Map.xml</sqlmap>); a pool
 * is a set of settings "POOL.driver", "POOL.url", "POOL.user" and "POOL.password". One iBatis
 * client is built per pool, with the statement namespaces on.
 */
package org.daltalia.runtime.plugins.core.sqlmap.dao;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.commons.lang.StringUtils;
import org.daltalia.runtime.config.Config;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

/**
 * Base of the data access objects.
 */
public abstract class AbstractDAO extends AbstractLogEnabled implements Configurable
{
    private final List<String> _sqlMaps = new ArrayList<>();
    private final Map<String, SqlMapClient> _clients = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration sqlMap : configuration.getChildren("sqlmap"))
        {
            _sqlMaps.add(sqlMap.getValue());
        }
    }

    /**
     * Get the iBatis client of a pool.
     * @param poolId the pool
     * @return the client running the statements of the SQL maps on the pool's database
     */
    protected synchronized SqlMapClient _getSqlMapClient(String poolId)
    {
        return _clients.computeIfAbsent(poolId, id -> {
            Config config = Config.getInstance();
            Properties properties = new Properties();
            for (String key : new String[] {"driver", "url", "user", "password"})
            {
                properties.setProperty(key, StringUtils.defaultString(config.getValueAsString(id + "." + key)));
            }
            StringBuilder xml = new StringBuilder("<!DOCTYPE sqlMapConfig PUBLIC \"-//ibatis.apache.org//DTD SQL Map Config 2.0//EN\" \"http://ibatis.apache.org/dtd/sql-map-config-2.dtd\">")
                .append("<sqlMapConfig><settings useStatementNamespaces=\"true\"/><transactionManager type=\"JDBC\"><dataSource type=\"SIMPLE\">")
                .append("<property name=\"JDBC.Driver\" value=\"${driver}\"/><property name=\"JDBC.ConnectionURL\" value=\"${url}\"/>")
                .append("<property name=\"JDBC.Username\" value=\"${user}\"/><property name=\"JDBC.Password\" value=\"${password}\"/>")
                .append("</dataSource></transactionManager>");
            _sqlMaps.forEach(sqlMap -> xml.append("<sqlMap resource=\"").append(sqlMap).append("\"/>"));
            return SqlMapClientBuilder.buildSqlMapClient(new StringReader(xml.append("</sqlMapConfig>").toString()), properties);
        });
    }
}
