/*
 * A Room entity for the logentries table, created with a time, tag, level and text; the database
 * assigns the id.
 */
package de.zalnono.bswpartnergeofences.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored log line: when (epoch milliseconds), the tag, the android.util.Log level and the text.
 */
@Entity(tableName = "logentries")
public class LogEntry {

    /**
     * Generated on insert; it is 0 until Room sets it through setId.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * The column is called timestamp even though the field is time; queries must use the column
     * name.
     */
    @ColumnInfo(name = "timestamp")
    private final long time;
    private final String tag;
    private final int level;
    private final String text;

    public LogEntry(long time, String tag, int level, String text) {
        this.time = time;
        this.tag = tag;
        this.level = level;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public String getTag() {
        return tag;
    }

    public int getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }
}
