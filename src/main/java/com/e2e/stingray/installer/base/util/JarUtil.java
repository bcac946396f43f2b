/*
 * Unpacks part of the install package. It walks every entry of the zip at Settings.archive and
 * copies those under a prefix into a target folder, so Settings.archive must be set before the
 * call.
 */
package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class JarUtil {
    /**
     * Extracts the folder dirInArchive of the package (Settings.archive) into targetDir; "" is the
     * whole archive.
     */
    public static void extractDir(String dirInArchive, String targetDir) throws IOException {
        try (ZipFile zip = new ZipFile(Settings.archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().startsWith(dirInArchive)) {
                    continue;
                }
                // The prefix is cut off, so with dirInArchive "json/" the entry "json/users.json"
                // lands at targetDir/users.json.
                File target = new File(targetDir, entry.getName().substring(dirInArchive.length()));
                if (entry.isDirectory()) {
                    FileUtil.mkdirs(target);
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // Commons IO creates missing parent folders, so a file still extracts when
                        // its folder entry is absent or comes later in the zip.
                        FileUtils.copyInputStreamToFile(in, target);
                    }
                }
            }
        }
    }
}
