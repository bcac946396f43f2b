package com.e2e.stingray.installer.base;

import com.e2e.stingray.installer.base.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of one install run: the package, the installation it goes into and the DB setup.
 */
public class Settings {
    public static String archive;
    public static File targetDir;
    public static int dbServers = 1;
    public static boolean ha;
    public static boolean primaryDb;
    public static String primaryHost;
    public static boolean arbiter;

    static File serverPropertiesFile;
    static String dbLocation;

    public static Properties getProperties(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    public static File getServerPropertiesFile() {
        return serverPropertiesFile;
    }

    public static Properties getServerProperties() throws IOException {
        return getProperties(serverPropertiesFile);
    }

    /**
     * The installation's MongoDB folder, holding bin/ and, for upgrades, mongod-bin/.
     */
    public static String getDbLocation() {
        return dbLocation;
    }

    /**
     * A file at the top of the installation, such as start.sh.
     */
    public static String getRootPath(String name) {
        return FileUtil.path(targetDir, name);
    }
}
