/*
 * Runs as a foreground service that keeps the device's geofences in step with nearby partner
 * locations, and offers alarms that re-enter it to post a partner notification. A rebuild starts
 * from an ACTION_START_OR_STOP intent. It takes a position from the intent or from
 * LegacyLocationProvider, clears all registered fences, loads partners from the web or from the
 * local repository, clusters them, and registers one fence per cluster plus one outer exit fence,
 * the out box. The static IS_UPDATING flag allows one rebuild at a time, and stopTask only ends
 * the service once that flag is cleared. Alarms re-run the rebuild every 24 hours or after
 * failures, and a per-fence alarm sends ACTION_SHOW_NOTIFICATION after the configured minimum time
 * in a fence.
 */
package de.zalnono.bswpartnergeofences.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.zalnono.bswpartnergeofences.R;
import de.zalnono.bswpartnergeofences.model.Cluster;
import de.zalnono.bswpartnergeofences.model.DBGeofence;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.repositories.BSWRepository;
import de.zalnono.bswpartnergeofences.repositories.GeofenceRepository;
import de.zalnono.bswpartnergeofences.tools.Clusterizer;
import de.zalnono.bswpartnergeofences.tools.LegacyLocationProvider;
import de.zalnono.bswpartnergeofences.tools.LocationProvider;
import de.zalnono.bswpartnergeofences.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Extends LifecycleService so the service itself can own the LiveData observers used for partner
 * loading; those observers are removed when the service is destroyed.
 */
public class GeofenceService extends LifecycleService {

    private static final String TAG = GeofenceService.class.getSimpleName();

    /**
     * Intent extras for a known position; when both are present the service skips the location
     * lookup and rebuilds around that point.
     */
    public static final String EXTRA_LATITUDE = "extra.latitude";
    public static final String EXTRA_LONGITUDE = "extra.longitude";
    /**
     * Label for what triggered a rebuild; it is shown in the reset notification, and the value
     * SRC_EXIT_BOUNDS allows reuse of locally stored partners.
     */
    public static final String EXTRA_SRC = "extra.src";


    /**
     * Partner alerts use CHANNEL_ID; foreground and progress notifications use CHANNEL_ID_TASK.
     * Both channels are created in onCreate on Android O and later.
     */
    static final String CHANNEL_ID = "channel.vor.ort";
    static final String CHANNEL_ID_TASK = "channel.vor.ort.calc";

    /**
     * Fixed id of the foreground notification, so every startForeground call replaces the same
     * notification.
     */
    private static final int SERVICE_ID = 43234;
    private static final String EXTRA_PARTNER = "extra.partner";
    private static final String EXTRA_ID = "extra.id";

    private static final String ACTION_START_OR_STOP = "action.start.stop.geofence.service";
    private static final String ACTION_SHOW_NOTIFICATION = "action.show.notification";
    /**
     * Retry counter carried through recreation alarms; when absent, onStart treats the run as the
     * first try (1).
     */
    private static final String EXTRA_TRIES = "extra.tries";

    /**
     * Request id of the outer exit fence; it also forms the preference key suffix for that fence's
     * debug text.
     */
    public static final String ID_OUT_BOX = "OUT_BOX";


    public static final String SRC_UNKNOWN = "src.unknown";
    public static final String SRC_EXIT_BOUNDS = "src.exit.bounds";

    /**
     * Caches one broadcast PendingIntent per request code for the life of the process, so removing
     * fences passes the same PendingIntent that was used to add them.
     */
    private static Map<Integer, PendingIntent> GEOFENCE_PENDING_INTENT_MAP = new HashMap<>();

    /**
     * Request codes 23 and 24 keep the partner fences and the out box apart, so each group is
     * registered and removed under its own PendingIntent.
     */
    private static final int REQUEST_CODE_PARTNER = 23;
    private static final int REQUEST_CODE_OUT_BOX = REQUEST_CODE_PARTNER + 1;
    /**
     * A retry is scheduled only while tries is at most 5; with tries^3 minutes the waits are 1, 8,
     * 27, 64 and 125 minutes, then no further alarm.
     */
    private static final int MAX_TRIES = 5;

    /**
     * Chooses which transitions the partner fences report and which initial trigger their request
     * uses: DWELL waits the loitering delay, ENTER_EXIT reports entering and leaving.
     */
    public enum Mode {
        DWELL,
        ENTER_EXIT
    }

    /**
     * Fixed value; every branch that checks MODE therefore takes the ENTER_EXIT path.
     */
    public static final Mode MODE = Mode.ENTER_EXIT;
    /**
     * Process-wide flag shared by all service instances. It is set when a rebuild starts and
     * cleared by the callback that ends it; a start request while it is set returns without work.
     */
    private static boolean IS_UPDATING = false;
    private GeofenceRepository mGeofenceRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        mGeofenceRepository = GeofenceRepository.getInstance(getApplicationContext());
        // The channels must exist before onStart calls startForeground with CHANNEL_ID_TASK.
        createNotificationChannel();
    }

    /**
     * Dispatches on the intent action; a null intent or any other action is ignored.
     */
    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        super.onStart(intent, startId);

        if(intent != null && ACTION_START_OR_STOP.equals(intent.getAction())) {

            int tries = intent.getIntExtra(EXTRA_TRIES, 1);
            String src = intent.hasExtra(EXTRA_SRC) ? intent.getStringExtra(EXTRA_SRC) : SRC_UNKNOWN;
            // Falls back to a default configuration when none is stored.
            GeofenceConfiguration config = GeofenceConfiguration.load(this);

            if(config == null) {
                config = new GeofenceConfiguration();
            }

            if(!config.isEnabled()) {
                // Started with startForegroundService() on O+, so it goes foreground before it stops.
                startForeground(SERVICE_ID, getForegroundNotification(this, CHANNEL_ID_TASK));
                stopTask();
                return;
            }

            // Only one rebuild runs at a time: a request that arrives while a rebuild is running
            // is dropped, together with its tries and position.
            if(IS_UPDATING) {
                return;
            }

            // The flag is set before the asynchronous work starts, so any start request arriving
            // meanwhile sees it.
            IS_UPDATING = true;


            // Foreground state is entered before the asynchronous work, so the service keeps
            // running while location and partner data load.
            startForeground(SERVICE_ID, getForegroundNotification(this, CHANNEL_ID_TASK));
            Logger.v(TAG, "setup geofences - tries: " + tries);

            if(intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {

                double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0d);
                double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0d);

                // After this, the intent object no longer carries the position that has just been
                // read.
                intent.removeExtra(EXTRA_LATITUDE);
                intent.removeExtra(EXTRA_LONGITUDE);

                clearOrSetupGeofences(config, latitude, longitude, tries, src);

            } else {
                // Without a position the device location is looked up first; that lookup then
                // continues in the position overload or schedules a retry.
                clearOrSetupGeofences(config, tries, src);
            }


        } else if (intent != null && ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {


            // Goes foreground before checking the configuration, so the service that the alarm
            // started is in the foreground even when it stops right away.
            startForeground(SERVICE_ID, getForegroundNotification(this, CHANNEL_ID_TASK));
            GeofenceConfiguration config = GeofenceConfiguration.load(this);

            if(config == null) {
                config = new GeofenceConfiguration();
            }

            // A disabled configuration stops the service without showing the notification.
            if(!config.isEnabled()) {
                stopTask();
                return;
            }

            // The id is the fence request id that getNotificationPendingIntent put into the alarm
            // intent.
            String id = intent.getStringExtra(EXTRA_ID);

            Logger.i(TAG, "Showing notification for: '"+id+"'");
            GeofenceNotifications.showNotification(this, id, CHANNEL_ID);
            stopTask();
        }

    }

    /**
     * stopForeground(true) also removes the progress notification before the service stops itself.
     */
    private void stopTask() {
        // A rebuild still waiting for its result keeps the service; it stops it when it ends.
        if(IS_UPDATING) {
            return;
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Restarts the rebuild only when geofencing is enabled. Returns false when location permission
     * is missing, and true otherwise, including when geofencing is disabled.
     */
    public static boolean onRestart(Context context) {

        if(GeofenceConfiguration.load(context).isEnabled()) {
            return startOrStopGeofenceService(context, GeofenceConfiguration.load(context), "restart");
        } else {
            return true;
        }

    }

    /**
     * Persists enabled=true before starting, so the onStart that follows reads an enabled
     * configuration; the passed config is changed in place.
     */
    public static boolean startService(Context context, GeofenceConfiguration config) {
        config.isEnabled(true);
        GeofenceConfiguration.store(context, config);
        return startOrStopGeofenceService(context, config, "start");
    }

    /**
     * Marks geofencing disabled and removes all registered fences. A service that is already
     * running stops only when it handles its next start request and reads the flag.
     */
    public static void stopService(Context context) {

        GeofenceConfiguration config = GeofenceConfiguration.load(context);
        config.isEnabled(false);
        GeofenceConfiguration.store(context, config);

        removeAllGeofences(context, LocationServices.getGeofencingClient(context), GeofenceRepository.getInstance(context));
    }

    /**
     * Returns false without starting anything when location permission is missing. On Android O
     * and later it uses startForegroundService, which requires the service to call startForeground
     * soon after it starts.
     */
    private static boolean startOrStopGeofenceService(final Context context, final GeofenceConfiguration config, String src) {

        if(!LocationProvider.hasPermission(context)) {
            return false;
        }

        Intent serviceIntent = new Intent(context, GeofenceService.class);
        serviceIntent.setAction(ACTION_START_OR_STOP);
        serviceIntent.putExtra(EXTRA_SRC, src);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        return true;
    }

    /**
     * Same as the overload above but attaches a known position, so the service skips the location
     * lookup.
     */
    private static boolean startOrStopGeofenceService(final Context context, final GeofenceConfiguration config, Location lastLocation, String src) {

        if(!LocationProvider.hasPermission(context)) {
            return false;
        }

        Intent intent = new Intent(context, GeofenceService.class);
        intent.setAction(ACTION_START_OR_STOP);
        intent.putExtra(GeofenceService.EXTRA_LATITUDE, lastLocation.getLatitude());
        intent.putExtra(GeofenceService.EXTRA_LONGITUDE, lastLocation.getLongitude());
        intent.putExtra(EXTRA_SRC, src);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        return true;
    }

    /**
     * Rebuilds around a known position. It clears all fences first, then rebuilds from locally
     * stored partners when the position is still close to the last fetch point, or fetches
     * partners from the web. Each outcome handled below ends by clearing IS_UPDATING and calling
     * stopTask, either here or in the instance setupGeofences observer.
     */
    private void clearOrSetupGeofences(final GeofenceConfiguration config, final double latitude, final double longitude, final int tries, String src) {

        GeofenceNotifications.showResetNotification(this, config, "Recreation", "recreating geofences - tries: " + tries + " (src: "+src+")", CHANNEL_ID_TASK);

        // Stores the configuration as loaded or defaulted. In the next call the null last argument
        // selects the static setupGeofences overload that takes a cluster list, because the int
        // overload cannot take null.
        GeofenceConfiguration.store(this, config);

        // a position of 0/0 removes all existing geofences
        setupGeofences(this, config, mGeofenceRepository, 0d, 0d, null);

        // fetchRadius is in kilometres; both the log line and the 0.75 comparison below use it in
        // that unit.
        final int fetchRadius = config.getFetchRadius();
        final int maxFenceCount = config.getMaxFenceCount();

        Logger.i(TAG, String.format(Locale.ENGLISH, "FETCH_RADIUS: %d km", fetchRadius));

        /*
         *    Ausrechnen ob wir uns am neuen Punkt befinden
         */

        float[] pre_latLng = BSWRepository.getInstance(this).getLastPosition(this);


        // Local reuse applies only to rebuilds triggered by leaving the out box, and only when a
        // last fetch position is stored; index 0 is latitude and index 1 is longitude, as passed
        // to distanceBetween.
        if(pre_latLng != null && SRC_EXIT_BOUNDS.equals(src)) {

            float[] results = new float[1];
            Location.distanceBetween(pre_latLng[0], pre_latLng[1], latitude, longitude, results);

            // Reuses local data when the device has moved less than 75% of the fetch radius from
            // the last fetch point. For example, with a 10 km fetch radius a move of 6 km stays
            // local (6 < 7.5), while a move of 8 km fetches from the web again.
            float diff_km = Math.abs(results[0])/1000f;
            float radius = fetchRadius *.75f;
            if(diff_km < radius) {
                Logger.i(TAG, String.format(Locale.getDefault(), "recreating from local database (%f < %f)", diff_km, radius));
                // recreate geofences based on database, not web
                setupGeofences(this, config, mGeofenceRepository, latitude, longitude, maxFenceCount);
                return;
            } else {
                Logger.i(TAG, String.format(Locale.getDefault(), "recreating from web (%f >= %f)", diff_km, radius));
            }
        }

        // Fetches partners within fetchRadius of the position; the observer runs on each emission
        // while the service lifecycle is active.
        BSWRepository.getInstance(getApplicationContext()).loadPartnersFromWeb(getApplicationContext(), latitude, longitude, fetchRadius)
                .observe(this, new Observer<BSWRepository.PartnerCall>() {
                    @Override
                    public void onChanged(BSWRepository.PartnerCall partnerCall) {

                        // Success requires a non-null call with a partner list and no error flag;
                        // anything else counts as a failed try.
                        if(partnerCall != null && partnerCall.partners != null && !partnerCall.hasError) {

                            // With no partners, the null cluster list selects the branch that
                            // registers only a fixed 20 km exit fence around the position.
                            if(partnerCall.partners.size() == 0) {
                                Logger.v(TAG, "no partners in current area");

                                setupGeofences(GeofenceService.this, config, mGeofenceRepository, latitude, longitude, null);

                                // Both success branches schedule a routine rebuild 24 hours later
                                // (86,400,000 ms), with tries reset to 1.
                                scheduleRecreatingAlarm(GeofenceService.this, config, 1000 * 60 * 60 * 24, 1, "default time reset");
                                Logger.v(TAG, "recreating fences in 24 hours");

                                IS_UPDATING = false;
                                stopTask();

                            } else {
                                // Builds the fences from the repository through
                                // getNearestPartners; IS_UPDATING is cleared in that observer
                                // rather than here, so the service stays until the fences are
                                // built.
                                setupGeofences(GeofenceService.this, config, mGeofenceRepository, latitude, longitude, maxFenceCount);

                                scheduleRecreatingAlarm(GeofenceService.this, config, 1000 * 60 * 60 * 24, 1, "default time reset");
                                Logger.v(TAG, "recreating fences in 24 hours");
                            }

                        } else {

                            // Failure path: the delay grows with tries. For example, tries 3 waits
                            // 27 minutes and the next alarm carries tries 4; a failure at tries 6
                            // schedules nothing.
                            if(tries <= MAX_TRIES) {
                                // retry after tries^3 minutes
                                long delay = (long) (60000d * Math.pow(tries, 3));
                                Logger.e(TAG, "retrying in " + delay + "ms");
                                scheduleRecreatingAlarm(GeofenceService.this, config, delay, tries + 1, "failed setup");
                            }

                            IS_UPDATING = false;
                            stopTask();
                        }
                    }
                });
    }

    /**
     * Overload without a position; the service then looks up the location when the alarm fires.
     */
    public static void scheduleRecreatingAlarm(Context context, GeofenceConfiguration config, long time, int tries, String src) {
        scheduleRecreatingAlarm(context, config, time, tries, null, src);
    }

    /**
     * Every recreation alarm uses request code 2 and the same action, so a new schedule replaces
     * the pending recreation alarm, and FLAG_UPDATE_CURRENT replaces its extras. At most one
     * recreation is pending. time is a delay in ms from now, and RTC does not wake the device, so
     * the alarm fires at the next wake after that time.
     */
    public static void scheduleRecreatingAlarm(Context context, GeofenceConfiguration config, long time, int tries, Location location, String src) {

        Log.d(TAG, "schedule in " + time + "ms");

        Intent intent = new Intent(context, GeofenceService.class);
        intent.setAction(ACTION_START_OR_STOP);
        intent.putExtra(EXTRA_TRIES, tries);
        intent.putExtra(EXTRA_SRC, src);

        if(location != null) {
            intent.putExtra(EXTRA_LATITUDE, location.getLatitude());
            intent.putExtra(EXTRA_LONGITUDE, location.getLongitude());
        }

        PendingIntent pendingIntent;
        // On Android S and later a foreground-service PendingIntent is used, and the mutability
        // flag is stated explicitly, which S requires.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getForegroundService(context, 2, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() +  time, pendingIntent);
        }
    }

    /**
     * Schedules ACTION_SHOW_NOTIFICATION for this fence id after the configured minimum time in a
     * fence, waking the device. The pending intent is keyed by the id, so each fence has its own
     * alarm, and scheduling the same id again moves that fence's alarm.
     */
    public static void scheduleNotificationAlarm(Context context, GeofenceConfiguration config, String id) {
        PendingIntent pendingIntent = getNotificationPendingIntent(context, id);

        long time = System.currentTimeMillis() + config.getMinTimeInFence();
        Logger.i(TAG, String.format("Scheduling notification for '%s' at %s", id, DateTimeFormat.shortTime().print(new DateTime(time))));


        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    /**
     * Cancels the alarm for this id. It matches because getNotificationPendingIntent builds an
     * equal intent with the same request code; extras are not part of the match.
     */
    public static void unscheduleNotificationAlarm(Context context, GeofenceConfiguration config, String id) {
        PendingIntent pendingIntent = getNotificationPendingIntent(context, id);

        Logger.i(TAG, String.format("Unschedule notification for '%s'", id));

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The id must be a decimal integer string because it becomes the request code: fence id "3"
     * gives request code 103, which for non-negative ids stays clear of the recreation alarm's
     * code 2. A non-numeric id throws NumberFormatException.
     */
    @NonNull
    private static PendingIntent getNotificationPendingIntent(Context context, String id) {
        PendingIntent pendingIntent;
        Intent intent = new Intent(context, GeofenceService.class);
        intent.setAction(ACTION_SHOW_NOTIFICATION);
        intent.putExtra(EXTRA_ID, id);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getForegroundService(context, Integer.parseInt(id) + 100, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, Integer.parseInt(id) + 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Rebuild without a known position: asks LegacyLocationProvider for one location and continues
     * with the position overload, keeping tries and src. A failed lookup schedules a retry in the
     * same way as a failed fetch and ends this run.
     */
    private void clearOrSetupGeofences(final GeofenceConfiguration config, final int tries, final String src) {

        LegacyLocationProvider provider = new LegacyLocationProvider();

        provider.getLocation(this, new LegacyLocationProvider.Callback() {

            @Override
            public void onFinished(boolean success, Location location) {
                // A null location counts as a failure even when success is true.
                if(!success || location == null) {
                    if(tries <= MAX_TRIES) {
                        // retry after tries^3 minutes
                        long delay = (long) (60000d * Math.pow(tries, 3));
                        GeofenceService.scheduleRecreatingAlarm(GeofenceService.this, config, delay, tries + 1, "location error");
                    }
                    IS_UPDATING = false;
                    stopTask();
                } else {
                    clearOrSetupGeofences(config, location.getLatitude(), location.getLongitude(), tries, src);
                }
            }
        });
    }




    /**
     * Loads locally stored partners near the position with no count limit (Integer.MAX_VALUE),
     * clusters them, and registers the fences. Clearing IS_UPDATING and stopping in this observer
     * is what ends a successful rebuild.
     */
    private void setupGeofences(final Context context, final GeofenceConfiguration config, final GeofenceRepository geofenceRepository, final double latitude, final double longitude, final int maxFenceCount) {

        BSWRepository.getInstance(context)
                .getNearestPartners(context, latitude, longitude, Integer.MAX_VALUE)
                .observe(this, new Observer<BSWRepository.PartnerCall>() {
                    @Override
                    public void onChanged(BSWRepository.PartnerCall partnerCall) {

                        // A null call passes null partners to Clusterizer. The limit is
                        // maxFenceCount-1 because the out box is registered in addition to the
                        // returned clusters.
                        List<Cluster> clusters = Clusterizer.clusterize(config, partnerCall != null ? partnerCall.partners : null, new LatLng(latitude, longitude), maxFenceCount-1);

                        setupGeofences(context, config, geofenceRepository, latitude, longitude, clusters);
                        IS_UPDATING = false;
                        stopTask();
                    }
                });
    }

    /**
     * Registers fences for a position. Exactly 0/0 removes everything; a non-empty cluster list
     * gives one fence per cluster plus an out box that encloses them all; a null or empty list
     * gives only a 20 km out box.
     */
    private static void setupGeofences(Context context, GeofenceConfiguration config, GeofenceRepository geofenceRepository, double latitude, double longitude, List<Cluster> clusters) {

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);

        if(latitude == 0 && longitude == 0) {
            removeAllGeofences(context, geofencingClient, geofenceRepository);
            return;
        }

        // Configuration values are read once, so the logs and the fences use the same numbers; the
        // cooldown values are only logged in this method.
        final long DWELL_TIME_MS = config.getMinTimeInFence();
        final int GEOFENCE_RADIUS_IN_METERS_MAX = config.getFenceRadius();
        final boolean USE_NOTIFICATION_COOLDOWN = config.isNotificationCooldownEnabled();
        final long NOTIFICATION_COOLDOWN_ALL = config.getNotificationCoolDownAll();
        final long NOTIFICATION_COOLDOWN_PARTNER = config.getNotificationCoolDownParter();

        // Largest distance from the position to any cluster center; the initial -1 is replaced by
        // the first distance, because distances are never negative.
        float max_distance_in_meters = -1f;
        if(clusters != null && clusters.size() > 0) {

            float[] results = new float[1];

            for (Cluster cluster : clusters) {

                Location.distanceBetween(latitude, longitude, cluster.getCenter().latitude, cluster.getCenter().longitude, results);

                if(Math.abs(results[0]) > max_distance_in_meters) {
                    max_distance_in_meters = Math.abs(results[0]);
                }
            }

            List<Geofence> geofences = new ArrayList<>();
            List<DBGeofence> dbGeofences = new ArrayList<>();
            List<Geofence> outBoxes = new ArrayList<>();
            List<DBGeofence> dbOutBoxes = new ArrayList<>();

            Logger.i(TAG, String.format(Locale.ENGLISH, "%d partners found, creating geofences", clusters.size()));
            Logger.i(TAG, String.format(Locale.ENGLISH, "dwell time: %d seconds", DWELL_TIME_MS / 1000));
            Logger.i(TAG, String.format(Locale.ENGLISH, "geofence radius: %d meter", GEOFENCE_RADIUS_IN_METERS_MAX));

            Logger.i(TAG, String.format(Locale.ENGLISH, "max distance: %.2f meter", max_distance_in_meters));

            Logger.i(TAG, String.format(Locale.ENGLISH, "use cooldown: %s", String.valueOf(USE_NOTIFICATION_COOLDOWN)));
            // Cooldowns in ms are shown in whole hours through integer division; for example,
            // 5,400,000 ms prints 1.
            Logger.i(TAG, String.format(Locale.ENGLISH, "cooldown (all): %d hours", NOTIFICATION_COOLDOWN_ALL/(1000 * 60 * 60)));
            Logger.i(TAG, String.format(Locale.ENGLISH, "cooldown (partner): %d hours", NOTIFICATION_COOLDOWN_PARTNER/(1000 * 60 * 60)));

            // Partner fences get ENTER and EXIT transitions because MODE is ENTER_EXIT. The out
            // box created next is centred on the position, with a radius equal to the farthest
            // centre distance plus the fence radius. For example, 4200.7 m and 200 m give
            // (int)4200.7 + 200 = 4400 m.
            createGeofenceForPlaces(context, geofences, dbGeofences, clusters, GEOFENCE_RADIUS_IN_METERS_MAX, DWELL_TIME_MS, MODE == Mode.DWELL ? Geofence.GEOFENCE_TRANSITION_DWELL : Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);


            // out box
            createGeofence(context, outBoxes, dbOutBoxes, ID_OUT_BOX, ID_OUT_BOX, latitude, longitude, (int) max_distance_in_meters + GEOFENCE_RADIUS_IN_METERS_MAX, DWELL_TIME_MS, Geofence.GEOFENCE_TRANSITION_EXIT);
            // Each group is registered separately and reaches the repository only after its own
            // registration succeeds.
            addGeofences(context, geofencingClient, geofenceRepository, geofences, dbGeofences, outBoxes, dbOutBoxes);

        } else {

            // In this branch the out box has a fixed radius of 20000 m, whatever the configured
            // fetch radius.
            int maxFetchRadiusInKM = config.getFetchRadius();

            Logger.i(TAG, "No partners found, creating single max geofence");
            Logger.i(TAG, String.format(Locale.ENGLISH, "geofence radius: %d", maxFetchRadiusInKM * 1000));

            List<Geofence> outBoxes = new ArrayList<>();
            List<DBGeofence> dbOutBoxes = new ArrayList<>();
            createGeofence(context, outBoxes, dbOutBoxes, ID_OUT_BOX, ID_OUT_BOX,latitude, longitude, 20000, DWELL_TIME_MS, Geofence.GEOFENCE_TRANSITION_EXIT);
            // Null partner lists make addGeofences skip the partner registration.
            addGeofences(context, geofencingClient, geofenceRepository, null, null, outBoxes, dbOutBoxes);

        }
    }

    /**
     * Builds one test partner at the given point with id Integer.MAX_VALUE - i (i 1 gives
     * 2147483646) and maps its location to a new single-entry list, replacing any list the map
     * already holds for that key.
     */
    private static void addDebugPartner(Map<Partner.Location, List<Partner>> partners, int i, float latitude, float longitude, String name, String gutschein, boolean getraenk, String street_number) {
        Partner.Location loc = new Partner.Location(latitude, longitude);

        List<Partner> partnerList = new ArrayList<>();
        Partner partner = new Partner(Integer.MAX_VALUE - i, String.valueOf(Integer.MAX_VALUE - i), name, gutschein, getraenk, street_number, false, true, loc);
        partnerList.add(partner);
        partners.put(loc, partnerList);
    }

    /**
     * Fence ids are each cluster's position in the list as a string ("0", "1", ...), which
     * getNotificationPendingIntent later parses as a number. Each radius is the cluster radius
     * plus 30 m, truncated; for example, 85.6 gives 115.
     */
    private static void createGeofenceForPlaces(Context context, List<Geofence> geofences, List<DBGeofence> dbGeofences, List<Cluster> places, int geofenceRadius, long dwellTimeMs, int geofenceTransition) {

        int index = 0;
        for (Cluster cluster : places) {
            List<Partner> partners = cluster.getPartner();

            createGeofence(context, geofences, dbGeofences, String.valueOf(index), Partner.toStringFormat(partners), cluster.getCenter().latitude, cluster.getCenter().longitude, (int)(cluster.getRadius() + 30), dwellTimeMs, geofenceTransition);
            index++;
        }
    }

    /**
     * Adds the built fence, its repository row and a preference entry "fence_<id>" holding
     * debugText. If the builder throws, the exception is logged and nothing is added for that id.
     * dwellTimeMs is cast to int, which holds delays up to about 24.8 days.
     */
    private static void createGeofence(Context context, List<Geofence> geofences, List<DBGeofence> dbGeofences, String id, String debugText, double latitude, double longitude, int geofenceRadius, long dwellTimeMs, int geofenceTransition) {

        try {
            geofences.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(id)

                    .setCircularRegion(
                            latitude,
                            longitude,
                            geofenceRadius
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(geofenceTransition)
                    .setLoiteringDelay((int) dwellTimeMs)
                    .build());

            dbGeofences.add(new DBGeofence(id, latitude, longitude, geofenceRadius));

            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("fence_" + id, debugText)
                    .apply();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * Initial trigger ENTER makes a partner fence fire right away when the device is already
     * inside it at registration.
     */
    @NonNull
    private static GeofencingRequest getGeofencingRequestPartners(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(MODE == Mode.DWELL ? GeofencingRequest.INITIAL_TRIGGER_DWELL : GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Initial trigger EXIT makes the out box fire right away when the device is already outside it
     * at registration.
     */
    @NonNull
    private static GeofencingRequest getGeofencingRequestBoundary(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Returns the cached PendingIntent for the request code, creating and caching it on first use;
     * its broadcast goes to GeofenceReceiver.
     */
    @NonNull
    private static PendingIntent getGeofencePendingIntent(Context context, int requestCode) {

        if(GEOFENCE_PENDING_INTENT_MAP.get(requestCode) != null) {
            return GEOFENCE_PENDING_INTENT_MAP.get(requestCode);
        }

        Intent intent = new Intent(context, GeofenceReceiver.class);

        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            GEOFENCE_PENDING_INTENT_MAP.put(requestCode, PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            GEOFENCE_PENDING_INTENT_MAP.put(requestCode, PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        }

        return GEOFENCE_PENDING_INTENT_MAP.get(requestCode);
    }


    /**
     * Requires fine location permission; without it an error notification is shown and nothing is
     * registered. Partner and boundary fences go out as two requests with different
     * PendingIntents. Each success clears the error notification and stores its own rows, and only
     * a GEOFENCE_NOT_AVAILABLE failure shows the error notification.
     */
    private static void addGeofences(final Context context, GeofencingClient geofencingClient, final GeofenceRepository geofenceRepository, final List<Geofence> partnerGeofences, final List<DBGeofence> dbGeofences, final List<Geofence> boundaryGeofences, final List<DBGeofence> boundaryDBGeofences) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.w(TAG, "no location permission!");
            GeofenceNotifications.showErrorNoGeofences(context, CHANNEL_ID_TASK);
            return;
        }


        if(partnerGeofences != null && partnerGeofences.size() > 0 && dbGeofences != null) {
            geofencingClient.addGeofences(getGeofencingRequestPartners(partnerGeofences), getGeofencePendingIntent(context, REQUEST_CODE_PARTNER))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger.d(TAG, String.format(Locale.ENGLISH, "%d partner geofences successfully created", partnerGeofences.size()));
                            GeofenceNotifications.removeErrorNoGeofences(context);
                            geofenceRepository.add(dbGeofences);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Logger.e(TAG, "Error while creating partner geofences: " + e.getMessage());
                            if (e instanceof ApiException && ((ApiException) e).getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                                GeofenceNotifications.showErrorNoGeofences(context, CHANNEL_ID_TASK);
                            }
                        }
                    });
        }

        if(boundaryGeofences != null && boundaryGeofences.size() > 0 && boundaryDBGeofences != null) {
            geofencingClient.addGeofences(getGeofencingRequestBoundary(boundaryGeofences), getGeofencePendingIntent(context, REQUEST_CODE_OUT_BOX))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger.d(TAG, String.format(Locale.ENGLISH, "%d boundary geofences successfully created", boundaryGeofences.size()));
                            GeofenceNotifications.removeErrorNoGeofences(context);
                            geofenceRepository.add(boundaryDBGeofences);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Logger.e(TAG, "Error while creating boundary geofences: " + e.getMessage());
                            if (e instanceof ApiException && ((ApiException) e).getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                                GeofenceNotifications.showErrorNoGeofences(context, CHANNEL_ID_TASK);
                            }
                        }
                    });

        }

    }

    /**
     * Removes both fence groups by their PendingIntents; each success calls removeAll, so either
     * success clears the whole repository.
     */
    private static void removeAllGeofences(final Context context, GeofencingClient client, final GeofenceRepository geofenceRepository) {

        client.removeGeofences(getGeofencePendingIntent(context, REQUEST_CODE_PARTNER))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.d(TAG, "Geofences successfully removed");
                        GeofenceNotifications.removeErrorNoGeofences(context);
                        geofenceRepository.removeAll();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.e(TAG, "Error while removing partner geofences: " + e.getMessage());
                    }
                });

        client.removeGeofences(getGeofencePendingIntent(context, REQUEST_CODE_OUT_BOX))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.d(TAG, "Geofences successfully removed");
                        GeofenceNotifications.removeErrorNoGeofences(context);
                        geofenceRepository.removeAll();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.e(TAG, "Error while removing boundary geofences: " + e.getMessage());
                    }
                });
    }

    /**
     * Progress set to max 0 with indeterminate true shows a running bar while the fences are
     * loaded.
     */
    private Notification getForegroundNotification(Context context, String channel) {

        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_loop_black_24dp)
                .setContentTitle("Vor-Ort Partner")
                .setContentText("Laden der Vor-Ort Partnern")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(0, 0, true)
                .build();
    }

    /**
     * Channels exist only on Android O and later; creating them on each onCreate is allowed,
     * because re-creating an existing channel id keeps the user's settings for it.
     */
    private void createNotificationChannel() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // High importance for partner alerts; the task channel below is low importance,
            // without vibration or badge.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Vor-Ort Partner",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Falls Sie sich in der Nähe eines BSW Vor-Ort Partners befinden erhalten Sie eine Benachrichtigung.");
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            channel.setShowBadge(true);
            channel.setBypassDnd(false);


            NotificationChannel taskChannel = new NotificationChannel(
                    CHANNEL_ID_TASK,
                    "Vor-Ort Partner (Task)",
                    NotificationManager.IMPORTANCE_LOW);
            taskChannel.setDescription("Abfragen und berechnen der nächsten Vor-Ort Partner, damit Benachrichtigungen zu Partnern ausgespielt werden können.");
            taskChannel.enableVibration(false);
            taskChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            taskChannel.setShowBadge(false);
            taskChannel.setBypassDnd(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.createNotificationChannel(taskChannel);
            }
        }
    }

}
