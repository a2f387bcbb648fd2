/*
 * Stand-in for the analytics integration framework's tool settings: the properties file
 * <server.home>/conf/zreports_tool_params.properties (OAUTH_AUTH_URL, OAUTH_TOKEN_URL, OAUTH_SCOPE, ...), read again
 * when the file changes.
 * Without the file no setting is made and callers use their defaults.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationInterface {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationInterface.class.getName());

    private static ConfigurationInterface instance = null;

    private final Properties toolParams = new Properties();
    private final long lastModified;

    private ConfigurationInterface() {
        File file = settingsFile();
        lastModified = file.lastModified();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                toolParams.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            }
        }
    }

    private static File settingsFile() {
        return new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "zreports_tool_params.properties");
    }

    public static synchronized ConfigurationInterface getInstance() {
        if (instance == null || instance.lastModified != settingsFile().lastModified()) {
            instance = new ConfigurationInterface();
        }
        return instance;
    }

    /**
     * The setting's value, or null when it is not set.
     */
    public String getToolParamsProperty(String name) {
        return toolParams.getProperty(name);
    }

    /**
     * All the integration's settings, name to value (a copy); empty without the file.
     */
    public java.util.HashMap getConfiguredValues() {
        return new java.util.HashMap(toolParams);
    }
}
