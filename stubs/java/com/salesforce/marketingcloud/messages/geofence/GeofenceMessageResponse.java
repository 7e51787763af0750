// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.messages.geofence;

import com.salesforce.marketingcloud.messages.Region;

import java.util.List;

public class GeofenceMessageResponse {
    private final List<Region> fences;

    public GeofenceMessageResponse(List<Region> fences) {
        this.fences = fences;
    }

    public List<Region> fences() {
        return fences;
    }
}
