/*
 * Holds an email, first name and last name that are set once through the constructor and have no
 * accessors.
 */
package com.telnovik.mobile;

public class SubscribeRequest {

    private String Email;
    private String Firstname;
    private String Lastname;

    public SubscribeRequest(String email, String firstname, String lastname) {
        this.Email = email;
        this.Firstname = firstname;
        this.Lastname = lastname;
    }
}
