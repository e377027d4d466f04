package de.zalnono.bswpartnergeofences.repositories;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import de.zalnono.bswpartnergeofences.database.Database;
import de.zalnono.bswpartnergeofences.model.LogEntry;

import java.util.List;

/**
 * This repository class handles all database related actions for the internal log database
 */
public class LogRepository {

    private static LogRepository ourInstance;

    private Database mDatabase;

    /**
     * Returns the singleton instance of the repository
     *
     * @param context Context used for the database
     * @return LogRepository singleton
     */
    public static LogRepository getInstance(Context context) {
        // Only the first call's context reaches the database; later calls get this instance
        // unchanged.
        if(ourInstance == null){
            ourInstance = new LogRepository(context);
        }
        return ourInstance;
    }

    /**
     * Private constructor
     * Initializes the needed context specific database
     *
     * @param context Context; should be ApplicationContext to avoid memory Leaks
     */
    private LogRepository(Context context) {
        mDatabase = Database.getDatabase(context);
    }

    /**
     * Adds a new log entry to the databse
     *
     * @param logLevel Int; Loglevel to filter logs
     * @param tag String; Tag of the logging class
     * @param message String; message to be logged
     */
    public void addLogEntry(int logLevel, String tag, String message){
        // The timestamp is taken when this is called, not when the row is written, so a delayed
        // insert keeps the caller's time.
        final LogEntry entry = new LogEntry(System.currentTimeMillis(), tag, logLevel, message);
        new AsyncTask<LogEntry, Object, Object>(){
            @Override
            protected Object doInBackground(LogEntry[] logEntries) {
                // logEntries is the one-element array passed through execute(entry).
                mDatabase.dao().insertLogEntry(logEntries);
                return null;
            }
        }.execute(entry);
    }

    /**
     * Returns all log entries of the given log level and above
     *
     * @param level Int; Log level to filter for
     * @return LiveData; containing a list of all log entries of the log level and above, newest first
     */
    public LiveData<List<LogEntry>> getLogEntries(int level){
        // The LiveData comes straight from the DAO.
        return mDatabase.dao().loadLogEntriesFromLevel(level);
    }

    /**
     * Queues the DAO's deleteAllEntries off the calling thread and returns before it completes.
     */
    public void deleteAllEntries(){
        new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object[] objects) {
                mDatabase.dao().deleteAllEntries();
                return null;
            }
        }.execute();
    }
}
