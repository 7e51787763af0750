// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud.registration;

import java.util.Set;

/**
 * What the SDK last registered for this device.
 */
public class Registration {
    private final String deviceId;
    private final String contactKey;
    private final Set<String> tags;
    private final String locale;

    Registration(String deviceId, String contactKey, Set<String> tags, String locale) {
        this.deviceId = deviceId;
        this.contactKey = contactKey;
        this.tags = tags;
        this.locale = locale;
    }

    public String deviceId() {
        return deviceId;
    }

    /**
     * The stand-in has no push service, so there is no system token.
     */
    public String systemToken() {
        return null;
    }

    public String contactKey() {
        return contactKey;
    }

    public Set<String> tags() {
        return tags;
    }

    public String locale() {
        return locale;
    }
}
