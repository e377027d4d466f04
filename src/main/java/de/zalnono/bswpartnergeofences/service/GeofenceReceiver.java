/*
 * Handles geofence broadcasts and routes each triggered fence according to GeofenceService.MODE;
 * nothing happens while the configuration is disabled. An event with an error ends processing, and
 * only GEOFENCE_NOT_AVAILABLE raises the debug error notice, while any error-free event clears it.
 * Crossing the outer bounding fence schedules recreation of the fences around the triggering
 * location. In DWELL mode a dwell shows the partner notice at once, while in ENTER_EXIT mode an
 * enter schedules a notification alarm and an exit unschedules it.
 */
package de.zalnono.bswpartnergeofences.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import de.zalnono.bswpartnergeofences.tools.Logger;

import java.util.List;

public class GeofenceReceiver extends BroadcastReceiver {

    private static final String TAG = GeofenceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        GeofenceConfiguration configuration = GeofenceConfiguration.load(context);
        // The enabled check runs before the event is inspected, so a disabled service also ignores
        // errors and leaves any error notice in place.
        if (!configuration.isEnabled()) {
            // dont do anything if the geofence service is disabled
            return;
        }

        if (event == null) {
            Logger.e(TAG, "Geofence error: empty intent");
            return;
        } else if (event.hasError()) {
            Logger.e(TAG, "Geofence error: " + event.getErrorCode());
            if (event.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // geofences are not available, notify about it
                GeofenceNotifications.showErrorNoGeofences(context, GeofenceService.CHANNEL_ID);
            }
            return;
        } else {
            // remove all geofence errors as we do not have one
            GeofenceNotifications.removeErrorNoGeofences(context);
        }

        int type = event.getGeofenceTransition();
        // Any transition other than enter, exit or dwell ends processing before the fences are
        // read.
        if (type != Geofence.GEOFENCE_TRANSITION_ENTER && type != Geofence.GEOFENCE_TRANSITION_EXIT && type != Geofence.GEOFENCE_TRANSITION_DWELL) {
            Logger.e(TAG, "Error resolving geofence event");
            return;
        }

        // Retrieve the geofences that were triggered
        List<Geofence> triggeredGeofences = event.getTriggeringGeofences();
        if (triggeredGeofences.size() == 0) {
            // no point in continuing
            return;
        }

        Logger.i(TAG, "transition: " + transitionToText(type));
        for (Geofence geofence : triggeredGeofences) {
            String fenceId = geofence.getRequestId();

            // The outer bounding fence is matched by its id before the mode checks, so it triggers
            // recreation whatever the transition type.
            if (GeofenceService.ID_OUT_BOX.equals(fenceId)) {
                Logger.d(TAG, "exited bounds - recreating geofences");

                GeofenceService.scheduleRecreatingAlarm(context, configuration, 0, 0,
                        event.getTriggeringLocation(), GeofenceService.SRC_EXIT_BOUNDS);
            } else if (GeofenceService.MODE == GeofenceService.Mode.DWELL && type == Geofence.GEOFENCE_TRANSITION_DWELL) {
                // In DWELL mode the notice is shown directly, and enter or exit events are
                // ignored; dwell events are likewise ignored in ENTER_EXIT mode.
                Logger.d(TAG, "dwell: " + fenceId);
                GeofenceNotifications.showNotification(context, fenceId, GeofenceService.CHANNEL_ID);
            } else if (GeofenceService.MODE == GeofenceService.Mode.ENTER_EXIT && type == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Logger.d(TAG, "enter: " + fenceId);
                // In ENTER_EXIT mode the notice is deferred to an alarm, and the exit branch below
                // unschedules the alarm for the same fence id.
                GeofenceService.scheduleNotificationAlarm(context, configuration, fenceId);
            } else if (GeofenceService.MODE == GeofenceService.Mode.ENTER_EXIT && type == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Logger.d(TAG, "exit: " + fenceId);
                GeofenceService.unscheduleNotificationAlarm(context, configuration, fenceId);
            }
        }
    }

    /**
     * Used only for the log line; unknown values map to the empty string.
     */
    private static String transitionToText(int transition){
        switch (transition){
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "DWELL";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            default:
                return "";
        }
    }
}
