/*
 * Builds and posts the geofence notifications: a debug-only error notice when geofencing is
 * unavailable, the partner notice for a triggered fence, and a debug-only notice with
 * caller-supplied title and text. showNotification reads the partners stored under the preference
 * key "fence_" plus the fence id. It applies the general and per-partner cooldowns kept in
 * VisitStorage, then opens the configured receiver activity through a PendingIntent whose intent
 * newInstance builds. The error notice reuses one fixed id, so a later call replaces it and
 * removeErrorNoGeofences can cancel it, while partner and debug notices draw fresh ids from a
 * shared static counter. Every method catches its own exceptions and only logs them.
 */
package de.zalnono.bswpartnergeofences.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.zalnono.bswpartnergeofences.R;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.tools.Logger;
import de.zalnono.bswpartnergeofences.tools.Utils;
import de.zalnono.bswpartnergeofences.tools.VisitStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GeofenceNotifications {

    private static final String TAG = GeofenceNotifications.class.getSimpleName();
    public static final String EXTRA_GEOFENCE_FLAG = "extra.geofence";
    private static final String EXTRA_PARTNER_ID = "extra.partner.id";
    private static final String EXTRA_NOTIFICATION_ID = "extra.notification.id";

    /**
     * Fixed id shared by show and remove, so there is only ever one error notice, which is
     * replaced or cancelled rather than duplicated.
     */
    private static final int NOTIFICATION_ERROR_ID = 345;

    /**
     * Mutable counter that showNotification and showResetNotification read and then increment; it
     * starts one above the error id and its value lives only in memory.
     */
    private static int NOTIFICATION_ID = 346;

    /**
     * Posts under NOTIFICATION_ERROR_ID, so repeated calls update a single notice; it returns
     * without posting unless the loaded configuration is in debug mode.
     */
    static void showErrorNoGeofences(Context appContext, String channelId) {

        GeofenceConfiguration configuration = GeofenceConfiguration.load(appContext);
        if (!configuration.isDebug()) {
            //only show error in debug mode
            return;
        }

        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                    .setContentTitle("Error setting up places")
                    .setContentText("Your places could not been set up, places will be disabled temporarily.")
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setShowWhen(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Your places could not been set up, places will be disabled temporarily."))
                    .setWhen(System.currentTimeMillis())
                    .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_warning_black_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher));

            // Priority is MAX on Android 7.0 (API 24) and later and LOW below it; on versions with
            // notification channels the system applies the channel's importance instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }

            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService may return null, in which case nothing is posted.
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ERROR_ID, builder.build());
            }
        } catch (Exception ex) {
            Logger.e(TAG, "unable to show error notification");
            ex.printStackTrace();
        }
    }

     /**
      * The receiver calls this after any event without an error, so a stale error notice
      * disappears once geofencing works again; cancelling an id that is not shown has no effect.
      */
     static void removeErrorNoGeofences(Context appContext) {
        try {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ERROR_ID);
            }
        } catch (Exception ex) {
            Logger.e(TAG, "unable to remove gefeonce notification");
            ex.printStackTrace();
        }
    }


    /**
     * Shows the partner notice for one fence id and returns silently when the fence has no stored
     * partners, none of them parse, or a cooldown is still running. After posting, it records the
     * notification time for the partners so the next call's cooldown checks see it.
     */
    static void showNotification(Context appContext, String fenceId, String channelId) {

        try {
            String partnerString = PreferenceManager
                    .getDefaultSharedPreferences(appContext)
                    .getString("fence_" + fenceId, "");

            // getString falls back to the empty string, so a missing key ends processing here.
            if (TextUtils.isEmpty(partnerString)) {
                Logger.e(TAG, "cannot find fence id");
                return;
            }

            GeofenceConfiguration configuration = GeofenceConfiguration.load(appContext);

            // parse the partners stored for this fence
            List<Partner> partners = Partner.fromStringFormat(partnerString);

            // remove duplicate partners
            partners = new ArrayList<>(new HashSet<>(partners));
            partners = Utils.removePartnerDuplicates(partners);
            if (partners.size() == 0) {
                Logger.e(TAG, "Cannot parse partner to show notification");
                return;
            }

            // check cooldown - the times of previous notifications are kept in the visit storage
            boolean cooldownActive = configuration.isNotificationCooldownEnabled();
            // A cooldown has passed when the last time plus its length lies before now: with last
            // 1,000 ms, length 500 ms and now 1,400 ms, 1,500 < 1,400 is false, so the notice is
            // suppressed while cooldowns are enabled.
            boolean cooldownDateGeneral = VisitStorage.getLastNotificationTime(appContext) + configuration.getNotificationCoolDownAll() < System.currentTimeMillis();
            // Only the first partner's own cooldown is checked, even when several partners share
            // the fence.
            boolean cooldownDatePartner = VisitStorage.getLastNotificationTimeForPartner(appContext, partners.get(0)) + configuration.getNotificationCoolDownParter() < System.currentTimeMillis();
            // no notification if the general or the partner cooldown has not yet passed
            if (cooldownActive && (!cooldownDateGeneral || !cooldownDatePartner)) {
                Logger.i(TAG, partners.get(0).getShortName() + ": Won't show notification as cooldown is not reached!");
                return;
            }

            // use a distinct id for every notification
            int notificationId = NOTIFICATION_ID++;

            // the app for display
            Class clazz = null;
            try {
                // The activity to open is resolved by name from the configuration; a failed lookup
                // leaves clazz null, which the check below turns into an exception.
                clazz = Class.forName(configuration.getReceiverClassName());
            } catch (Exception e) {
                Logger.e(TAG, "Cannot find class: " + configuration.getReceiverClassName());
            }

            if (clazz == null) {
                // This exception and the one below are caught by the outer catch, so a bad class
                // name is only logged and no notification appears.
                throw new IllegalArgumentException("You need to provide a vaild receiver class name");
            }

            if (!Activity.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException("The receiver class name should be an activity");
            }

            // create the intent
            Intent notificationIntent = GeofenceNotifications.newInstance(appContext, notificationId, partners, clazz);
            // The request code is the notification id, so each notification keeps its own extras.
            // Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE.
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // show the notification
            String text;
            String shortName;
            // A single partner supplies its own name as the title and its bonus in the text;
            // several partners get the generic title and text.
            if (partners.size() == 1) {
                String bonus;
                if (partners.get(0).isHasCampaign()) {
                    // format: Regular Bonus + Campaign bonus
                    bonus = partners.get(0).getBonus() + " " + partners.get(0).getCampaignBonus();
                } else {
                    bonus = partners.get(0).getBonus();
                }
                text = appContext.getString(R.string.notification_text_partner, bonus);
                shortName = partners.get(0).getShortName();
            } else {
                shortName = appContext.getString(R.string.notification_title);
                text = appContext.getString(R.string.notification_text_partners);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
            // The first attempt uses the configured color and icons. If resolving any of them
            // throws, the catch below sets every field again with bundled resources, overwriting
            // what the first attempt had set.
            try {
                builder
                        .setContentTitle(shortName)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setShowWhen(true)
                        .setVibrate(new long[]{250, 250, 100, 250})
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(appContext, configuration.getNotificationColor()))
                        .setSmallIcon(configuration.getNotificationIconSmall())
                        .setContentIntent(contentIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), configuration.getNotificationIcon()));
            } catch (Exception ex) {
                // try again - with simple icon ids
                Logger.d(TAG, "unable to show partner notification (detailed)");
                ex.printStackTrace();

                try {
                    builder
                            .setContentTitle(shortName)
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setShowWhen(true)
                            .setVibrate(new long[]{250, 250, 100, 250})
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setWhen(System.currentTimeMillis())
                            .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
                            .setSmallIcon(R.drawable.ic_location_on_black_24dp)
                            .setContentIntent(contentIntent)
                            .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher));
                } catch (Exception ex2) {
                    // If the fallback also fails, the builder is still posted with whatever fields
                    // were set before the failure.
                    Logger.d(TAG, "unable to show partner notification (simple)");
                    ex2.printStackTrace();
                }
            }


            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, builder.build());
                // The time is stored only after posting, so a missing NotificationManager leaves
                // the cooldowns untouched.
                VisitStorage.storeNotificationTime(appContext, partners);
            }
        } catch (Exception ex) {
            Logger.d(TAG, "unable to display partner notification (generic error)");
            ex.printStackTrace();
        }
    }

    /**
     * Builds the intent for the receiver activity, carrying the notification id, the partner
     * numbers joined by commas and the geofence flag. Two partners numbered 12 and 34 give
     * "12,34", and an empty list gives an empty string.
     */
    public static Intent newInstance(Context context, int notificationId, List<Partner> partners, Class cls) {

        StringBuilder partnerNumbers = new StringBuilder();
        for (Partner p : partners) {
            partnerNumbers.append(p.getPartnerNumber()).append(",");
        }
        // Drops the trailing comma left by the loop; the length check keeps delete from running
        // with a negative start on an empty builder.
        if (partnerNumbers.length() > 0) {
            partnerNumbers.delete(partnerNumbers.length() - 1, partnerNumbers.length());
        }

        final Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_PARTNER_ID, partnerNumbers.toString());
        intent.putExtra(EXTRA_GEOFENCE_FLAG, true);
        return intent;
    }

    /**
     * Debug-only notice with caller-supplied title and text; each call takes a new id, so these
     * notices accumulate instead of replacing one another.
     */
    static void showResetNotification(Context appContext, GeofenceConfiguration configuration, String title, String text, String channelId) {

        if (!configuration.isDebug()) {
            return;
        }

        try {
            int notificationId = NOTIFICATION_ID++;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setShowWhen(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setWhen(System.currentTimeMillis())
                    .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_location_searching_black_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher));

            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, builder.build());
            }
        } catch (Exception ex) {
            Logger.d(TAG, "unable to reset notification");
            ex.printStackTrace();
        }
    }
}
