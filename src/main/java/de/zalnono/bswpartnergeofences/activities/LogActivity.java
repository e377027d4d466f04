/*
 * Shows stored log entries filtered by a level chosen in a spinner, and can clear them all. A
 * retained view model holds the LiveData query and its level. Each reload removes this screen's
 * observers from the old query, asks the view model for a query at the new level and pushes its
 * results into the adapter. The menu's clear item asks for confirmation before deleting every
 * entry through the repository.
 */
package de.zalnono.bswpartnergeofences.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.zalnono.bswpartnergeofences.R;
import de.zalnono.bswpartnergeofences.adapters.LogEntryAdapter;
import de.zalnono.bswpartnergeofences.model.LogEntry;
import de.zalnono.bswpartnergeofences.repositories.LogRepository;

import java.util.List;

public class LogActivity extends BaseActivity {

  private LogViewModel mViewModel;

  private LogEntryAdapter mAdapter;

  RecyclerView list;

  Spinner spLogLevel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Taken before super.onCreate, which runs setup; the view model outlives rotation, so its
    // level and query survive.
    mViewModel = ViewModelProviders.of(this).get(LogViewModel.class);
    super.onCreate(savedInstanceState);
    String[] items = new String[]{"Verbose", "Debug", "Info", "Warning", "Error", "Assert"};
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
        android.R.layout.simple_spinner_item, items);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spLogLevel.setAdapter(adapter);
    spLogLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
          final long id) {
        // Spinner positions follow the Log constants in order: position 0 gives Log.VERBOSE (2),
        // position 3 "Warning" gives Log.WARN (5), position 5 gives Log.ASSERT (7).
        final int logLevel = position + Log.VERBOSE;
        loadLogEntries(logLevel);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {

      }
    });
    // Starts with the level kept in the view model, Log.ASSERT on first launch; the spinner
    // listener reloads whenever a selection is reported.
    loadLogEntries(mViewModel.mLogLevel);
  }

  private void loadLogEntries(final int logLevel) {
    // Detach first so only the newly chosen query feeds the adapter.
    if (mViewModel.getEntries() != null) {
      mViewModel.getEntries().removeObservers(LogActivity.this);
    }
    // Keeps the existing query when the level is unchanged.
    mViewModel.init(getApplicationContext(), logLevel);
    mViewModel.getEntries().observe(this, new Observer<List<LogEntry>>() {
      @Override
      public void onChanged(final List<LogEntry> logEntries) {
        mAdapter.setData(logEntries);
      }
    });
  }

  @Override
  protected void setup() {
    super.setup();
    // Runs inside super.onCreate, so the list, spinner and adapter exist before onCreate sets up
    // the spinner.
    list = findViewById(R.id.list);
    spLogLevel = findViewById(R.id.spLogLevel);

    mAdapter = new LogEntryAdapter();

    list.setAdapter(mAdapter);
    list.setLayoutManager(new LinearLayoutManager(this));
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_log;
  }

  @Override
  protected int getMenuId() {
    return R.menu.menu_log;
  }

  @Override
  protected int getTitleResId() {
    return R.string.title_log;
  }

  @Override
  protected void onResumeFromBackground() {

  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.menu_clear) {
      clearLogs(false);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * With false it only shows a dialog whose Yes button calls back with true, and then the entries
   * are deleted.
   */
  public void clearLogs(boolean sure) {
    if (!sure) {
      new AlertDialog.Builder(this).setTitle("Clear?")
          .setMessage("Do you really want to clear the log permanently?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              clearLogs(true);
            }
          }).setNegativeButton("No", null).setCancelable(true).show();
    } else {
      LogRepository rep = LogRepository.getInstance(getApplicationContext());
      rep.deleteAllEntries();
    }
  }

  public static class LogViewModel extends ViewModel {

    private LiveData<List<LogEntry>> entries;

    /**
     * Level of the current query; init compares against it to skip rebuilding the same query.
     */
    private int mLogLevel = Log.ASSERT;

    private void init(Context context, int logLevel) {
      if (entries != null && mLogLevel == logLevel) {
        return;
      }
      mLogLevel = logLevel;
      entries = LogRepository.getInstance(context).getLogEntries(logLevel);
    }

    private LiveData<List<LogEntry>> getEntries() {
      return entries;
    }
  }
}
