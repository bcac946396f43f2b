/*
 * Small file helpers for the installer. They build nested paths from a root and child names, split
 * file names, set permissions, and copy or create files, mostly by delegating to java.io and
 * Commons IO.
 */
package com.e2e.stingray.installer.base.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {
    public static String path(String first, String... more) {
        return file(first, more).getAbsolutePath();
    }

    public static String path(File first, String... more) {
        return file(first, more).getAbsolutePath();
    }

    public static File file(String first, String... more) {
        return file(new File(first), more);
    }

    /**
     * Each name is appended as a child in turn, so file(base, "config", "server.properties")
     * yields base/config/server.properties. With no names, first is returned unchanged.
     */
    public static File file(File first, String... more) {
        File file = first;
        for (String name : more) {
            file = new File(file, name);
        }
        return file;
    }

    public static String getNameWithoutExtension(String name) {
        return FilenameUtils.getBaseName(name);
    }

    public static String getExtension(String name) {
        return FilenameUtils.getExtension(name);
    }

    /**
     * Leaves the file, or the folder and all below it, readable by its owner alone and writable by
     * nobody.
     */
    public static void setUserReadOnly(File file) throws IOException {
        // Files.walk includes the starting path itself, so a single file is handled too. The
        // stream is closed so its directory handles are released.
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            paths.map(Path::toFile).forEach(f -> {
                // Clearing read for everyone first and then granting it to the owner alone leaves
                // group and others without read.
                f.setReadable(false, false);
                f.setReadable(true, true);
                f.setWritable(false, false);
            });
        }
    }

    public static void setExecutable(File file) {
        file.setExecutable(true, false);
    }

    public static void mkdirs(File dir) {
        dir.mkdirs();
    }

    /**
     * Copies the file, making the target's parent folders.
     */
    public static void copy(File from, File to) throws IOException {
        FileUtils.copyFile(from, to);
    }

    /**
     * A new empty file in dir, which is made if missing.
     */
    public static File getTempFile(File dir, String prefix, String suffix) throws IOException {
        // createTempFile needs an existing folder, so dir is made first.
        mkdirs(dir);
        return File.createTempFile(prefix, suffix, dir);
    }
}
