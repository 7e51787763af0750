/*
 * Tracks the device location through the platform LocationManager. The constructor registers this
 * object for updates from GPS and then the network provider, and seeds the stored location with
 * the provider's last known fix. onLocationChanged then replaces that location with each newer
 * fix. The getters read the stored location, canGetLocation says whether one is held, and
 * stopUsingGPS unregisters this object from every provider it joined.
 */
package com.telnovik.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the device's location from the GPS or, failing that, the network provider. Callers
 * hold the fine location permission.
 */
@SuppressLint("MissingPermission")
public class GPSTracker implements LocationListener {
    /**
     * Updates arrive at most once a minute (60 × 1000 ms) and only after a move of at least 10 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A provider is tried only while no fix is held. If GPS is enabled but has no last known
        // location, the network provider is registered as well, so both then deliver updates to
        // this object.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (location == null && locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                location = locationManager.getLastKnownLocation(provider);
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Check canGetLocation first: with no fix, location is null and both getters throw.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
