/*
 * Answers questions about the running system for the installer: the operating system, admin or
 * root rights, and this host's IP address.
 */
package com.e2e.stingray.installer.base.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemUtil {
    public static boolean isWin() {
        // Matches os.name values such as "Windows 10" or "Windows Server 2019", ignoring case.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * On Windows, whether this is an elevated administrator ("net session" needs one); elsewhere
     * true, since a non-root run is allowed.
     */
    public static boolean isUserAdmin() throws IOException {
        if (!isWin()) {
            return true;
        }
        try {
            Process process = new ProcessBuilder("net", "session").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Exit code 0 from net session counts as admin rights; any other code counts as not an
            // admin.
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static boolean isRootUser() {
        // Only the user.name property is checked, so it follows a -Duser.name override.
        return "root".equals(System.getProperty("user.name"));
    }

    public static String getHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Could not get the IP address of this host", e);
        }
    }
}
