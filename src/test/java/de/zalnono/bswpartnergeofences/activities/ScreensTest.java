/*
 * Drives LogActivity, MapActivity and BaseActivity's error dialog under Robolectric on a screen
 * 1000dp tall, so all six log rows are laid out as children. Log tests write one entry per level.
 * They then wait until both the adapter and the RecyclerView hold the expected count before
 * reading rows by adapter position. Map tests register fences at a location with rebuildAt and get
 * the GoogleMap through the fragment's getMapAsync. They then compare markers, circles and camera
 * against the stored fences.
 */
package de.zalnono.bswpartnergeofences.activities;

import static de.zalnono.TestSupport.app;
import static de.zalnono.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import de.zalnono.TestSupport;
import de.zalnono.bswpartnergeofences.R;
import de.zalnono.bswpartnergeofences.repositories.LogRepository;
import de.zalnono.bswpartnergeofences.tools.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10, 11 and 12: the log screen, the map screen and the error dialog. A screen tall enough for every entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreensTest {

    @Before
    public void fresh() throws Exception {
        TestSupport.freshProcess();
    }

    /** One entry per level, verbose first, each in a later millisecond than the one before. */
    private static void logOnePerLevel() throws InterruptedException {
        // Logging from VERBOSE up, so even the verbose entry is stored.
        Logger.init(app(), Log.VERBOSE);
        Logger.v("Test", "verbose");
        // Distinct timestamps make the newest-first order of the list deterministic.
        Thread.sleep(5);
        Logger.d("Test", "debug");
        Thread.sleep(5);
        Logger.i("Test", "info");
        Thread.sleep(5);
        Logger.w("Test", "warning");
        Thread.sleep(5);
        Logger.e("Test", "error");
        Thread.sleep(5);
        // The ASSERT entry is added through LogRepository directly, giving six entries in all.
        LogRepository.getInstance(app()).addLogEntry(Log.ASSERT, "Test", "assert");
    }

    private static RecyclerView list(LogActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Both counts must match. The adapter count alone does not mean the rows are laid out, and
        // the row lookups below need laid-out children.
        idleUntil(count + " entries", () -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    private static TextView text(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        // list() waits until every position is.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvText);
    }

    @Test
    public void logListsEntriesNewestFirstInLevelColoursAndFiltersByLevel() throws Exception {
        logOnePerLevel();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        RecyclerView list = list(activity, 6);
        // Newest first: assert, written last, is at 0, and verbose, written first, is at 5.
        assertEquals("assert", text(list, 0).getText().toString());
        assertEquals("verbose", text(list, 5).getText().toString());
        // Position 1 is the error entry, the second newest.
        assertEquals(ContextCompat.getColor(app(), R.color.log_color_error), text(list, 1).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app(), R.color.log_color_verbose), text(list, 5).getCurrentTextColor());

        ((Spinner) activity.findViewById(R.id.spLogLevel)).setSelection(3); // Warning
        list = list(activity, 3);
        assertEquals("warning", text(list, 2).getText().toString());
    }

    @Test
    public void clearAsksFirstAndDeletesOnlyOnYes() throws Exception {
        logOnePerLevel();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        list(activity, 6);

        // Clear first shows a confirmation dialog rather than deleting.
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets any pending deletion run, so the six rows below prove that the negative button
        // deleted nothing.
        TestSupport.settle();
        list(activity, 6);

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear?", ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the positive button empties the list.
        list(activity, 0);
    }

    private static GoogleMap map(MapActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the callback lambda store the map, since a local variable it
        // captures must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through a callback, so the test waits for it before
        // returning.
        idleUntil("map", () -> map[0] != null);
        return map[0];
    }

    @Test
    public void mapShowsEachStoredFenceAndFitsThemAll() {
        TestSupport.grantLocation();
        TestSupport.rebuildAt(TestSupport.MUNICH_LAT, TestSupport.MUNICH_LON);
        GoogleMap map = map(Robolectric.buildActivity(MapActivity.class).setup().get());
        idleUntil("fences", () -> map.getMarkers().size() == 8);

        int blue = ContextCompat.getColor(app(), R.color.colorBlueTransparent);
        int red = ContextCompat.getColor(app(), R.color.colorRedTransparent);
        CameraUpdate camera = map.getCamera();
        for (int i = 0; i < 8; i++) {
            MarkerOptions marker = map.getMarkers().get(i);
            CircleOptions circle = map.getCircles().get(i);
            // OUT_BOX circles are filled blue and all other fences red.
            assertEquals(marker.getTitle().equals("OUT_BOX") ? blue : red, circle.getFillColor());
            // Every marker lies inside the camera bounds, so the camera shows all fences at once.
            assertTrue(marker.getPosition().latitude >= camera.bounds.southwest.latitude
                    && marker.getPosition().latitude <= camera.bounds.northeast.latitude
                    && marker.getPosition().longitude >= camera.bounds.southwest.longitude
                    && marker.getPosition().longitude <= camera.bounds.northeast.longitude);
        }
        assertEquals("OUT_BOX", map.getMarkers().get(7).getTitle());
        // The OUT_BOX circle has a radius above 65,000 m.
        assertTrue(map.getCircles().get(7).getRadius() > 65_000);
    }

    @Test
    public void mapZoomsToALoneOutBoxAndShowsNothingWithoutFences() {
        // With no stored fences, the map shows no markers and keeps zoom 14.
        GoogleMap empty = map(Robolectric.buildActivity(MapActivity.class).setup().get());
        TestSupport.settle();
        assertTrue(empty.getMarkers().isEmpty());
        assertEquals(14f, empty.getCamera().zoom, 0f);

        TestSupport.grantLocation();
        // Around Hamburg, rebuildAt leaves a single OUT_BOX. The camera then centres on it at zoom
        // 7 with no bounds, and its circle has a radius of 20,000 m.
        TestSupport.rebuildAt(TestSupport.HAMBURG_LAT, TestSupport.HAMBURG_LON);
        GoogleMap map = map(Robolectric.buildActivity(MapActivity.class).setup().get());
        idleUntil("out box", () -> map.getMarkers().size() == 1);
        assertNull(map.getCamera().bounds);
        assertEquals(7f, map.getCamera().zoom, 0f);
        assertEquals(TestSupport.HAMBURG_LAT, map.getCamera().target.latitude, 1e-9);
        assertEquals(20_000, map.getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void errorDialogAndAppRunningWhileAScreenIsResumed() {
        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
        // isAppRunning is true while a screen is resumed and false after pause.
        assertTrue(BaseActivity.isAppRunning());
        controller.get().showErrorDialog("Something failed");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Something failed", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        controller.pause();
        assertFalse(BaseActivity.isAppRunning());
    }
}
