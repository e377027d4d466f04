package de.zalnono.bswpartnergeofences.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A registered geofence as stored in the geofences table: its name (the geofence's request id), centre
 * and radius in metres. The row id is generated, so a rebuild may store the same names again.
 */
@Entity(tableName = "geofences")
public class DBGeofence {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final int radius;

    public DBGeofence(String name, double latitude, double longitude, int radius) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }
}
