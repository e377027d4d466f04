/*
 * Room database over the geofence, log and partner tables, stored in local-partner.db at schema
 * version 3 and shared as one lazily created instance.
 */
package de.zalnono.bswpartnergeofences.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import de.zalnono.bswpartnergeofences.model.DBGeofence;
import de.zalnono.bswpartnergeofences.model.LogEntry;
import de.zalnono.bswpartnergeofences.model.Partner;

@androidx.room.Database(entities = {DBGeofence.class, LogEntry.class, Partner.class}, version = 3)
public abstract class Database extends RoomDatabase {

    private static final String TAG = Database.class.getSimpleName();
    private static final String DB_NAME = "local-partner.db";

    private static Database DATABASE = null;

    // Builds the instance on the first call and returns the same one afterwards; later calls
    // ignore their context argument.
    public static Database getDatabase(Context context) {
        if (DATABASE == null) {
            DATABASE = Room.databaseBuilder(context, Database.class, DB_NAME)
                    .addMigrations(MIGRATION_2_3)
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return DATABASE;
    }

    // A version-2 file passes through this step without any SQL being run. A file at any other
    // version with no migration path to 3 is dropped and rebuilt empty by the destructive
    // fallback.
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
        }
    };

    public abstract DatabaseDAO dao();

}
