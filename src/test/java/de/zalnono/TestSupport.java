package de.zalnono;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Geofence;

import de.zalnono.bswapp.geofences.BSWGeofences;
import de.zalnono.bswapp.geofences.OnNotificationClickReceiverActivity;
import de.zalnono.bswpartnergeofences.activities.BaseActivity;
import de.zalnono.bswpartnergeofences.database.Database;
import de.zalnono.bswpartnergeofences.repositories.BSWRepository;
import de.zalnono.bswpartnergeofences.repositories.GeofenceRepository;
import de.zalnono.bswpartnergeofences.repositories.LogRepository;
import de.zalnono.bswpartnergeofences.service.GeofenceConfiguration;
import de.zalnono.bswpartnergeofences.service.GeofenceReceiver;
import de.zalnono.bswpartnergeofences.service.GeofenceService;
import de.zalnono.bswpartnergeofences.tools.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import partnerportal.PartnerPortal;

/** What the tests share: a fresh process, the portal stand-in, the host's deliveries. */
public final class TestSupport {

    /** Positions of the partners in the portal's data file (Munich centre) and far from all of them. */
    public static final double MUNICH_LAT = 48.1374, MUNICH_LON = 11.5755;
    public static final double HAMBURG_LAT = 53.5511, HAMBURG_LON = 9.9937;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A test starts like a new process on a new device: the singletons that Robolectric keeps between tests
     * are dropped, no geofence is registered, and BSWService is pointed at the portal stand-in, which runs
     * once per JVM.
     */
    public static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{Database.class, BSWRepository.class, GeofenceRepository.class, LogRepository.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    setStatic(c, f.getName(), null);
                }
            }
        }
        setStatic(Logger.class, "sRepository", null);
        setStatic(BSWGeofences.class, "notificationCallbackContext", null);
        setStatic(BSWGeofences.class, "notificationStack", null);
        setStatic(GeofenceService.class, "IS_UPDATING", false);
        setStatic(BaseActivity.class, "VISIBILITY_SEMAPHORE", 0);
        Field registered = GeofencingClient.class.getDeclaredField("REGISTERED");
        registered.setAccessible(true);
        ((java.util.Map<?, ?>) registered.get(null)).clear();
        if (System.getProperty("test.portal") == null) {
            int port = PartnerPortal.start(0, Paths.get(PartnerPortal.DEFAULT_DATA)).getAddress().getPort();
            System.setProperty("test.portal", "http://127.0.0.1:" + port);
        }
        portalUp(true);
    }

    /** Down: the endpoint is a loopback port where nothing listens. Read when BSWRepository is created. */
    public static void portalUp(boolean up) {
        System.setProperty("bsw.endpoint", up ? System.getProperty("test.portal") : "http://127.0.0.1:1");
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper until the condition holds; background work (AsyncTask, Room, HTTP) goes on meanwhile. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first value that the LiveData delivers and that fulfils the condition. */
    public static <T> T value(LiveData<T> data, Predicate<T> condition) {
        List<T> got = new ArrayList<>();
        Observer<T> observer = v -> {
            if (condition.test(v)) {
                got.add(v);
            }
        };
        data.observeForever(observer);
        idleUntil("a value", () -> !got.isEmpty());
        data.removeObserver(observer);
        return got.get(0);
    }

    /** Lets background work that nothing can be seen waiting for settle. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            idleUntil("idle", () -> true);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The configuration the plugin starts the service with. */
    public static GeofenceConfiguration pluginConfig(boolean debug) {
        return new GeofenceConfiguration.Builder().setFetchRadius(80).setFenceRadius(30).setMaxFenceCount(50)
                .setMinTimeInFence(4 * 60 * 1000).setIsDebug(debug).setNotificationCoolDownEnabled(true)
                .setNotificationCoolDownAll(0).setNotificationCoolDownPartner(24 * 3600 * 1000)
                .setReceiverClassName(OnNotificationClickReceiverActivity.class.getName()).create();
    }

    /** Stores the configuration enabled, as GeofenceService.startService does. */
    public static void storeEnabled(GeofenceConfiguration config) {
        config.isEnabled(true);
        GeofenceConfiguration.store(app(), config);
    }

    /** A position fix at the coordinates, as the device's GPS reports it. */
    public static android.location.Location location(double latitude, double longitude) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Runs the service that the app started last, as Android would. */
    public static void runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue("a service was started", intent != null);
        Robolectric.buildService(GeofenceService.class, intent).create().startCommand(0, 1);
    }

    /** Enables the service with the plugin's configuration and rebuilds around the position. */
    public static void rebuildAt(double latitude, double longitude) {
        storeEnabled(pluginConfig(false));
        Intent start = new Intent(app(), GeofenceService.class).setAction("action.start.stop.geofence.service")
                .putExtra(GeofenceService.EXTRA_LATITUDE, latitude).putExtra(GeofenceService.EXTRA_LONGITUDE, longitude);
        Robolectric.buildService(GeofenceService.class, start).create().startCommand(0, 1);
        idleUntil("rebuild", () -> !isUpdating());
        settle();
    }

    public static boolean isUpdating() {
        try {
            Field f = GeofenceService.class.getDeclaredField("IS_UPDATING");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static List<String> registeredFenceIds() {
        List<String> ids = new ArrayList<>();
        for (Geofence g : LocationServices.getGeofencingClient(app()).getRegisteredGeofences()) {
            ids.add(g.getRequestId());
        }
        return ids;
    }

    public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires the alarm whose intent has the action, and runs the service it starts. */
    public static void fireAlarm(String action) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            PendingIntent pi = alarm.operation;
            if (action.equals(shadowOf(pi).getSavedIntent().getAction())) {
                pi.send();
                runStartedService();
                return;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    /** Delivers a geofencing event to GeofenceReceiver as Play services would. */
    public static void geofenceEvent(int transition, android.location.Location location, String... ids) {
        app().sendBroadcast(new Intent(app(), GeofenceReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web layer's cordova.exec, as native-bridge.js posts it, on the WebView's JavaBridge thread, which has no Looper. */
    public static void cordovaExec(WebView webView, String callbackId, String action, String args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        String json = "{\"type\":\"cordova\",\"callbackId\":\"" + callbackId + "\",\"service\":\"BSWGeofences\","
                + "\"action\":\"" + action + "\",\"actionArgs\":" + args + "}";
        CompletableFuture<Object> done = new CompletableFuture<>();
        new Thread(() -> {
            try {
                done.complete(post.invoke(bridge, json));
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        }, "JavaBridge").start();
        done.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
