/*
 * Holds one partner's data as a Room row in partners, with its location embedded as columns, and
 * as a Gson-serialisable object. toStringFormat and fromStringFormat turn lists of partners into
 * JSON text and back. Equality and hashing use only id, so sets and maps treat partners with the
 * same id as one. The nested Location compares coordinates exactly and is the unit for grouping
 * partners at one place.
 */
package de.zalnono.bswpartnergeofences.model;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * An offline (on site) or planned partner as the partner portal delivers it in offlinePartnerList and as
 * it is cached in the partners table. Two partners are equal when they have the same id.
 */
@Entity(tableName = "partners")
public class Partner {

    /**
     * Supplied by the data source, not generated, so the same id always names the same row.
     */
    @PrimaryKey
    private long id;
    private String partnerNumber;
    private String shortName;
    private String bonus;
    private String campaignBonus;
    private boolean hasCampaign;
    private String street;
    private boolean planned;
    private boolean offline;
    /**
     * The latitude and longitude become columns of the partners table; a null location leaves them
     * null.
     */
    @Embedded
    private Location location;
    /** When this partner was stored; also set for partners read from the portal's JSON. */
    private long saveTimestamp = System.currentTimeMillis();

    /** Distance to the user in metres, set while sorting; not stored. */
    @Ignore
    private transient float distanceToUser;

    /**
     * Used by Room, which reads rows through the setters, and by Gson.
     */
    public Partner() {
    }

    @Ignore
    public Partner(long id, String partnerNumber, String shortName, String bonus, boolean hasCampaign,
                   String street, boolean planned, boolean offline, Location location) {
        this.id = id;
        this.partnerNumber = partnerNumber;
        this.shortName = shortName;
        this.bonus = bonus;
        this.hasCampaign = hasCampaign;
        this.street = street;
        this.planned = planned;
        this.offline = offline;
        this.location = location;
    }

    /**
     * Writes the partners as text, e.g. to keep a geofence's partners in the preferences;
     * fromStringFormat reads them back.
     */
    public static String toStringFormat(List<Partner> partners) {
        // Gson writes every non-transient field, saveTimestamp included; distanceToUser is
        // transient and is left out.
        return new Gson().toJson(partners);
    }

    public static List<Partner> fromStringFormat(String text) {
        // The TypeToken keeps the element type that erasure would lose, so the list holds Partner
        // objects rather than maps.
        return new Gson().fromJson(text, new TypeToken<List<Partner>>() { }.getType());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPartnerNumber() {
        return partnerNumber;
    }

    public void setPartnerNumber(String partnerNumber) {
        this.partnerNumber = partnerNumber;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public String getCampaignBonus() {
        return campaignBonus;
    }

    public void setCampaignBonus(String campaignBonus) {
        this.campaignBonus = campaignBonus;
    }

    public boolean isHasCampaign() {
        return hasCampaign;
    }

    public void setHasCampaign(boolean hasCampaign) {
        this.hasCampaign = hasCampaign;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public boolean isPlanned() {
        return planned;
    }

    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getSaveTimestamp() {
        return saveTimestamp;
    }

    public void setSaveTimestamp(long saveTimestamp) {
        this.saveTimestamp = saveTimestamp;
    }

    public float getDistanceToUser() {
        return distanceToUser;
    }

    public void setDistanceToUser(float distanceToUser) {
        this.distanceToUser = distanceToUser;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: two partners with id 7 but different names or locations are equal.
        return o instanceof Partner && ((Partner) o).id == id;
    }

    @Override
    public int hashCode() {
        // Based on the id alone, consistent with equals.
        return Long.hashCode(id);
    }

    /**
     * A partner's position; equal positions group partners in one place.
     */
    public static class Location {

        private final double latitude;
        private final double longitude;

        public Location(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Location)) {
                return false;
            }
            Location other = (Location) o;
            // Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, unlike ==.
            return Double.compare(other.latitude, latitude) == 0 && Double.compare(other.longitude, longitude) == 0;
        }

        @Override
        public int hashCode() {
            // Uses the same bit-based comparison as equals, so equal locations hash alike.
            return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
        }
    }
}
