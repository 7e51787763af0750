// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.messages;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.salesforce.marketingcloud.messages.geofence.GeofenceMessageResponse;
import com.salesforce.marketingcloud.messages.proximity.ProximityMessageResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the response listeners and whether geofence messaging is on. The stand-in has no region
 * server: responses reach the listeners only through deliver.
 */
public class RegionMessageManager {
    private final List<GeofenceMessageResponseListener> geofenceListeners = new ArrayList<>();
    private final List<ProximityMessageResponseListener> proximityListeners = new ArrayList<>();
    private final Context context;
    private boolean geofenceMessagingEnabled;

    public interface GeofenceMessageResponseListener {
        void onGeofenceMessageResponse(GeofenceMessageResponse response);
    }

    public interface ProximityMessageResponseListener {
        void onProximityMessageResponse(ProximityMessageResponse response);
    }

    public void registerGeofenceMessageResponseListener(GeofenceMessageResponseListener listener) {
        geofenceListeners.add(listener);
    }

    public void registerProximityMessageResponseListener(ProximityMessageResponseListener listener) {
        proximityListeners.add(listener);
    }

    public RegionMessageManager(Context context) {
        this.context = context;
    }

    /**
     * As the SDK, geofences can only be watched with the fine location permission.
     */
    public boolean enableGeofenceMessaging() {
        geofenceMessagingEnabled = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return geofenceMessagingEnabled;
    }

    public boolean isGeofenceMessagingEnabled() {
        return geofenceMessagingEnabled;
    }

    public void deliver(GeofenceMessageResponse response) {
        for (GeofenceMessageResponseListener listener : geofenceListeners) {
            listener.onGeofenceMessageResponse(response);
        }
    }

    public void deliver(ProximityMessageResponse response) {
        for (ProximityMessageResponseListener listener : proximityListeners) {
            listener.onProximityMessageResponse(response);
        }
    }
}
