// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.messages;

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

    public boolean enableGeofenceMessaging() {
        geofenceMessagingEnabled = true;
        return true;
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
