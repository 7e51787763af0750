package com.telnovik.mobile;

import com.google.android.gms.maps.model.LatLng;

/**
 * A region of the Marketing Cloud location messages, kept by MCLocationManager.
 */
public class MCGeofence {
    private LatLng coordenates;
    private int radius;
    private String name;

    public void setCoordenates(LatLng coordenates) {
        this.coordenates = coordenates;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setName(String name) {
        this.name = name;
    }
}
