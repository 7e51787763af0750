// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.messages.proximity;

import com.salesforce.marketingcloud.messages.Region;

import java.util.List;

public class ProximityMessageResponse {
    private final List<Region> beacons;

    public ProximityMessageResponse(List<Region> beacons) {
        this.beacons = beacons;
    }

    public List<Region> beacons() {
        return beacons;
    }
}
