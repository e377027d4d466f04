/*
 * Checks that GeofenceConfiguration.Builder.create rejects a receiver class that is missing,
 * cannot be found or is not an activity. It then takes a configuration with every value set and
 * compares it field by field after a store/load round trip through preferences and after a Parcel
 * round trip.
 */
package de.zalnono.bswpartnergeofences.service;

import static de.zalnono.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import de.zalnono.bswapp.geofences.OnNotificationClickReceiverActivity;
import de.zalnono.bswpartnergeofences.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the configuration's builder, preferences and parcel. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceConfigurationTest {

    @Test
    public void createRejectsMissingUnknownAndNonActivityReceivers() {
        // No receiver class set at all.
        assertThrows(IllegalArgumentException.class, () -> new GeofenceConfiguration.Builder().create());
        assertThrows(IllegalArgumentException.class,
                () -> new GeofenceConfiguration.Builder().setReceiverClassName("de.zalnono.Missing").create());
        assertThrows(IllegalArgumentException.class,
                () -> new GeofenceConfiguration.Builder().setReceiverClassName(String.class.getName()).create());
    }

    private static GeofenceConfiguration everyValueSet() {
        // Each field gets its own unusual value, so two fields swapped, or one falling back to a
        // default, show up as a mismatch.
        GeofenceConfiguration config = new GeofenceConfiguration.Builder().setFenceRadius(31).setFetchRadius(81)
                .setMaxFenceCount(51).setMinTimeInFence(240_001).setIsDebug(true)
                .setNotificationIcon(R.drawable.ic_warning_black_24dp).setNotificationIconSmall(R.drawable.ic_loop_black_24dp)
                .setNotificationColor(R.color.colorAccent).setNotificationCoolDownAll(5).setNotificationCoolDownPartner(6)
                .setNotificationCoolDownEnabled(false)
                .setReceiverClassName(OnNotificationClickReceiverActivity.class.getName()).create();
        // enabled is set on the built object rather than through the builder, so the comparison
        // covers it too.
        config.isEnabled(true);
        return config;
    }

    /**
     * Shadows JUnit's assertSame, which is not imported, and compares getter by getter. A field
     * added to the configuration is only covered once it is added here.
     */
    private static void assertSame(GeofenceConfiguration expected, GeofenceConfiguration actual) {
        assertEquals(expected.getFenceRadius(), actual.getFenceRadius());
        assertEquals(expected.getFetchRadius(), actual.getFetchRadius());
        assertEquals(expected.getMaxFenceCount(), actual.getMaxFenceCount());
        assertEquals(expected.getMinTimeInFence(), actual.getMinTimeInFence());
        assertEquals(expected.isDebug(), actual.isDebug());
        assertEquals(expected.isEnabled(), actual.isEnabled());
        assertEquals(expected.getNotificationIcon(), actual.getNotificationIcon());
        assertEquals(expected.getNotificationIconSmall(), actual.getNotificationIconSmall());
        assertEquals(expected.getNotificationColor(), actual.getNotificationColor());
        assertEquals(expected.getNotificationCoolDownAll(), actual.getNotificationCoolDownAll());
        assertEquals(expected.getNotificationCoolDownParter(), actual.getNotificationCoolDownParter());
        assertEquals(expected.isNotificationCooldownEnabled(), actual.isNotificationCooldownEnabled());
        assertEquals(expected.getReceiverClassName(), actual.getReceiverClassName());
    }

    @Test
    public void storeAndLoadKeepEveryValue() {
        GeofenceConfiguration config = everyValueSet();
        GeofenceConfiguration.store(app(), config);
        assertSame(config, GeofenceConfiguration.load(app()));
    }

    @Test
    public void configurationSurvivesAParcel() {
        GeofenceConfiguration config = everyValueSet();
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; without this, createFromParcel would start reading
        // at the end of the written data.
        parcel.setDataPosition(0);
        assertSame(config, GeofenceConfiguration.CREATOR.createFromParcel(parcel));
    }
}
