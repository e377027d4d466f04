/*
 * Base for the library's screens, which supplies the layout, menu and title and gets a hook run on
 * return from the background. onCreate sets the content view and then calls setup, so subclasses
 * look up their views in setup. Two static flags are shared by every instance: a count of resumed
 * screens, raised in onResume and lowered in onPause, and a stopped flag. The stopped flag is
 * cleared in onPause and set in onStop. onResumeFromBackground therefore runs only when an onStop
 * came after the last onPause.
 */
package de.zalnono.bswpartnergeofences.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the library's screens: sets their layout, title and menu, and counts resumed screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

  /**
   * Count of screens between onResume and onPause, shared by all subclasses; isAppRunning reads
   * it.
   */
  private static int VISIBILITY_SEMAPHORE = 0;
  /**
   * True once a screen has stopped and no screen has paused since then.
   */
  private static boolean BACKGROUND_SEMAPHORE = false;

  protected abstract int getLayoutResId();

  protected abstract int getMenuId();

  protected abstract int getTitleResId();

  protected abstract void onResumeFromBackground();

  /**
   * Do any setup that should happen on every activity
   */
  protected void setup() {
    if (getTitleResId() != 0) {
      setTitle(getTitleResId());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutResId());
    setup();
  }

  @Override
  protected void onResume() {
    super.onResume();
    VISIBILITY_SEMAPHORE++;
    // Example: going home runs onPause (false) then onStop (true), so coming back calls the hook.
    if (BACKGROUND_SEMAPHORE) {
      onResumeFromBackground();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    VISIBILITY_SEMAPHORE--;
    BACKGROUND_SEMAPHORE = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    BACKGROUND_SEMAPHORE = true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (getMenuId() != 0) {
      getMenuInflater().inflate(getMenuId(), menu);
    }
    return true;
  }

  public void showErrorDialog(String text) {
    new AlertDialog.Builder(this).setTitle("Error").setMessage(text).setNeutralButton("OK", null)
        .show();
  }

  public static boolean isAppRunning() {
    return VISIBILITY_SEMAPHORE > 0;
  }

  public static class ViewHolder {
    ViewHolder(Activity activity) {
    }
  }
}
