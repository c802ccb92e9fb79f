package com.pelverel.pelverel_business.beans;

import java.io.Serializable;
import java.util.List;

/**
 * Beans for one element of the workshop's mechanic list (GET provider/workshop/mechanics, and the
 * mechanics offered for a request). Gson fills them; they are Serializable so a mechanic can go
 * into an Intent extra.
 */
public class MechanicList {

    public static class MechanicListPojo implements Serializable {

        // sent as mechanic_id when a request is assigned to him
        private String id;
        private String name;
        private String picture;
        private String mobile_prefix;
        private String mobile;
        private Location location;
        private Status status;
        private List<CurrentRequest> current_requests;
        // Only sent for the mechanics offered for a request.
        private Distance distance;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPicture() {
            return picture;
        }

        public String getMobile_prefix() {
            return mobile_prefix;
        }

        public String getMobile() {
            return mobile;
        }

        public Location getLocation() {
            return location;
        }

        public Status getStatus() {
            return status;
        }

        public List<CurrentRequest> getCurrent_requests() {
            return current_requests;
        }

        public Distance getDistance() {
            return distance;
        }
    }

    public static class Location implements Serializable {

        // A JSON false arrives as the string "false", which means never updated.
        private String location_updated_at;
        // NaN when the server sends no coordinate, so the map is skipped.
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;

        public String getLocation_updated_at() {
            return location_updated_at;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public static class Status implements Serializable {

        private boolean online;
        private boolean available;

        public boolean getOnline() {
            return online;
        }

        public boolean getAvailable() {
            return available;
        }
    }

    public static class CurrentRequest implements Serializable {

        private int status;
        private String number;

        public int getStatus() {
            return status;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * The JSON nests it twice: distance{distance{display}}.
     */
    public static class Distance implements Serializable {

        private DistanceValue distance;

        public DistanceValue getDistance() {
            return distance;
        }
    }

    public static class DistanceValue implements Serializable {

        private String display;

        public String getDisplay() {
            return display;
        }
    }
}
