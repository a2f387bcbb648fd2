/*
 * Stand-in for the analytics integration framework's logger: writes to java.util.logging under this class's name.
 */
package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRLogger {

    private static final Logger LOGGER = Logger.getLogger(ZRLogger.class.getName());

    private ZRLogger() {
    }

    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }

    public static void log(Level level, String message, Object[] params) {
        LOGGER.log(level, message, params);
    }

    public static void log(Level level, String message, Throwable thrown) {
        LOGGER.log(level, message, thrown);
    }
}
