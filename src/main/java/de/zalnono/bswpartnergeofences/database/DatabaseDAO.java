/*
 * Room data access for the three tables: inserts, reads and bulk deletes. The LiveData queries
 * rerun whenever their table changes, while the plain methods run once on the calling thread.
 */
package de.zalnono.bswpartnergeofences.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import de.zalnono.bswpartnergeofences.model.DBGeofence;
import de.zalnono.bswpartnergeofences.model.LogEntry;
import de.zalnono.bswpartnergeofences.model.Partner;

import java.util.List;

@Dao
public interface DatabaseDAO {

    /**
     * Room's default conflict strategy aborts, so inserting a row whose primary key already exists
     * throws.
     */
    @Insert
    void insertGeofences(DBGeofence... geofences);

    @Insert
    void insertLogEntry(LogEntry... log);

    @Insert
    void insertPartners(Partner... partners);

    @Query("SELECT * FROM geofences")
    LiveData<List<DBGeofence>> loadGeofences();

    /**
     * Returns null when no geofence has that name.
     */
    @Query("SELECT * FROM geofences WHERE name = :name LIMIT 1")
    DBGeofence loadGeofence(String name);

    @Query("SELECT * FROM partners")
    List<Partner> loadPartners();

    @Query("SELECT * FROM logentries ORDER BY timestamp DESC LIMIT :limit")
    LiveData<List<LogEntry>> loadLogEntries(int limit);

    /**
     * Entries of the given android.util.Log level and above, newest first.
     */
    @Query("SELECT * FROM logentries WHERE level >= :level ORDER BY timestamp DESC")
    LiveData<List<LogEntry>> loadLogEntriesFromLevel(int level);

    @Query("DELETE from geofences")
    void deleteAllGeofences();

    @Query("DELETE from logentries")
    void deleteAllEntries();

    @Query("DELETE from partners")
    void deleteAllPartners();

    /**
     * Deletes each partner not saved strictly after timestamp and returns how many rows went. For
     * example, rows saved at 100, 150 and 200 with timestamp 150 lose the first two, and the call
     * returns 2.
     */
    @Query("DELETE from partners where id not in (select id from partners where saveTimestamp > :timestamp)")
    int deleteOldPartners(long timestamp);
}
