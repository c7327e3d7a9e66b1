/*
 * Configures log4j once, in the static initializer, from a log4j.properties resource on the class
 * path. Static level methods then write to the logger named saLogger. If setup fails, the field l
 * stays null and the level methods do nothing. getLog looks the logger up again on every call and
 * returns null only if that lookup throws.
 */
package com.welvitix.uploadreport.common;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 日志操作工具类
 * 
 */
public class LogTools {
    private static final String LOGGER_NAME = "saLogger";
    /**
     * Set once during class initialisation; checking it for null is what makes logging optional.
     */
    private static Logger l = null;
    static {
        try {
            Properties p = new Properties();
            p.load(LogTools.class.getClassLoader().getResourceAsStream(
                    "log4j.properties"));
            // The configuration must be applied before the logger is fetched so that it picks up
            // the configured appenders and levels.
            PropertyConfigurator.configure(p);
            try {
                l = LogManager.getLogger(LOGGER_NAME);
            } catch (Throwable e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Logger getLog() {
        try {
            return LogManager.getLogger(LOGGER_NAME);
        } catch (Throwable t) {
        }
        return null;
    }

    public static void debug(Object info) {
        // Skips silently when setup failed, so callers never need their own null check.
        if (l != null) {
            l.debug(info);
        }
    }

    public static void info(Object info) {
        if (l != null) {
            l.info(info);
        }
    }

    public static void error(Object info) {
        if (l != null) {
            l.error(info);
        }
    }

    public static void fatal(Object info) {
        if (l != null) {
            l.fatal(info);
        }
    }

    public static void warn(Object info) {
        if (l != null) {
            l.warn(info);
        }
    }
}
