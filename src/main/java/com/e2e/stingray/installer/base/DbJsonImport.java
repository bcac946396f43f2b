/*
 * Drives the MongoDB command-line tools of an installation. It builds mongoexport and mongoimport
 * command lines for the JSON files shipped in a package, and it runs mongo shell scripts.
 * mongoTool assembles the tool path under dbLocation/bin, the host and the database, and adds the
 * login and authentication database when a username is given. Each command is then run through
 * RunUtil, which throws on a non-zero exit unless told to ignore it.
 */
package com.e2e.stingray.installer.base;

import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.RunUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DbJsonImport {
    /**
     * Imports each JSON file of the package's "json" folder into the collection it is named after,
     * with mongoimport from dbLocation/bin, upserting by _id when upsert is set. When backupDir is
     * set, each collection is first exported there.
     */
    public static void processAndImportJson(String workDir, String dbLocation, String host, String database, String username,
                                            String password, boolean upsert, File backupDir, String... mongoArgs) throws Exception {
        // listFiles returns null when the json folder is missing or unreadable, and in that case
        // nothing is imported.
        File[] jsonFiles = FileUtil.file(workDir, "json").listFiles((dir, name) -> name.endsWith(".json"));
        if (jsonFiles == null) {
            return;
        }
        // listFiles gives no order, so sorting by path fixes the import order: devices.json is
        // imported before users.json.
        Arrays.sort(jsonFiles);
        for (File json : jsonFiles) {
            // The collection name is the file's base name, so users.json imports into users.
            String collection = FileUtil.getNameWithoutExtension(json.getName());
            if (backupDir != null) {
                // The export runs before the import so the backup holds the collection as it was.
                // A failing export throws, and the loop stops before that collection is imported.
                RunUtil.runProcess(mongoTool(dbLocation, "mongoexport", host, database, username, password,
                        "--collection", collection, "--out", FileUtil.path(backupDir, collection + ".json")));
            }
            List<String> command = new ArrayList<>(Arrays.asList(mongoTool(dbLocation, "mongoimport", host, database, username, password,
                    "--collection", collection, "--file", json.getCanonicalPath())));
            if (upsert) {
                command.addAll(Arrays.asList("--mode", "upsert"));
            }
            // Caller-supplied arguments go last, after the optional upsert mode.
            Collections.addAll(command, mongoArgs);
            RunUtil.runProcess(command.toArray(new String[0]));
        }
    }

    /**
     * Runs the mongo shell command line with the script files, logging in when a user is given.
     */
    public static void runDbCommand(List<String> command, List<String> scripts, String username, String password,
                                    boolean ignoreExitCode) throws Exception {
        List<String> commandLine = new ArrayList<>(command);
        if (username != null) {
            commandLine.addAll(Arrays.asList("-u", username, "-p", password));
        }
        commandLine.addAll(scripts);
        RunUtil.runProcess(ignoreExitCode, null, commandLine.toArray(new String[0]));
    }

    private static String[] mongoTool(String dbLocation, String tool, String host, String database, String username,
                                      String password, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(FileUtil.path(dbLocation, "bin", tool), "--host", host, "--db", database));
        if (username != null) {
            command.addAll(Arrays.asList("-u", username, "-p", password, "--authenticationDatabase", database));
        }
        Collections.addAll(command, args);
        return command.toArray(new String[0]);
    }
}
