package de.zalnono.bswpartnergeofences.repositories;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;

import de.zalnono.bswpartnergeofences.backend.BSWService;
import de.zalnono.bswpartnergeofences.backend.request.SOLRRequest;
import de.zalnono.bswpartnergeofences.backend.response.SOLRResponse;
import de.zalnono.bswpartnergeofences.database.Database;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This repository acts as a facade and manages the underlying database and service call.
 * All methods require the context to ensure we have always the latest data
 */
@SuppressWarnings("unchecked")
public class BSWRepository {

    /** Preference key to store the last (successful loaded or used) latitude of the user */
    public static final String PREF_LAST_LATITUDE = "pref.last.latitude";
    /** Preference key to store the last (successful loaded or used) longitude of the user */
    public static final String PREF_LAST_LONGITUDE = "pref.last.longitude";

    private static final String TAG = BSWRepository.class.getSimpleName();

    /**
     * Created on the first call and kept for the process; later calls return this instance
     * whatever context they pass.
     */
    private static BSWRepository ourInstance;

    private BSWService mService;
    private Database mDatabase;

    /**
     * Returns the singleton instance of the repository
     *
     * @param context Context used for the database and preferences
     * @return BSWRepository singleton
     */
    public static BSWRepository getInstance(Context context) {
        // Only the first caller's context reaches BSWService and Database. Pass an application
        // context, because this instance outlives any Activity.
        if(ourInstance == null){
            ourInstance = new BSWRepository(context);
        }
        return ourInstance;
    }

    /**
     * Private constructor
     * Initializes the needed context specific services and databases
     *
     * @param context Context; should be ApplicationContext to avoid memory Leaks
     */
    private BSWRepository(Context context) {
        mService = new BSWService(context);
        mDatabase = Database.getDatabase(context);
    }

    /**
     * Returns a list of all loaded offline and planned partners near the provided coordinates
     * A list containing the nearest and sorted partner is emitted.
     *
     * @param context Context; not used
     * @param latitude Double; the latitude of the user
     * @param longitude Double; the longitude of the user
     * @param requestedPartners int; the amount of partners to return. If the amount is greater, the whole list of partners is returned.
     * @return LiveData containing the nearest and sorted partners
     */
    public LiveData<PartnerCall> getNearestPartners(final Context context,
                                                    final double latitude,
                                                    final double longitude,
                                                    final int requestedPartners){
        // The database read runs in doInBackground; onPostExecute runs on the main thread, so
        // setValue is allowed there.
        final MutableLiveData<PartnerCall> data = new MutableLiveData<>();

        new AsyncTask<Object, Object, List<Partner>>(){

            @Override
            protected List<Partner> doInBackground(Object[] objects) {
                List<Partner> dbPartners = mDatabase.dao().loadPartners();
                List<Partner> nearestPartners = sortAndFilterPartners(dbPartners, latitude, longitude, requestedPartners);
                return nearestPartners;
            }

            @Override
            protected void onPostExecute(List<Partner> nearestPartners) {
                // This path never reports an error; an empty table yields an empty list with
                // hasError false.
                data.setValue(new PartnerCall(false, nearestPartners));
            }
        }.execute();

        return data;
    }

    /**
     * Returns the last successful loaded location
     *
     * @param context; needed to query the preferences
     * @return float array with [0] = latitude, [1] = longitude
     */
    public float[] getLastPosition(final Context context){
        // Only the latitude key is checked, since both keys are always written and removed
        // together. After a fetch has started, this returns null until a successful response
        // stores the new position.
        if(PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_LAST_LATITUDE)){
            float lat = PreferenceManager.getDefaultSharedPreferences(context).getFloat(PREF_LAST_LATITUDE, 0);
            float lon = PreferenceManager.getDefaultSharedPreferences(context).getFloat(PREF_LAST_LONGITUDE, 0);
            return new float[]{lat, lon};
        }
        return null;
    }

    /**
     * Returns a LiveData object emitting the results from the service call
     * The result is filtered to contain only the latest partners near the coordinates
     *
     * @param context Context used for default preferences
     * @param latitude Double; latitude of the user
     * @param longitude Double; longitude of the user
     * @param radiusInKm Int; radius in km to request partners
     * @return LiveData containing the filtered partner list
     */
    public LiveData<PartnerCall> loadPartnersFromWeb(final Context context,
                                              final double latitude,
                                              final double longitude,
                                              final int radiusInKm){

        final MutableLiveData<PartnerCall> data = new MutableLiveData<>();
        // AsyncTask.execute queues tasks on the default serial executor, so this delete finishes
        // before the insert queued in onSuccess. Running either task on a thread pool would let
        // them race and could wipe the fresh rows.
        new DeletePartnersTask(mDatabase).execute();

        // The position is cleared before the request, so after a failed or empty response
        // getLastPosition returns null rather than a position whose partners were just deleted.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(PREF_LAST_LATITUDE);
        editor.remove(PREF_LAST_LONGITUDE);
        editor.apply();

        SOLRRequest request = new SOLRRequest();
        request.setLocation(latitude, longitude, radiusInKm);
        request.setFilter(Collections.singletonList("OFFLINEPARTNER"));
        // Integer.MAX_VALUE as limit asks for every match inside the radius.
        request.setLimit(Integer.MAX_VALUE);

        mService.search(request, new BSWService.BSWCallback<SOLRResponse>() {
            @Override
            public void onSuccess(SOLRResponse response) {
                //insert all the results into db and store the location used
                if(response != null && response.getContentEntities() != null){
                    // The cache and the stored position are updated only when the response carries
                    // entities. A null response posts an empty list without the error flag and
                    // leaves the table empty.
                    new InsertPartnersTask(mDatabase).execute(response.getContentEntities().toArray(new Partner[response.getContentEntities().size()]));
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putFloat(PREF_LAST_LATITUDE, (float)latitude);
                    editor.putFloat(PREF_LAST_LONGITUDE, (float)longitude);
                    editor.apply();

                    // postValue may be called from any thread, unlike setValue.
                    data.postValue(new PartnerCall(false, response.getContentEntities()));
                }else{
                    data.postValue(new PartnerCall(false, new ArrayList<Partner>()));
                }
            }

            @Override
            public void onError(JsonObject error, Object mock, String errorMessage) {
                // Errors carry null partners, so observers must check hasError before reading the
                // list.
                data.postValue(new PartnerCall(true, null));
            }
        });

        return data;
    }

    /**
     * Takes the unfiltered list of agencies, sort them by the distance to the user location
     * and return the requested amount
     *
     * @param dbPartners List of all agencies
     * @param latitude Double; user latitude
     * @param longitude Double; user longitude
     * @param requestedPartners int; the amount of partners needed
     * @return List of sorted and filtered partners
     */
    private static List<Partner> sortAndFilterPartners(List<Partner> dbPartners, double latitude, double longitude, int requestedPartners){
        if(dbPartners == null || dbPartners.size() == 0){
            return new ArrayList<>();
        }
        // The HashSet drops partners that are equal by Partner.equals/hashCode. It loses the
        // order, which the sort below restores.
        List<Partner> filteredPartners = new ArrayList<>(new HashSet<>(dbPartners));
        // Reused output array; distanceBetween writes the distance in metres into index 0.
        float[] results = new float[1];
        // Every partner needs a non-null location here. The distance is written onto the partner
        // objects themselves.
        for(Partner p : filteredPartners){
            Location.distanceBetween(latitude, longitude,
                    p.getLocation().getLatitude(),
                    p.getLocation().getLongitude(), results);
            p.setDistanceToUser(results[0]);
        }
        Collections.sort(filteredPartners, new Comparator<Partner>() {
            @Override
            public int compare(Partner o1, Partner o2) {
                float distanceToUser1 = o1.getDistanceToUser();
                float distanceToUser2 = o2.getDistanceToUser();
                // Ascending, so the nearest comes first. Equal distances compare as 0 and keep
                // their relative order, because Collections.sort is stable.
                return distanceToUser1 > distanceToUser2 ? 1 : (distanceToUser2 > distanceToUser1 ? -1 : 0);
            }
        });
        // Returns a view backed by filteredPartners. With 30 partners and 20 requested, the first
        // 20 come back; with 5 partners, all 5. A negative count makes subList throw.
        return filteredPartners.subList(0, Math.min(requestedPartners, filteredPartners.size()));
    }

    /**
     * Callback helper method to sort a list of partners into a map, sorted by Location object
     * @param partners list of all partners nearby
     * @return generated map
     */
    private static Map<Partner.Location, List<Partner>> groupPartners(List<Partner> partners){
        Map<Partner.Location, List<Partner>> filteredPartners = new HashMap<>();
        if(partners == null){
            return filteredPartners;
        }
        for(Partner p : partners){
            // Partners without a location are skipped, so they never become a map key.
            if(p.getLocation() == null){
                continue;
            }
            if(!filteredPartners.containsKey(p.getLocation())){
                filteredPartners.put(p.getLocation(), new ArrayList<Partner>());
            }
            filteredPartners.get(p.getLocation()).add(p);
        }
        // Replacing the value of an existing key is not a structural change, so putting while
        // iterating keySet does not throw ConcurrentModificationException. Adding a new key here
        // would.
        Set<Partner.Location> locations = filteredPartners.keySet();
        for(Partner.Location l : locations){
            filteredPartners.put(l, filteredPartners.get(l) != null ? Utils.removePartnerDuplicates(filteredPartners.get(l)) : null);
        }
        return filteredPartners;
    }

    /**
     * Inserts all partners into the database
     * The old ones from the last fetchrequest are replaced
     */
    private static class InsertPartnersTask extends AsyncTask<Partner, Object, Boolean>{

        private final Database database;

        private InsertPartnersTask(Database database) {
            this.database = database;
        }

        /**
         * The partners arrive as the array built from the response list in onSuccess.
         */
        @Override
        protected Boolean doInBackground(Partner... partners) {
            database.dao().insertPartners(partners);
            return true;
        }
    }

    /**
     * Deletes all offline and planned partners from the database
     */
    private static class DeletePartnersTask extends AsyncTask<Object, Object, Boolean>{

        private final Database database;

        private DeletePartnersTask(Database database) {
            this.database = database;
        }

        @Override
        protected Boolean doInBackground(Object... voids) {
            database.dao().deleteAllPartners();
            return true;
        }
    }

    /**
     * This class wraps the partners to display and a optionally given error flag
     */
    public static class PartnerCall {

        /**
         * When hasError is true, partners is null; otherwise partners is non-null and may be
         * empty.
         */
        public List<Partner> partners;
        public boolean hasError;

        PartnerCall(boolean hasError, List<Partner> partners){
            this.partners = partners;
            this.hasError = hasError;
        }
    }
}
