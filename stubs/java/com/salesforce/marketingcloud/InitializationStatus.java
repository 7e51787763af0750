// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud;

import com.google.android.gms.common.ConnectionResult;

/**
 * The stand-in always initialises: usable, with no location error.
 */
public class InitializationStatus {

    public boolean isUsable() {
        return true;
    }

    public boolean locationsError() {
        return false;
    }

    public int playServicesStatus() {
        return ConnectionResult.SUCCESS;
    }

    public Throwable unrecoverableException() {
        return null;
    }
}
