/*
 * Handles a notification tap. It adds tap=true to the intent extras and passes them to the plugin,
 * which sends them now or queues them. It then restarts the app's launch activity with those
 * extras and closes itself.
 */
package de.zalnono.bswapp.geofences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OnNotificationClickReceiverActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    Bundle bundle = intent.getExtras();
    bundle.putBoolean("tap", true);
    BSWGeofences.sendNotification(bundle);

    launchIntent.putExtras(bundle);

    startActivity(launchIntent);

    finish();
  }
}
