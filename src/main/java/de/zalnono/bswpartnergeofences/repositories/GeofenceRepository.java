package de.zalnono.bswpartnergeofences.repositories;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import de.zalnono.bswpartnergeofences.database.Database;
import de.zalnono.bswpartnergeofences.database.DatabaseDAO;
import de.zalnono.bswpartnergeofences.model.DBGeofence;

import java.util.List;

/**
 * Repository facade to manage all database actions
 */
public class GeofenceRepository {

    private static GeofenceRepository ourInstance;

    private Database mDatabase;

    /**
     * Returns the singleton instance of the repository
     *
     * @param context Context used for the database
     * @return GeofenceRepository singleton
     */
    public static GeofenceRepository getInstance(Context context) {
        // Only the first call's context reaches the database; later calls get this instance
        // unchanged.
        if(ourInstance == null){
            ourInstance = new GeofenceRepository(context);
        }
        return ourInstance;
    }

    /**
     * Private constructor
     * Initializes the needed context specific database
     *
     * @param context Context; should be ApplicationContext to avoid memory Leaks
     */
    private GeofenceRepository(Context context){
        mDatabase = Database.getDatabase(context);
    }

    /**
     * Adds all geofences to the database
     *
     * @param dbGeofences All geofenes to be inserted
     */
    public void add(final List<DBGeofence> dbGeofences){
        // A null or empty list returns without starting a task.
        if(dbGeofences == null || dbGeofences.size() <= 0){
            return;
        }
        // The insert runs on a background thread, so this method returns before the rows are
        // written.
        new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object[] objects) {
                DatabaseDAO dao = mDatabase.dao();
                dao.insertGeofences(dbGeofences.toArray(new DBGeofence[dbGeofences.size()]));
                return null;
            }
        }.execute();
    }

    /**
     * Removes all geofences from the database
     */
    public void removeAll(){
        // Tasks on the default serial executor run in submission order, so an add queued after
        // removeAll lands after the delete.
        new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object[] objects) {
                mDatabase.dao().deleteAllGeofences();
                return null;
            }
        }.execute();
    }

    /**
     * @return All geofences stored in the database
     */
    public LiveData<List<DBGeofence>> getGeofences(){
        // The LiveData comes straight from the DAO.
        return mDatabase.dao().loadGeofences();
    }

    /**
     * Returns one geofence for the given ID from the database
     *
     * @param geofenceId The id to retrieve the geofence for
     * @return Geofence if found; null otherwise
     */
    public DBGeofence getGeofence(String geofenceId){
        // Unlike add and removeAll, this queries on the calling thread.
        return mDatabase.dao().loadGeofence(geofenceId);
    }
}
