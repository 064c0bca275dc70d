package com.welbezo.service.logs;

/**
 * The SDK's logger: hands each line to android.util.Log, or to standard error where Android's
 * native log is not there (plain JVM unit tests). A null message is logged as "null".
 */
public class Log {

    public static void v(String tag, String msg) {
        println(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(android.util.Log.ERROR, tag, msg, tr);
    }

    private static void println(int priority, String tag, String msg, Throwable tr) {
        String line = String.valueOf(msg);
        if (tr != null) {
            line += '\n' + android.util.Log.getStackTraceString(tr);
        }
        try {
            android.util.Log.println(priority, tag, line);
        } catch (RuntimeException | LinkageError offDevice) {
            System.err.println(priority + "/" + tag + ": " + line);
        }
    }
}
