/*
 * Offers static log calls that take a tag, a message and optionally a Throwable. Callers still
 * evaluate their arguments, but nothing is written anywhere.
 */
package com.landetia.efoil.firmware;

/** Logging is disabled; every method here does nothing. */
public class Logger {
    

    public static void logDebug(String tag, String msg)
    {
    }

    public static void logDebugWithError(String tag, String msg, Throwable tr)
    {
    }

    public static void logInfo(String tag, String msg)
    {
    }

    public static void logInfoWithError(String tag, String msg, Throwable tr)
    {
    }

    public static void logWarning(String tag, String msg)
    {
    }

    public static void logError(String tag, String msg)
    {
    }

    public static void logVerbose(String tag, String msg)
    {
    }

    public static void logWtf(String tag, String msg)
    {
    }
}
