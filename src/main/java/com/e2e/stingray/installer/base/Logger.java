package com.e2e.stingray.installer.base;

import org.slf4j.LoggerFactory;

/**
 * The log of the installer base classes: printed, or handed to slf4j once setLogToSlf4j(true).
 */
public class Logger {
    private static final org.slf4j.Logger slf4j = LoggerFactory.getLogger("installer");
    private static boolean logToSlf4j;

    public static void setLogToSlf4j(boolean logToSlf4j) {
        Logger.logToSlf4j = logToSlf4j;
    }

    public static void log(String message) {
        if (logToSlf4j) {
            slf4j.info(message);
        } else {
            System.out.println(message);
        }
    }
}
