/*
 * Shows every stored geofence on a map as a marker plus a filled circle of its radius. The map
 * arrives asynchronously in onMapReady, which sets the start camera, tries to turn on the device
 * location layer and then subscribes to the repository's geofence LiveData. Each change clears the
 * map and redraws all fences, coloring the one named GeofenceService.ID_OUT_BOX blue and the rest
 * red, then moves the camera to fit them.
 */
package de.zalnono.bswpartnergeofences.activities;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import de.zalnono.bswpartnergeofences.R;
import de.zalnono.bswpartnergeofences.model.DBGeofence;
import de.zalnono.bswpartnergeofences.repositories.GeofenceRepository;
import de.zalnono.bswpartnergeofences.service.GeofenceService;
import de.zalnono.bswpartnergeofences.tools.Logger;

import java.util.List;

public class MapActivity extends BaseActivity implements OnMapReadyCallback {

  private static final String TAG = "MapActivity";

  private GoogleMap mMap;

  private static final int MY_PERMISSIONS_REQUEST_LOCATION = 0x1101;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
        .findFragmentById(R.id.map);
    // onMapReady is called later; mMap stays null until then and is only used from there on.
    mapFragment.getMapAsync(this);
  }

  @Override
  protected void setup() {
    super.setup();
    // No up arrow, since this screen is not opened from another of the library's screens.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeButtonEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_map;
  }

  @Override
  protected int getTitleResId() {
    return R.string.title_geofences;
  }

  /**
   * Centers the map on a default location, enables the My Location layer and
   * shows the stored geofences once the map is available.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;

    LatLng startPosition = new LatLng(48.1435241, 11.5069679);
    // Zoom 14 is the initial view until the fences arrive and move the camera.
    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, 14F));
    mMap.getUiSettings().setZoomControlsEnabled(true);

    // Fails with a SecurityException if the location permission was not granted
    try {
      mMap.setMyLocationEnabled(true);
    } catch (SecurityException e) {
      Logger.e(TAG, e.getMessage());
    }

    loadGeofences();
  }

  private void loadGeofences() {
    GeofenceRepository rep = GeofenceRepository.getInstance(getApplicationContext());
    // Tied to this screen's lifecycle, so redraws happen only while it is active.
    rep.getGeofences().observe(this, new Observer<List<DBGeofence>>() {
      @Override
      public void onChanged(final List<DBGeofence> dbGeofence) {
        showFencesOnMap(dbGeofence);
      }
    });
  }

  private void showFencesOnMap(final List<DBGeofence> fences) {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    // Clearing first removes the previous markers and circles; an empty or null list leaves the
    // map empty and the camera where it was.
    mMap.clear();
    if (fences == null || fences.size() == 0) {
      return;
    }
    LatLng outLatLng = null;
    for (DBGeofence f : fences) {
      builder.include(new LatLng(f.getLatitude(), f.getLongitude()));
      MarkerOptions marker = new MarkerOptions();
      marker.position(new LatLng(f.getLatitude(), f.getLongitude()));
      marker.title(f.getName());
      mMap.addMarker(marker);

      CircleOptions circle = new CircleOptions();
      circle.radius(f.getRadius());
      circle.center(new LatLng(f.getLatitude(), f.getLongitude()));
      // Zero stroke draws only the translucent fill.
      circle.strokeWidth(0);
      circle.fillColor(ContextCompat.getColor(this, f.getName().equals(GeofenceService.ID_OUT_BOX)
          ? R.color.colorBlueTransparent : R.color.colorRedTransparent));
      mMap.addCircle(circle);

      if (f.getName().equals(GeofenceService.ID_OUT_BOX)) {
        outLatLng = new LatLng(f.getLatitude(), f.getLongitude());
      }
    }
    // Two or more fences are fitted inside the map with 200 pixels of padding. A single fence
    // moves the camera, at zoom 7, only if it is the ID_OUT_BOX fence; otherwise the camera stays
    // put.
    if (fences.size() > 1) {
      LatLngBounds bounds = builder.build();
      mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
    } else if (outLatLng != null) {
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(outLatLng, 7F));
    }
  }

  @Override
  protected int getMenuId() {
    // Zero makes BaseActivity inflate no options menu.
    return 0;
  }

  @Override
  protected void onResumeFromBackground() {

  }

}
