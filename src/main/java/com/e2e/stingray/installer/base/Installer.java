package com.e2e.stingray.installer.base;

import com.e2e.stingray.installer.base.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class Installer {
    /**
     * Returns the positional arguments; an argument "-Dname=value" sets that system property
     * instead, as the JVM flag would.
     */
    public static List<String> processArgs(String[] args) {
        List<String> positional = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-D") && arg.contains("=")) {
                int eq = arg.indexOf('=');
                System.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
            } else {
                positional.add(arg);
            }
        }
        return positional;
    }

    /**
     * Derives the installation paths that Settings serves from Settings.targetDir.
     */
    public static void configureTargetDir() {
        Settings.serverPropertiesFile = FileUtil.file(Settings.targetDir, "config", "server.properties");
        Settings.dbLocation = FileUtil.path(Settings.targetDir, "mongodb");
    }
}
