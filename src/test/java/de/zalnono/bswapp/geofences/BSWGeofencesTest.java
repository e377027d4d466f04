/*
 * Calls the BSWGeofences plugin's actions the way the web layer does, through cordovaExec on
 * MainActivity's WebView. The outcome is checked through Robolectric shadows: permission requests,
 * toasts, alert dialogs, started services and activities, and the last JavaScript evaluated in the
 * WebView. Each test starts with location on and a newly built MainActivity. Helpers answer the
 * latest permission request, wait for a started service and read the last script. Notification
 * taps are simulated by building OnNotificationClickReceiverActivity with intents from
 * GeofenceNotifications. The stored GeofenceConfiguration is loaded afterwards to check the
 * enabled, debug and fetch-radius values.
 */
package de.zalnono.bswapp.geofences;

import static de.zalnono.TestSupport.app;
import static de.zalnono.TestSupport.cordovaExec;
import static de.zalnono.TestSupport.grantLocation;
import static de.zalnono.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import de.zalnono.TestSupport;
import de.zalnono.bswapp.MainActivity;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.repositories.GeofenceRepository;
import de.zalnono.bswpartnergeofences.service.GeofenceConfiguration;
import de.zalnono.bswpartnergeofences.service.GeofenceNotifications;
import de.zalnono.bswpartnergeofences.service.GeofenceService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: the plugin's actions as the web layer calls them through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class BSWGeofencesTest {

    /**
     * Set anew by start() for each test. The low-accuracy test replaces controller and activity
     * with a second MainActivity part way through.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        TestSupport.freshProcess();
        // Location is switched on before the activity is built, so every test starts in
        // high-accuracy mode unless it turns location off again.
        location(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** From Android P on, the location mode reads high accuracy while location is on, else off. */
    private static void location(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private void answerPermission(int result) {
        // Answers the most recent request only. The assertion fails the test if that request did
        // not include fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Every requested permission gets the same result. For example, two permissions answered
        // with PERMISSION_DENIED give {-1, -1}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The request's own code and permission array are passed back unchanged, as the system
        // would deliver them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Intent awaitStartedService() {
        // peek leaves the intent queued, so the get below returns and consumes that same intent.
        // Later assertNull checks on getNextStartedService rely on it being consumed here.
        idleUntil("service start", () -> shadowOf(app()).peekNextStartedService() != null);
        return shadowOf(app()).getNextStartedService();
    }

    private String lastJs() {
        // The shadow returns only the latest script, so each check reads it right after the call
        // that produced it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startAsksForLocationAndStartsTheServiceEnabled() throws Exception {
        // Each call uses its own callback id ("BSWGeofences1", "BSWGeofences2", ...) so results
        // can be told apart in lastJs. The single boolean argument ends up as the stored debug
        // flag, as the low-accuracy test shows with [true] and isDebug().
        cordovaExec(webView, "BSWGeofences1", "start", "[false]");
        grantLocation();
        answerPermission(PackageManager.PERMISSION_GRANTED);

        Intent service = awaitStartedService();
        assertEquals(GeofenceService.class.getName(), service.getComponent().getClassName());
        GeofenceConfiguration config = GeofenceConfiguration.load(app());
        assertTrue(config.isEnabled());
        // start stores a fetch radius of 80 and names this app's receiver activity in the
        // configuration.
        assertEquals(80, config.getFetchRadius());
        assertEquals(OnNotificationClickReceiverActivity.class.getName(), config.getReceiverClassName());

        // the service rebuilds around the device's location
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER, TestSupport.location(TestSupport.MUNICH_LAT, TestSupport.MUNICH_LON));
        // The service is driven by hand from the captured intent, with a last known GPS fix in
        // Munich already set.
        Robolectric.buildService(GeofenceService.class, service).create().startCommand(0, 1);
        // Eight fences around Munich matches ScreensTest's map, whose eighth marker is titled
        // OUT_BOX.
        idleUntil("fences", () -> TestSupport.registeredFenceIds().size() == 8);
    }

    @Test
    public void deniedLocationShowsToastAndIsAskedOnlyOnce() throws Exception {
        cordovaExec(webView, "BSWGeofences1", "start", "[false]");
        // The first request object is kept so that a later identity comparison can show no second
        // request was made.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Standortzugriff wird"));

        // A second start after the denial must neither ask again nor start the service.
        cordovaExec(webView, "BSWGeofences2", "start", "[false]");
        // Lets pending work run first. Otherwise the checks below could pass only because nothing
        // had run yet.
        TestSupport.settle();
        // == and not equals: the same request object means no new request was recorded.
        assertTrue(first == shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(GeofenceConfiguration.load(app()).isEnabled());
    }

    @Test
    public void lowAccuracyShowsHintOnceWithSettingsAndContinue() throws Exception {
        // Permission is granted and location is off, so the hint dialog appears instead of a
        // permission request.
        grantLocation();
        location(false);
        cordovaExec(webView, "BSWGeofences1", "start", "[true]");
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hinweis", shadowOf(hint).getTitle().toString());
        // The positive button opens the location settings. Idling the main looper lets the click's
        // started activity be recorded before the check.
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // Choosing settings does not start the service.
        assertNull(shadowOf(app()).getNextStartedService());

        // the hint was shown: the next start goes ahead
        cordovaExec(webView, "BSWGeofences2", "start", "[true]");
        // With the hint already shown by this plugin instance, start goes straight to the service
        // and stores debug as true.
        awaitStartedService();
        assertTrue(GeofenceConfiguration.load(app()).isDebug());

        // a new plugin instance shows it again; "Trotzdem fortfahren" starts the service
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        cordovaExec(activity.getBridge().getWebView(), "BSWGeofences3", "start", "[false]");
        hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trotzdem fortfahren", hint.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        hint.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        awaitStartedService();
    }

    @Test
    public void missingArgumentAndUnknownActionAreErrorsToTheCaller() throws Exception {
        // start with an empty argument array must fail back to the caller without starting the
        // service.
        cordovaExec(webView, "BSWGeofences1", "start", "[]");
        // callbackFromNative's arguments are id, success flag and status. false with 8 is
        // Cordova's JSON_EXCEPTION status.
        assertTrue(lastJs(), lastJs().startsWith("cordova.callbackFromNative('BSWGeofences1',false,8"));
        cordovaExec(webView, "BSWGeofences2", "unknown", "[]");
        // 7 is Cordova's INVALID_ACTION status, sent when the plugin does not handle the action.
        assertTrue(lastJs(), lastJs().startsWith("cordova.callbackFromNative('BSWGeofences2',false,7"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void stopStoresDisabledAndRemovesAllGeofences() throws Exception {
        grantLocation();
        // Registers fences around Munich first, so stop has something to remove.
        TestSupport.rebuildAt(TestSupport.MUNICH_LAT, TestSupport.MUNICH_LON);
        assertFalse(TestSupport.registeredFenceIds().isEmpty());

        cordovaExec(webView, "BSWGeofences1", "stop", "[false]");
        // Waits for the registered fences to be gone before checking the stored flag and the
        // repository.
        idleUntil("fences removed", () -> TestSupport.registeredFenceIds().isEmpty());
        assertFalse(GeofenceConfiguration.load(app()).isEnabled());
        // The returned list is not used. The call is made for its List::isEmpty predicate on the
        // repository's geofences.
        TestSupport.value(GeofenceRepository.getInstance(app()).getGeofences(), List::isEmpty);
    }

    private static Intent tap(String partnerNumbers) {
        Partner p = new Partner();
        p.setPartnerNumber(partnerNumbers);
        // The partner number set here is what the callback and the relaunch intent carry as
        // "extra.partner.id".
        return GeofenceNotifications.newInstance(app(), 7, Collections.singletonList(p),
                OnNotificationClickReceiverActivity.class);
    }

    @Test
    public void notificationTapReachesRegisteredCallbackAndRelaunchesApp() throws Exception {
        // Registers the notification callback before any tap.
        cordovaExec(webView, "BSWGeofences5", "onNotificationOpen", "[]");
        OnNotificationClickReceiverActivity receiver =
                Robolectric.buildActivity(OnNotificationClickReceiverActivity.class, tap("P-1003")).create().get();

        String js = lastJs();
        // Success with status 1 (Cordova's OK), carrying a one-element array of tap data. The
        // endsWith below checks the final keepCallback argument is true.
        assertTrue(js, js.startsWith("cordova.callbackFromNative('BSWGeofences5',true,1,[{"));
        assertTrue(js, js.contains("\"tap\":true") && js.contains("\"extra.partner.id\":\"P-1003\"")
                && js.endsWith("}],true);"));
        // The receiver relaunches MainActivity with the tap extras and finishes itself.
        Intent relaunch = shadowOf(receiver).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("tap", false));
        assertEquals("P-1003", relaunch.getStringExtra("extra.partner.id"));
        assertTrue(receiver.isFinishing());

        // the callback is kept for later taps
        Robolectric.buildActivity(OnNotificationClickReceiverActivity.class, tap("P-1005")).create();
        assertTrue(lastJs(), lastJs().contains("\"extra.partner.id\":\"P-1005\""));
    }

    @Test
    public void tapsQueueUntilRegisteredAndAgainAfterReset() throws Exception {
        // A tap arriving before any callback is registered is delivered to the callback registered
        // next.
        Robolectric.buildActivity(OnNotificationClickReceiverActivity.class, tap("P-1001")).create();
        assertFalse(BSWGeofences.hasNotificationsCallback());
        cordovaExec(webView, "BSWGeofences5", "onNotificationOpen", "[]");
        assertTrue(lastJs(), lastJs().startsWith("cordova.callbackFromNative('BSWGeofences5',true,1,[{")
                && lastJs().contains("P-1001"));

        // onReset on a different instance still clears the registration, so the callback is held
        // in static state shared by every instance.
        new BSWGeofences().onReset();
        assertFalse(BSWGeofences.hasNotificationsCallback());
        // After the reset, taps queue again until the next onNotificationOpen.
        Robolectric.buildActivity(OnNotificationClickReceiverActivity.class, tap("P-1002")).create();
        cordovaExec(webView, "BSWGeofences6", "onNotificationOpen", "[]");
        assertTrue(lastJs(), lastJs().startsWith("cordova.callbackFromNative('BSWGeofences6',true,1,[{")
                && lastJs().contains("P-1002"));
    }

    @Test
    public void pauseAndResumeSetInBackground() {
        // The static background flag follows the activity: false while resumed, true after pause.
        assertFalse(BSWGeofences.inBackground());
        controller.pause();
        assertTrue(BSWGeofences.inBackground());
        controller.resume();
        assertFalse(BSWGeofences.inBackground());
    }
}
