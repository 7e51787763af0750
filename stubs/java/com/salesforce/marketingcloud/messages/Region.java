// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.messages;

/**
 * A geofence or beacon region of a location message response.
 */
public class Region {
    private final String name;
    private final LatLon center;
    private final int radius;
    private final String proximityUuid;

    public Region(String name, double latitude, double longitude, int radius, String proximityUuid) {
        this.name = name;
        this.center = new LatLon(latitude, longitude);
        this.radius = radius;
        this.proximityUuid = proximityUuid;
    }

    public String name() {
        return name;
    }

    public LatLon center() {
        return center;
    }

    public int radius() {
        return radius;
    }

    public String proximityUuid() {
        return proximityUuid;
    }

    public static class LatLon {
        private final double latitude;
        private final double longitude;

        LatLon(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double latitude() {
            return latitude;
        }

        public double longitude() {
            return longitude;
        }
    }
}
