/*
 * Request body for the partner search, written to JSON by Gson from its private fields: query
 * holds the search term, verbatim flag and location. ranges holds per-bucket offsets and the page
 * size, filter holds the bucket names, and showmap and template are sent as plain strings. Callers
 * fill it through setLocation, setFilter and setLimit before passing it to the service.
 */
package de.zalnono.bswpartnergeofences.backend.request;

import java.util.ArrayList;
import java.util.List;

public class SOLRRequest {

    public enum BUCKET {
        ONLINEPARTNER, OFFLINE_PARTNER, VEHICLEOFFER, TRAVELOFFER;
    }

    /**
     * Writes into the Location already held by query, so no new object is built. cityName stays
     * null, and Gson's default settings leave null fields out of the JSON.
     */
    public void setLocation(double latitude, double longitude, double radius) {
        query.location.latitude = latitude;
        query.location.longitude = longitude;
        query.location.radius = radius;
    }

    /**
     * The list is kept by reference and sent as given, so later changes to it by the caller show
     * up in the request.
     */
    public void setFilter(List<String> filter) {
        this.filter.buckets = filter;
    }

    public void setLimit(int limit) {
        // Overrides the default page size of 25; for example, setLimit(10) sends rangeSize 10.
        this.ranges.rangeSize = limit;
    }


    // ---------------------------------------------------------------------------------------------------------------------------------------------------------
    // required data models for below json structure
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    private Query query = new Query();
    /**
     * Nested objects are created up front, so the setters never meet a null holder.
     */
    private Ranges ranges = new Ranges();
    private Filter filter = new Filter();
    private String showmap = "true";
    private String template = "unified";

    /**
     * Paging data: bucketToFrom gives a start offset per bucket and rangeSize the number of
     * results.
     */
    public static class Ranges {
        private BucketToFrom bucketToFrom = new BucketToFrom();
        private int rangeSize = 25;

        public BucketToFrom getBucketToFrom() {
            return bucketToFrom;
        }

        public void setBucketToFrom(BucketToFrom bucketToFrom) {
            this.bucketToFrom = bucketToFrom;
        }
    }

    public static class Filter {
        private List<String> buckets = new ArrayList<>();

        public List<String> getBuckets() {
            return buckets;
        }

        public void setBuckets(List<String> buckets) {
            this.buckets = buckets;
        }
    }

    /**
     * Defaults send an empty search term with verbatim true.
     */
    public static class Query {

        private String searchTerm = "";
        private Boolean verbatim = true;
        private Location location = new Location();

        public String getSearchTerm() {
            return searchTerm;
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        public Boolean getVerbatim() {
            return verbatim;
        }

        public void setVerbatim(Boolean verbatim) {
            this.verbatim = verbatim;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }

    /**
     * Unset coordinates serialize as 0.0. A request built without setLocation therefore sends
     * latitude, longitude and radius all as 0.0.
     */
    public static class Location {

        private double latitude;
        private double longitude;
        private double radius;
        private String cityName;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getRadius() {
            return radius;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }
    }

    /**
     * Field names become the JSON keys unchanged, so each bucket's offset is sent under its
     * upper-case name, all starting at "0".
     */
    public static class BucketToFrom {
        private String ONLINEPARTNER = "0";
        private String OFFLINEPARTNER = "0";
        private String VEHICLEOFFER = "0";
        private String TRAVELOFFER = "0";

        public String getONLINEPARTNER() {
            return ONLINEPARTNER;
        }

        public void setONLINEPARTNER(String ONLINEPARTNER) {
            this.ONLINEPARTNER = ONLINEPARTNER;
        }

        public String getOFFLINEPARTNER() {
            return OFFLINEPARTNER;
        }

        public void setOFFLINEPARTNER(String OFFLINEPARTNER) {
            this.OFFLINEPARTNER = OFFLINEPARTNER;
        }

        public String getVEHICLEOFFER() {
            return VEHICLEOFFER;
        }

        public void setVEHICLEOFFER(String VEHICLEOFFER) {
            this.VEHICLEOFFER = VEHICLEOFFER;
        }

        public String getTRAVELOFFER() {
            return TRAVELOFFER;
        }

        public void setTRAVELOFFER(String TRAVELOFFER) {
            this.TRAVELOFFER = TRAVELOFFER;
        }
    }
}
