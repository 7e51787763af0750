package com.telnovik.mobile;

/**
 * A beacon region: a geofence with the beacon's proximity id.
 */
public class MCBeacon extends MCGeofence {
    private String guid;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
