package de.zalnono.bswpartnergeofences.tools;

import android.content.Context;
import android.util.Log;

import de.zalnono.bswpartnergeofences.repositories.LogRepository;

/**
 * Writes to android.util.Log and, once initialised, stores every entry at or above the given level in
 * the log database, where LogActivity shows it.
 */
public class Logger {

    private static LogRepository sRepository;
    private static int sLevel = Log.VERBOSE;

    public static void init(Context context, int level) {
        sRepository = LogRepository.getInstance(context.getApplicationContext());
        sLevel = level;
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    private static void log(int level, String tag, String message) {
        // messages may come from Exception.getMessage() and be null
        String text = String.valueOf(message);
        Log.println(level, tag, text);
        if (sRepository != null && level >= sLevel) {
            sRepository.addLogEntry(level, tag, text);
        }
    }
}
