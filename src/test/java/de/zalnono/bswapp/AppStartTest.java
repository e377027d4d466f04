/*
 * Starts MainActivity under Robolectric and checks that the Cordova plugin manager has a
 * BSWGeofences entry flagged to load on start, and that the entry resolves to the BSWGeofences
 * class. It then writes one warning through Logger and reads the Room database back to find
 * exactly that entry.
 */
package de.zalnono.bswapp;

import static de.zalnono.TestSupport.app;
import static de.zalnono.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.getcapacitor.Bridge;

import de.zalnono.TestSupport;
import de.zalnono.bswapp.geofences.BSWGeofences;
import de.zalnono.bswpartnergeofences.database.Database;
import de.zalnono.bswpartnergeofences.model.LogEntry;
import de.zalnono.bswpartnergeofences.tools.Logger;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1, and the README's start command: the app starts and loads its Cordova plugin. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityLoadsPluginOnStartAndLoggerStores() throws Exception {
        TestSupport.freshProcess();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();

        // The plugin manager is a private field of CordovaInterfaceImpl, so it is reached by
        // reflection. Without setAccessible(true) the get below throws IllegalAccessException.
        Field f = CordovaInterfaceImpl.class.getDeclaredField("pluginManager");
        f.setAccessible(true);
        PluginManager plugins = (PluginManager) f.get(bridge.cordovaInterface);
        System.out.println("[start] MainActivity started");
        boolean onload = false;
        for (PluginEntry e : plugins.getPluginEntries()) {
            System.out.println("[start] Cordova plugin from config.xml: " + e.service + " = " + e.pluginClass + (e.onload ? " (loaded on start)" : ""));
            // The flag becomes true only for an entry whose service is exactly "BSWGeofences" with
            // onload set. The |= keeps it true through the remaining entries.
            onload |= e.service.equals("BSWGeofences") && e.onload;
        }
        assertTrue(onload);
        // instanceof is false for null, so this fails both when the plugin is missing and when it
        // has another class.
        assertTrue(plugins.getPlugin("BSWGeofences") instanceof BSWGeofences);

        // pluginInitialize started the Logger: entries are stored from now on
        Logger.w("AppStartTest", "stored after start");
        // The lambda passed to value accepts only a non-empty list of entries.
        List<LogEntry> entries = value(Database.getDatabase(app()).dao().loadLogEntriesFromLevel(Log.VERBOSE), l -> !l.isEmpty());
        // Exactly one entry is expected, the warning written just above, so any other stored entry
        // fails the test.
        assertEquals(1, entries.size());
        assertEquals("stored after start", entries.get(0).getText());
        System.out.println("[start] Logger stores entries: " + entries.get(0).getTag() + ": " + entries.get(0).getText());
    }
}
