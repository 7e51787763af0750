/*
 * Holds one launcher entry: its name, warning text, target and image URLs, and flags that decide
 * whether and where it is shown. Getters and setters only read and write the fields. The static
 * lookup scans a list for the first entry whose name equals the one given.
 */
package com.telnovik.mobile.models;

import android.util.Log;

import java.util.List;

public class Application {
    private String name;
    private String warningMessage;
    private String applicationUrl;
    private String imageUrl;
    private boolean isWebApplication;
    /**
     * Both this and isAvailableInMain must be true for the grid adapters to show the entry.
     */
    private boolean isAppEnabled;



    /**
     * When true, the grid cell shows a "!" badge; otherwise the badge view is hidden.
     */
    private boolean isWarningEnabled;
    private boolean isAgentUrl;
    private boolean isUrlScheme;
    private boolean isAvailableInHamburger;
    private boolean isAvailableInMain;

    public boolean isAvailableInHamburger() {
        return isAvailableInHamburger;
    }

    public void setAvailableInHamburger(boolean availableInHamburger) {
        isAvailableInHamburger = availableInHamburger;
    }

    public boolean isAvailableInMain() {
        return isAvailableInMain;
    }

    public void setAvailableInMain(boolean availableInMain) {
        isAvailableInMain = availableInMain;
    }

    public boolean isUrlScheme() {
        return isUrlScheme;
    }

    public void setUrlScheme(boolean urlScheme) {
        isUrlScheme = urlScheme;
    }

    public boolean isAgentUrl() {
        return isAgentUrl;
    }

    public void setAgentUrl(boolean agentUrl) {
        isAgentUrl = agentUrl;
    }
    public String getName() {

        Log.d("TROLOLO","getName: ");
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    public void setApplicationUrl(String applicationUrl) {
        this.applicationUrl = applicationUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isWebApplication() {
        return isWebApplication;
    }

    public void setWebApplication(boolean webApplication) {
        isWebApplication = webApplication;
    }

    public boolean isAppEnabled() {
        return isAppEnabled;
    }

    public void setAppEnabled(boolean appEnabled) {
        isAppEnabled = appEnabled;
    }

    public boolean isWarningEnabled() {
        return isWarningEnabled;
    }

    public void setWarningEnabled(boolean warningEnabled) {
        isWarningEnabled = warningEnabled;
    }

    /**
     * The seven booleans follow the same order as the field declarations, from isWebApplication to
     * isAvailableInMain, so swapping two arguments of the same type compiles but sets the wrong
     * flags.
     */
    public Application(String name, String warningMessage, String applicationUrl, String imageUrl, boolean isWebApplication,
                       boolean isAppEnabled,boolean isWarningEnabled,boolean isAgentUrl,boolean isUrlScheme,
                       boolean isAvailableInHamburger,boolean isAvailableInMain) {
        this.name = name;
        this.warningMessage = warningMessage;
        this.applicationUrl = applicationUrl;
        this.imageUrl = imageUrl;
        this.isWebApplication = isWebApplication;
        this.isAppEnabled = isAppEnabled;
        this.isWarningEnabled= isWarningEnabled;
        this.isAgentUrl = isAgentUrl;
        this.isUrlScheme=isUrlScheme;
        this.isAvailableInHamburger=isAvailableInHamburger;
        this.isAvailableInMain=isAvailableInMain;
    }

    /**
     * Linear scan that returns the first entry whose name equals the argument, so with duplicate
     * names the earlier one wins; an empty list or no match gives null, and a null argument
     * matches nothing.
     */
    public static Application getApplication(String name,List<Application> applications){
        for (int i = 0; i < applications.size(); i++) {
            Application application = applications.get(i);

            // The stored name is the receiver of equals, so an entry with a null name throws
            // before later entries are checked.
            if(application.getName().equals(name)){
                return application;
            }
        }

        return null;
    }


}
