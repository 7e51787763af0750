/*
 * Holds one process-wide instance, created when the class loads, with two mutable lists for
 * geofences and beacons. The getters hand out the lists themselves, so callers fill and read them
 * in place.
 */
package com.telnovik.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the geofences and beacons that the Marketing Cloud responses announce.
 */
public class MCLocationManager {
    private static final MCLocationManager instance = new MCLocationManager();

    private final List<MCGeofence> geofences = new ArrayList<>();
    private final List<MCBeacon> beacons = new ArrayList<>();

    public static MCLocationManager getInstance() {
        return instance;
    }

    public List<MCGeofence> getGeofences() {
        return geofences;
    }

    public List<MCBeacon> getBeacons() {
        return beacons;
    }
}
