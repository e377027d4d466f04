/*
 * Robolectric tests of the geofence rebuild in GeofenceService. Each rebuild is started either
 * through TestSupport.rebuildAt or by building the service with a START intent that carries an
 * optional position and a try count. After each run, the tests read back the fence ids registered
 * with the geofencing client, the DBGeofence rows in GeofenceRepository, the partner lists under
 * fence_<n> preferences, the last position in BSWRepository, and the single pending START alarm
 * that schedules the next rebuild or a retry. Further tests cover concurrent starts, the out box
 * exit that triggers a new rebuild, a disabled configuration and GeofenceService.onRestart.
 */
package de.zalnono.bswpartnergeofences.service;

import static de.zalnono.TestSupport.HAMBURG_LAT;
import static de.zalnono.TestSupport.HAMBURG_LON;
import static de.zalnono.TestSupport.MUNICH_LAT;
import static de.zalnono.TestSupport.MUNICH_LON;
import static de.zalnono.TestSupport.alarms;
import static de.zalnono.TestSupport.app;
import static de.zalnono.TestSupport.location;
import static de.zalnono.TestSupport.rebuildAt;
import static de.zalnono.TestSupport.registeredFenceIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;

import de.zalnono.TestSupport;
import de.zalnono.bswpartnergeofences.model.DBGeofence;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.repositories.BSWRepository;
import de.zalnono.bswpartnergeofences.repositories.GeofenceRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 5, 6 and 7: rebuilding the geofences, rebuilding on leaving the out box, restart. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {

    /**
     * Action both of the intent that starts a rebuild and of the alarm that schedules the next
     * rebuild or a retry.
     */
    private static final String START = "action.start.stop.geofence.service";
    /**
     * 24 x 3,600 x 1,000 = 86,400,000 ms: the delay after which a successful rebuild schedules the
     * next one.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void fresh() throws Exception {
        TestSupport.freshProcess();
        TestSupport.grantLocation();
    }

    /**
     * Reads the stored fences through TestSupport.value, with the expected count as its condition.
     */
    private static List<DBGeofence> storedFences(int count) {
        return TestSupport.value(GeofenceRepository.getInstance(app()).getGeofences(), l -> l.size() == count);
    }

    /**
     * Asserts that exactly one START alarm is pending. A later retry must therefore replace the
     * earlier alarm rather than add a second one.
     */
    private static ShadowAlarmManager.ScheduledAlarm startAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            if (START.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found.add(a);
            }
        }
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void rebuildRegistersOneFencePerClusterAndTheOutBox() {
        rebuildAt(MUNICH_LAT, MUNICH_LON);

        // 9 portal partners within 80 km, 3 of them within 30 m of each other: 7 clusters, nearest first
        List<String> ids = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "OUT_BOX");
        // Cluster fences are named by index from 0, and the out box is registered last.
        assertEquals(ids, registeredFenceIds());
        List<DBGeofence> stored = storedFences(8);
        // Fence 0, the nearest cluster, has the 30 m radius.
        assertEquals(30, stored.get(0).getRadius());
        DBGeofence outBox = stored.get(7);
        assertEquals("OUT_BOX", outBox.getName());
        // The out box is centred on the rebuild position, with a radius between 65 and 80 km.
        assertEquals(MUNICH_LAT, outBox.getLatitude(), 1e-9);
        assertTrue(outBox.getRadius() > 65_000 && outBox.getRadius() < 80_000);

        List<Partner> first = Partner.fromStringFormat(prefs().getString("fence_0", ""));
        assertEquals("Optik Marienplatz", first.get(0).getShortName());
        // Fence 1 is the cluster of the 3 partners that lie within 30 m of each other.
        assertEquals(3, Partner.fromStringFormat(prefs().getString("fence_1", "")).size());
        // The portal rebuild stores its position as a float array of latitude and longitude.
        float[] last = BSWRepository.getInstance(app()).getLastPosition(app());
        assertEquals(MUNICH_LAT, last[0], 1e-4);

        ShadowAlarmManager.ScheduledAlarm rebuild = startAlarm();
        // The next rebuild is one day ahead, checked to within a minute, and no rebuild is still
        // running.
        assertEquals(System.currentTimeMillis() + DAY, rebuild.triggerAtTime, 60_000.0);
        assertFalse(TestSupport.isUpdating());
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Coordinates are added only when latitude is non-null. An intent without them makes the
     * service find a position itself, as the test without position shows.
     */
    private static Intent start(Double latitude, Double longitude, int tries) {
        Intent intent = new Intent(app(), GeofenceService.class).setAction(START).putExtra("extra.tries", tries);
        if (latitude != null) {
            intent.putExtra(GeofenceService.EXTRA_LATITUDE, latitude).putExtra(GeofenceService.EXTRA_LONGITUDE, longitude);
        }
        return intent;
    }

    /**
     * Two starts in a row, at Munich and at Hamburg. The 8 fences are the Munich result of 7
     * clusters plus the out box; Hamburg would give only the out box, so the second start ran no
     * second rebuild.
     */
    @Test
    public void oneRebuildAtATime() {
        TestSupport.storeEnabled(TestSupport.pluginConfig(false));
        Robolectric.buildService(GeofenceService.class, start(MUNICH_LAT, MUNICH_LON, 1)).create().startCommand(0, 1);
        Robolectric.buildService(GeofenceService.class, start(HAMBURG_LAT, HAMBURG_LON, 1)).create().startCommand(0, 2);
        TestSupport.idleUntil("rebuild", () -> !TestSupport.isUpdating());
        TestSupport.settle();
        assertEquals(8, registeredFenceIds().size());
    }

    @Test
    public void aNotificationDuringARebuildLeavesTheServiceToTheRebuild() {
        TestSupport.storeEnabled(TestSupport.pluginConfig(false));
        ServiceController<GeofenceService> service =
                Robolectric.buildService(GeofenceService.class, start(MUNICH_LAT, MUNICH_LON, 1)).create().startCommand(0, 1);
        // A show-notification command arrives on the same service while its rebuild is still
        // running.
        service.withIntent(new Intent(app(), GeofenceService.class).setAction("action.show.notification")
                .putExtra("extra.id", "0")).startCommand(0, 2);
        // Android would destroy a service that stopped itself, and the rebuild with it
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        TestSupport.idleUntil("rebuild", () -> !TestSupport.isUpdating());
        // The service stops itself only once the rebuild has finished, and the rebuild still
        // registers all 8 fences.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        TestSupport.settle();
        assertEquals(8, registeredFenceIds().size());
    }

    @Test
    public void noPartnersNearbyGivesOne20KilometreOutBox() {
        // Hamburg has no portal partners within reach, so the rebuild registers only the out box,
        // with a 20,000 m radius, and still schedules the daily rebuild.
        rebuildAt(HAMBURG_LAT, HAMBURG_LON);
        assertEquals(Arrays.asList("OUT_BOX"), registeredFenceIds());
        assertEquals(20_000, storedFences(1).get(0).getRadius());
        assertEquals(System.currentTimeMillis() + DAY, startAlarm().triggerAtTime, 60_000.0);
    }

    /**
     * The retry delay is tries cubed minutes. The failed first try schedules try 2 after 1^3 = 1
     * minute, try 3 schedules try 4 after 3^3 = 27 minutes, and try 6, past five, schedules
     * nothing.
     */
    @Test
    public void portalErrorRetriesAfterTriesCubedMinutesAtMostFiveTimes() {
        TestSupport.portalUp(false);
        rebuildAt(MUNICH_LAT, MUNICH_LON);
        // With the portal down, nothing is registered.
        assertTrue(registeredFenceIds().isEmpty());
        ShadowAlarmManager.ScheduledAlarm retry = startAlarm();
        assertEquals(System.currentTimeMillis() + 60_000, retry.triggerAtTime, 5_000.0);
        assertEquals(2, shadowOf(retry.operation).getSavedIntent().getIntExtra("extra.tries", 0));

        Robolectric.buildService(GeofenceService.class, start(MUNICH_LAT, MUNICH_LON, 3)).create().startCommand(0, 1);
        TestSupport.idleUntil("retry", () -> !TestSupport.isUpdating());
        assertEquals(System.currentTimeMillis() + 27 * 60_000, startAlarm().triggerAtTime, 5_000.0);

        Robolectric.buildService(GeofenceService.class, start(MUNICH_LAT, MUNICH_LON, 6)).create().startCommand(0, 1);
        TestSupport.idleUntil("last try", () -> !TestSupport.isUpdating());
        TestSupport.settle();
        // no new retry: the one pending is still that of the third try
        assertEquals(4, shadowOf(startAlarm().operation).getSavedIntent().getIntExtra("extra.tries", 0));
    }

    @Test
    public void withoutPositionTheCurrentLocationIsUsedOrARetryScheduled() {
        TestSupport.storeEnabled(TestSupport.pluginConfig(false));
        // There is no position in the intent and no last known location, so nothing is registered
        // and the only START alarm is a retry marked with the source location error.
        Robolectric.buildService(GeofenceService.class, start(null, null, 1)).create().startCommand(0, 1);
        TestSupport.settle();
        assertTrue(registeredFenceIds().isEmpty());
        assertEquals("location error", shadowOf(startAlarm().operation).getSavedIntent().getStringExtra(GeofenceService.EXTRA_SRC));

        // Once GPS reports a last known location at Hamburg, the same start rebuilds there: one
        // out box centred on Hamburg's latitude.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(HAMBURG_LAT, HAMBURG_LON));
        Robolectric.buildService(GeofenceService.class, start(null, null, 1)).create().startCommand(0, 1);
        TestSupport.idleUntil("rebuild", () -> registeredFenceIds().size() == 1);
        assertEquals(HAMBURG_LAT, storedFences(1).get(0).getLatitude(), 1e-9);
    }

    @Test
    public void disabledServiceDoesNothing() {
        // Stored without TestSupport.storeEnabled, the configuration leaves the service disabled.
        GeofenceConfiguration.store(app(), TestSupport.pluginConfig(false));
        GeofenceService service = Robolectric.buildService(GeofenceService.class, start(MUNICH_LAT, MUNICH_LON, 1))
                .create().startCommand(0, 1).get();
        // started with startForegroundService, it must go foreground before it stops
        assertEquals(43234, shadowOf(service).getLastForegroundNotificationId());
        // The service then leaves the foreground and stops itself, registering no fences,
        // scheduling no alarms and storing no position.
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
        TestSupport.settle();
        assertTrue(registeredFenceIds().isEmpty());
        assertTrue(alarms().isEmpty());
        assertNull(BSWRepository.getInstance(app()).getLastPosition(app()));
    }

    @Test
    public void leavingTheOutBoxRebuildsFromStoredPartnersNearbyElseFromThePortal() throws Exception {
        rebuildAt(MUNICH_LAT, MUNICH_LON);

        // 5 km west: under 0.75 x 80 km, so the stored partners serve and the portal is not asked
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT, location(MUNICH_LAT, 11.508), "OUT_BOX");
        // The out box exit does not rebuild inline; it schedules a START alarm due now, which
        // fireAlarm then delivers.
        ShadowAlarmManager.ScheduledAlarm now = startAlarm();
        assertEquals(System.currentTimeMillis(), now.triggerAtTime, 5_000.0);
        TestSupport.fireAlarm(START);
        TestSupport.idleUntil("rebuild", () -> !TestSupport.isUpdating());
        DBGeofence outBox = storedFences(8).get(7);
        // The new out box is centred on the exit location. The last position stays at Munich
        // because the stored partners served and the portal was not asked; the nearest fence 0 is
        // now Sport Laim.
        assertEquals(11.508, outBox.getLongitude(), 1e-9);
        assertEquals(MUNICH_LON, BSWRepository.getInstance(app()).getLastPosition(app())[1], 1e-4);
        assertEquals("Sport Laim", Partner.fromStringFormat(prefs().getString("fence_0", "")).get(0).getShortName());

        // 100 km north: from the portal, which stores the new position
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT, location(49.04, 11.5755), "OUT_BOX");
        // About 100 km is more than 0.75 x 80 km = 60 km, so the stored partners do not serve this
        // time.
        TestSupport.fireAlarm(START);
        TestSupport.idleUntil("rebuild", () -> BSWRepository.getInstance(app()).getLastPosition(app()) != null);
        assertEquals(49.04, BSWRepository.getInstance(app()).getLastPosition(app())[0], 1e-4);
    }

    @Test
    public void restartStartsTheServiceOnlyWhenEnabled() {
        // Not yet enabled: onRestart still returns true but starts no service.
        assertTrue(GeofenceService.onRestart(app()));
        assertNull(shadowOf(app()).getNextStartedService());

        // Once enabled, it starts the START action with the source restart.
        TestSupport.storeEnabled(TestSupport.pluginConfig(false));
        assertTrue(GeofenceService.onRestart(app()));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(START, started.getAction());
        assertEquals("restart", started.getStringExtra(GeofenceService.EXTRA_SRC));

        // Without fine location permission it returns false and starts nothing, even though
        // geofencing is enabled.
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(GeofenceService.onRestart(app()));
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
