/*
 * Keeps notification times as epoch milliseconds in one private SharedPreferences file: one
 * overall key plus one key per partner number. storeNotificationTime writes a single timestamp to
 * the overall key and to each given partner's key. The getters return 0 for a key never written.
 */
package de.zalnono.bswpartnergeofences.tools;

import android.content.Context;
import android.content.SharedPreferences;

import de.zalnono.bswpartnergeofences.model.Partner;

import java.util.List;

/**
 * Keeps when the last partner notification was shown, overall and per partner number, for the
 * notification cooldowns. 0 means never.
 */
public class VisitStorage {

    private static final String PREF_NAME = "visit-storage";
    private static final String KEY_LAST = "last.notification";
    /**
     * The partner number is appended, e.g. partner number 4711 gives
     * "last.notification.partner.4711".
     */
    private static final String KEY_LAST_PARTNER = "last.notification.partner.";

    public static long getLastNotificationTime(Context context) {
        return prefs(context).getLong(KEY_LAST, 0);
    }

    public static long getLastNotificationTimeForPartner(Context context, Partner partner) {
        return prefs(context).getLong(KEY_LAST_PARTNER + partner.getPartnerNumber(), 0);
    }

    public static void storeNotificationTime(Context context, List<Partner> partners) {
        // One value for the overall time and every partner, so all of them show the same moment.
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs(context).edit().putLong(KEY_LAST, now);
        for (Partner p : partners) {
            editor.putLong(KEY_LAST_PARTNER + p.getPartnerNumber(), now);
        }
        // apply writes in the background; with an empty list only the overall time changes.
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
