package com.welvitix.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into text for the log.
 */
public class ExceptionUtil {

    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
