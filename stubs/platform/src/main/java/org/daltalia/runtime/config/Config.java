/*
 * Stand-in of the host platform: the settings of the running host, read from a properties file.
 * The file is named by the system property "daltalia.config", else it is "config.properties" in the
 * home folder (system property "daltalia.home"). The file is read again when it changes.
 */
package org.daltalia.runtime.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The settings of the host.
 */
public final class Config
{
    /** System property naming the settings file */
    public static final String CONFIG_PROPERTY = "daltalia.config";
    /** System property naming the home folder */
    public static final String HOME_PROPERTY = "daltalia.home";

    private static Config _instance;

    private final File _file;
    private final long _lastModified;
    private final Properties _values = new Properties();

    private Config(File file)
    {
        _file = file;
        _lastModified = file.lastModified();
        if (file.isFile())
        {
            try (InputStream is = new FileInputStream(file))
            {
                _values.load(is);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Unable to read the settings file " + file, e);
            }
        }
    }

    /**
     * Get the settings, read from the settings file.
     * @return the settings
     */
    public static synchronized Config getInstance()
    {
        File file = getConfigFile();
        if (_instance == null || !_instance._file.equals(file) || _instance._lastModified != file.lastModified())
        {
            _instance = new Config(file);
        }
        return _instance;
    }

    /**
     * Get the settings file in use.
     * @return the file named by the system property, else the one of the home folder
     */
    public static File getConfigFile()
    {
        String path = System.getProperty(CONFIG_PROPERTY);
        return path != null ? new File(path) : new File(getHomeDirectory(), "config.properties");
    }

    /**
     * Get the home folder of the host.
     * @return the folder named by the system property, else "odf-home" in the working folder
     */
    public static File getHomeDirectory()
    {
        return new File(System.getProperty(HOME_PROPERTY, "odf-home"));
    }

    /**
     * Get a setting as a string.
     * @param id the setting's name
     * @return its value, or null when it is not set
     */
    public String getValueAsString(String id)
    {
        return _values.getProperty(id);
    }

    /**
     * Get a setting as a boolean.
     * @param id the setting's name
     * @return true when its value is "true", whatever the case
     */
    public boolean getValueAsBoolean(String id)
    {
        return Boolean.parseBoolean(StringUtils.trim(getValueAsString(id)));
    }

}
