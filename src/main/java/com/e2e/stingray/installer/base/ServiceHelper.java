package com.e2e.stingray.installer.base;

public class ServiceHelper {
    /**
     * The URL devices use to reach the server.
     */
    public static String buildDeviceUrl(boolean ssl, String host, String port) {
        return (ssl ? "https" : "http") + "://" + host + ":" + port;
    }
}
