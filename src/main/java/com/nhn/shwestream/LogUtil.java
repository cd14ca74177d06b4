package com.nhn.shwestream;

/**
 * Unlike the android.util.Log calls elsewhere, messages sent here never reach logcat.
 */
public class LogUtil {

    // Logging is disabled; messages are discarded
    public static void log(String tag, String str) {
    }
}
