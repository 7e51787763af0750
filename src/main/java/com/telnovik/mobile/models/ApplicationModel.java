/*
 * Wraps the application list as one object so it can be stored and read back whole.
 */
package com.telnovik.mobile.models;

import java.util.List;

public class ApplicationModel {
    private List<Application> applications;

    public ApplicationModel(List<Application> applications) {
        this.applications = applications;
    }

    public List<Application> getApplications() {
        return applications;
    }
}
