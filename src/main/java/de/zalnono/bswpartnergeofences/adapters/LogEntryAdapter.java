/*
 * RecyclerView adapter that lists log entries, one row each, showing time, tag and text. setData
 * replaces the whole list and refreshes every row. Each row colors all three texts by the entry's
 * Android log level.
 */
package de.zalnono.bswpartnergeofences.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.zalnono.bswpartnergeofences.R;
import de.zalnono.bswpartnergeofences.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class LogEntryAdapter extends RecyclerView.Adapter<LogEntryAdapter.LogEntryViewHolder> {

  /**
   * Owned by the adapter; setData copies entries into it rather than keeping the caller's list.
   */
  private List<LogEntry> mData = new ArrayList<>();

  public void setData(List<LogEntry> entries) {
    mData.clear();
    // A null list leaves the adapter empty.
    if (entries != null) {
      mData.addAll(entries);
    }
    notifyDataSetChanged();
  }

  @Override
  public LogEntryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    return new LogEntryViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_log_entry, parent, false));
  }

  @Override
  public void onBindViewHolder(final LogEntryViewHolder holder, final int position) {
    LogEntry entry = mData.get(position);
    holder.bind(entry);
  }

  @Override
  public int getItemCount() {
    return mData.size();
  }

  public class LogEntryViewHolder extends RecyclerView.ViewHolder {

    TextView tvTime;
    TextView tvTag;
    TextView tvText;

    public LogEntryViewHolder(View itemView) {
      super(itemView);
      tvTime = itemView.findViewById(R.id.tvTime);
      tvTag = itemView.findViewById(R.id.tvTag);
      tvText = itemView.findViewById(R.id.tvText);
    }

    void bind(LogEntry entry) {
      // Millisecond timestamp printed in Joda's short date-time style for the default locale and
      // time zone.
      tvTime.setText(
          DateTimeFormat.shortDateTime().print(new DateTime().withMillis(entry.getTime())));
      tvTag.setText(entry.getTag());
      tvText.setText(entry.getText());
      // One color for the whole row so its level shows at a glance.
      final int color = getColorByLevel(itemView.getContext(), entry.getLevel());
      tvTime.setTextColor(color);
      tvTag.setTextColor(color);
      tvText.setTextColor(color);
    }

    private int getColorByLevel(Context context, int logLevel) {
      int colorResId = 0;
      // Maps the six Log priority constants, VERBOSE (2) through ASSERT (7), to their color
      // resources.
      switch (logLevel) {
        case Log.VERBOSE:
          colorResId = R.color.log_color_verbose;
          break;
        case Log.DEBUG:
          colorResId = R.color.log_color_debug;
          break;
        case Log.INFO:
          colorResId = R.color.log_color_info;
          break;
        case Log.WARN:
          colorResId = R.color.log_color_warning;
          break;
        case Log.ERROR:
          colorResId = R.color.log_color_error;
          break;
        case Log.ASSERT:
          colorResId = R.color.log_color_assert;
          break;
      }

      return ContextCompat.getColor(context, colorResId);
    }
  }

}
