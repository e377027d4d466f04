/*
 * Connects a web page to a geofence service and sends notification taps back to that page. execute
 * handles "start", "stop" and "onNotificationOpen". Start asks for location permission at most
 * once and comes back through onRequestPermissionResult. Once permission is granted, it either
 * shows a warning about location accuracy, once only, or starts the service with a fixed
 * configuration on the thread pool. Taps are passed through static fields shared with the receiver
 * activity: a tap is held in a list until the page registers a callback, and the callback is kept
 * open so that it receives every later tap.
 */
package de.zalnono.bswapp.geofences;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import de.zalnono.bswpartnergeofences.R;
import de.zalnono.bswpartnergeofences.service.GeofenceConfiguration;
import de.zalnono.bswpartnergeofences.service.GeofenceService;
import de.zalnono.bswpartnergeofences.tools.Logger;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSWGeofences extends CordovaPlugin {

    private static final String TAG = BSWGeofences.class.getSimpleName();
    public static final String START = "start";
    public static final String STOP = "stop";
    /**
     * Static so that the static sendNotification, which the receiver activity calls without a
     * plugin instance, can reach the listener that the page registered.
     */
    private static CallbackContext notificationCallbackContext;
    /**
     * Created on the first tap that arrives with no callback, and emptied once those taps have
     * been sent.
     */
    private static ArrayList<Bundle> notificationStack;
    /**
     * Starts as true, so the plugin counts as in the background until the first onResume; only
     * onPause and onResume change it.
     */
    private static boolean inBackground = true;

    /**
     * Lets onRequestPermissionResult tell this plugin's request apart from any other permission
     * request.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 334;

    /**
     * Kept from the last start call, so the permission result and the dialog's continue button
     * start the service with the same debug flag.
     */
    private boolean isDebug = false;
    /**
     * After the first request, a later start without permission does nothing, so a denied user is
     * not asked again by this instance.
     */
    private boolean isLocationPermissionAsked = false;
    /**
     * Once the dialog has been shown, later start calls skip the accuracy check and start the
     * service directly.
     */
    private boolean isAccuracyWarningShown = false;

    @Override
    protected void pluginInitialize() {
        Logger.init(cordova.getActivity().getApplicationContext(), Log.VERBOSE);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (START.equals(action)) {
            startService(data.getBoolean(0));
            return true;
        }

        if (STOP.equals(action)) {
            stopService(data.getBoolean(0));
            return true;
        }

        if (action.equals("onNotificationOpen")) {
            onNotificationOpen(callbackContext);
            return true;
        }

        return false;
    }

    private void onNotificationOpen(final CallbackContext callbackContext) {
        // Register before flushing, because sendNotification only sends directly once a callback
        // exists; otherwise each flushed bundle would be re-added to the list being iterated.
        // Taps arrive on the main thread while this runs on the bridge thread, so both hold the
        // class lock.
        synchronized (BSWGeofences.class) {
            notificationCallbackContext = callbackContext;

            if (notificationStack != null) {
                for (Bundle bundle : notificationStack) {
                    sendNotification(bundle);
                }
                // Nothing is added back during the loop because a callback now exists. Clearing
                // the list stops the same taps from being sent again the next time a callback
                // registers.
                notificationStack.clear();
            }
        }
    }

    /**
     * Uses the same class lock as the flush in onNotificationOpen. With no callback, any bundle is
     * queued, even a null one; a null bundle is later dropped at the check below.
     */
    public static synchronized void sendNotification(Bundle bundle) {

        if (!hasNotificationsCallback()) {
            if (notificationStack == null) {
                notificationStack = new ArrayList<>();
            }

            notificationStack.add(bundle);
            return;
        }

        CallbackContext callbackContext = notificationCallbackContext;

        if (callbackContext == null || bundle == null) {
            return;
        }

        JSONObject json = new JSONObject();

        // Each key becomes a JSON field. For example, a bundle with a key k and tap=true becomes
        // {"k":…,"tap":true}.
        for (String key : bundle.keySet()) {
            try {
                // Bundle values go in as they are; if put fails (for example on a non-finite
                // double), the whole bundle is reported as an error instead, and the callback is
                // kept for later taps.
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
                PluginResult error = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                error.setKeepCallback(true);
                callbackContext.sendPluginResult(error);
                return;
            }
        }

        PluginResult pluginresult = new PluginResult(PluginResult.Status.OK, json);
        // Keeping the callback open lets a single registration receive every later tap.
        pluginresult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginresult);
    }

    public static boolean inBackground() {
        return inBackground;
    }

    public static boolean hasNotificationsCallback() {
        return notificationCallbackContext != null;
    }

    @Override
    public void onPause(boolean multitasking) {
        inBackground = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        inBackground = false;
    }

    @Override
    public void onReset() {
        // A page reload leaves the old callback pointing to a JS context that is gone. Clearing it
        // makes new taps queue until the new page calls onNotificationOpen.
        notificationCallbackContext = null;
    }

    private void startService(boolean isDebug) {
        Log.d(TAG, "startService()");
        // Saved before the permission check, so the call back in from onRequestPermissionResult
        // can reuse it.
        this.isDebug = isDebug;

        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!isLocationPermissionAsked) {
                isLocationPermissionAsked = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cordova.requestPermissions(this, LOCATION_PERMISSION_REQUEST,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            });
                } else {
                    cordova.requestPermissions(this, LOCATION_PERMISSION_REQUEST,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            });
                }
            }
        } else {
            // A result of -1 means the setting could not be read, and that case is not warned
            // about.
            int locationMode = getLocationMode(cordova.getActivity());

            // Example: on the first start with a mode other than high accuracy, the dialog is
            // shown and the service is not started here; only the dialog's continue button starts
            // it. On the next start, the service starts whatever the mode is.
            if (!isAccuracyWarningShown && locationMode != -1 && locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isAccuracyWarningShown = true;
                // execute runs on the bridge thread, which has no Looper; the dialog needs the UI
                // thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLocationWarningDialog(cordova.getActivity());
                    }
                });
            } else {
                // Runs on the pool so the service start does not block the bridge thread.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        GeofenceService.startService(
                                cordova.getActivity().getApplicationContext(),
                                createGeofenceConfiguration(isDebug)
                        );
                    }
                });
            }
        }
    }

    private void stopService(boolean isDebug) {
        Log.d(TAG, "stopService()");

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                GeofenceService.stopService(
                        cordova.getActivity().getApplicationContext()
                );
            }
        });
    }

    private GeofenceConfiguration createGeofenceConfiguration(boolean isDebug) {
        return new GeofenceConfiguration.Builder()
                .setFetchRadius(80)
                .setFenceRadius(30)
                .setMaxFenceCount(50)
                .setMinTimeInFence(4 * 60 * 1000) // 4 min
                .setIsDebug(isDebug)
                .setNotificationIconSmall(R.drawable.ic_card)
                .setNotificationCoolDownEnabled(true)
                .setNotificationCoolDownAll(0)
                .setNotificationCoolDownPartner(24 * 3600 * 1000) // One Day
                .setReceiverClassName(OnNotificationClickReceiverActivity.class.getName())
                .create();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // Only the first result is checked, and it is fine location, which comes first in both
        // requests. Empty results, as when the request is cancelled, and other request codes go to
        // super.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Coming back into start now passes the permission check and goes on to the
                // location-mode check.
                startService(isDebug);
            } else {
                // isLocationPermissionAsked stays true, so after this message later start calls
                // will not ask for permission again.
                Toast.makeText(cordova.getActivity(), "Standortzugriff wird f\u00fcr die BSW-Karten Benachrichtigung ben\u00f6tigt", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called on the UI thread. The settings button only opens the location settings and does not
     * start the service; the continue button starts it on the UI thread, not on the pool.
     */
    private void showLocationWarningDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Hinweis")
                .setMessage("Um die Kartenbenachrichtigung nutzen zu k\u00f6nnen m\u00fcssen Sie Ihre Standortmethode auf \"Hohe-Genauigkeit\" stellen.")
                .setPositiveButton("Zu den Einstellungen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNeutralButton("Trotzdem fortfahren", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GeofenceService.startService(
                        context.getApplicationContext(),
                        createGeofenceConfiguration(isDebug)
                );
            }
        }).create().show();
    }


    /**
     * Returns -1 when the setting is missing, and logs the exception instead of passing it on.
     */
    private int getLocationMode(Context context) {
        int locationMode = -1;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);


        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode;
    }

}
