/*
 * Carries a notification flag, its message text and a force-update flag.
 */
package com.telnovik.mobile.models;

public class HomeMessage {
    public boolean notificationRequired;
    public String notificationMessage;
    public boolean forceUpdate;

}
