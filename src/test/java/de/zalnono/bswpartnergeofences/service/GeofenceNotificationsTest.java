/*
 * Robolectric tests of partner notifications and of geofence error handling. Each test either
 * feeds geofence transitions through TestSupport and fires the delayed show alarm, or calls
 * GeofenceNotifications.showNotification directly, after fence() has stored the configuration and
 * one fence's partner list. Results are read back from the shadow NotificationManager (filtered to
 * GeofenceService.CHANNEL_ID), from the saved intents of notification and alarm PendingIntents,
 * and from VisitStorage. The error path is driven by broadcasting an intent that carries only an
 * error code to GeofenceReceiver, then checking notification id 345.
 */
package de.zalnono.bswpartnergeofences.service;

import static de.zalnono.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import de.zalnono.TestSupport;
import de.zalnono.bswapp.geofences.OnNotificationClickReceiverActivity;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.tools.VisitStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 8 and 9: partner notifications after a fence entry, and geofence errors. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceNotificationsTest {

    /**
     * Action of the alarm intent that shows a partner notification; showAlarms and
     * TestSupport.fireAlarm pick alarms by it.
     */
    private static final String SHOW = "action.show.notification";
    /**
     * Triggering location given with every geofence event in these tests.
     */
    private static final Location HERE = TestSupport.location(TestSupport.MUNICH_LAT, TestSupport.MUNICH_LON);

    /**
     * Runs before each test, so each one starts from TestSupport.freshProcess with location
     * permission granted.
     */
    @Before
    public void fresh() throws Exception {
        TestSupport.freshProcess();
        TestSupport.grantLocation();
    }

    /**
     * Keeps only notifications on the partner channel, so the sizes and indexes asserted below do
     * not count notifications posted on other channels.
     */
    private static List<Notification> partnerNotifications() {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (GeofenceService.CHANNEL_ID.equals(n.getChannelId())) {
                found.add(n);
            }
        }
        return found;
    }

    /**
     * Throws NullPointerException if the notification has no title extra, so the test fails
     * instead of comparing null.
     */
    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Pending alarms whose PendingIntent carries the SHOW action; other alarms, such as a
     * scheduled rebuild, are left out.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> showAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : TestSupport.alarms()) {
            if (SHOW.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found.add(a);
            }
        }
        return found;
    }

    /** The state a rebuild leaves: the configuration and the partners of fence "id". */
    private static void fence(GeofenceConfiguration config, String id, Partner... partners) {
        // storeEnabled runs first. commit writes the preference synchronously, so a
        // showNotification call or an event right after already sees the partner list under key
        // fence_<id>.
        TestSupport.storeEnabled(config);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("fence_" + id, Partner.toStringFormat(Arrays.asList(partners))).commit();
    }

    /**
     * Only id, partner number and name vary. The number is what the tap intent's extra.partner.id
     * carries, as the tests below check.
     */
    private static Partner partner(long id, String number, String name) {
        return new Partner(id, number, name, "3 % Bonus", false, "Hauptstr. 1", false, true, new Partner.Location(48.1, 11.5));
    }

    @Test
    public void entryShowsThePartnerNotificationAfterTheMinimumTimeInFence() throws Exception {
        // A rebuild at Munich leaves fence 0 holding the nearest cluster, whose partner is Optik
        // Marienplatz.
        TestSupport.rebuildAt(TestSupport.MUNICH_LAT, TestSupport.MUNICH_LON);
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, HERE, "0");
        // Entering does not notify at once: it schedules the show alarm about 4 x 60,000 = 240,000
        // ms ahead, checked to within 5 s.
        assertEquals(System.currentTimeMillis() + 4 * 60_000, showAlarms().get(0).triggerAtTime, 5_000.0);

        // Firing the alarm posts the notification; with a single partner, the partner's name is
        // the title.
        TestSupport.fireAlarm(SHOW);
        Notification n = partnerNotifications().get(0);
        assertEquals("Optik Marienplatz", title(n));
        assertEquals("Hier erhalten Sie 4 % Bonus + 2 % Aktionsbonus.", text(n));
        // Tapping opens OnNotificationClickReceiverActivity with the partner number and the
        // geofence flag set.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OnNotificationClickReceiverActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("P-1003", tap.getStringExtra("extra.partner.id"));
        assertTrue(tap.getBooleanExtra(GeofenceNotifications.EXTRA_GEOFENCE_FLAG, false));
        // Posting also records a notification time in VisitStorage.
        assertTrue(VisitStorage.getLastNotificationTime(app()) > 0);

        // the same partner again within its cooldown of a day: nothing
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, HERE, "0");
        TestSupport.fireAlarm(SHOW);
        assertEquals(1, partnerNotifications().size());
    }

    @Test
    public void exitBeforeTheAlarmCancelsIt() {
        // One enter schedules exactly one show alarm. The exit for the same fence id removes it
        // before it fires, so no notification can follow.
        fence(TestSupport.pluginConfig(false), "3", partner(1, "P-1", "Eins"));
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, HERE, "3");
        assertEquals(1, showAlarms().size());
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT, HERE, "3");
        assertTrue(showAlarms().isEmpty());
    }

    @Test
    public void severalPartnersShareTitleAndTextWithDuplicatesRemoved() {
        // Partners 1 and 3 share number P-1, which leaves two distinct partners: enough for the
        // general several-partners title and text.
        fence(TestSupport.pluginConfig(false), "1", partner(1, "P-1", "Eins"), partner(2, "P-2", "Zwei"), partner(3, "P-1", "Eins"));
        GeofenceNotifications.showNotification(app(), "1", GeofenceService.CHANNEL_ID);
        Notification n = partnerNotifications().get(0);
        assertEquals("Vor-Ort Partner in Ihrer Nähe", title(n));
        assertEquals("Mehrere Vor-Ort Partner sind ganz in Ihrer Nähe.", text(n));
        // The tap intent joins the distinct numbers with commas; sorting them first keeps the
        // assertion independent of their order.
        String[] numbers = shadowOf(n.contentIntent).getSavedIntent().getStringExtra("extra.partner.id").split(",");
        Arrays.sort(numbers);
        assertEquals(Arrays.asList("P-1", "P-2"), Arrays.asList(numbers));
    }

    @Test
    public void generalCooldownBlocksOtherPartnersUnlessCooldownIsDisabled() {
        GeofenceConfiguration config = TestSupport.pluginConfig(false);
        // General cooldown of 3,600,000 ms, one hour. A per-partner cooldown of 0 leaves only the
        // general one to block.
        config.setNotificationCoolDownAll(3600_000);
        config.setNotificationCoolDownPartner(0);
        fence(config, "0", partner(1, "P-1", "Eins"));
        fence(config, "1", partner(2, "P-2", "Zwei"));
        GeofenceNotifications.showNotification(app(), "0", GeofenceService.CHANNEL_ID);
        GeofenceNotifications.showNotification(app(), "1", GeofenceService.CHANNEL_ID);
        // Fence 1 falls within the hour after fence 0's notification, and fence 7 has no stored
        // partners, so only the first call posts.
        GeofenceNotifications.showNotification(app(), "7", GeofenceService.CHANNEL_ID);
        assertEquals(1, partnerNotifications().size());

        // With cooldowns disabled and the configuration stored again, fence 1's single partner now
        // posts a second notification, titled with its name.
        config.setNotificationCooldownEnabled(false);
        GeofenceConfiguration.store(app(), config);
        GeofenceNotifications.showNotification(app(), "1", GeofenceService.CHANNEL_ID);
        assertEquals("Zwei", title(partnerNotifications().get(1)));
    }

    /**
     * Sends GeofenceReceiver an intent with only an error code. GeofencingEvent.fromIntent turns
     * it into an event that has an error and no transition.
     */
    private static void errorEvent() {
        app().sendBroadcast(new Intent(app(), GeofenceReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        TestSupport.idleUntil("delivery", () -> true);
    }

    /**
     * The error notification lives under id 345; this gives null when it was never posted or has
     * been cancelled.
     */
    private static Notification errorNotification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(345);
    }

    @Test
    public void unavailableGeofencingShowsErrorInDebugUntilTheNextGoodEvent() {
        // With pluginConfig(true) the error posts notification 345, and the next good enter event
        // removes it; with pluginConfig(false) the same error posts nothing.
        fence(TestSupport.pluginConfig(true), "0", partner(1, "P-1", "Eins"));
        errorEvent();
        assertNotNull(errorNotification());
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, HERE, "0");
        assertNull(errorNotification());

        fence(TestSupport.pluginConfig(false), "0", partner(1, "P-1", "Eins"));
        errorEvent();
        assertNull(errorNotification());
    }

    @Test
    public void eventsAreIgnoredWhileDisabled() {
        // GeofenceConfiguration.store alone, unlike TestSupport.storeEnabled, leaves geofencing
        // off. Neither the error nor the enter event then posts anything or schedules any alarm.
        GeofenceConfiguration.store(app(), TestSupport.pluginConfig(true));
        errorEvent();
        TestSupport.geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, HERE, "0");
        assertNull(errorNotification());
        assertTrue(TestSupport.alarms().isEmpty());
    }
}
