package com.telnovik.mobile;

/**
 * Token answer of the push API ("accessToken") or of Salesforce ("access_token").
 */
public class TokenResponse {
    private String accessToken;
    private String access_token;

    public String getAccess_token() {
        return accessToken;
    }

    public String getAccess_tokenSFDC() {
        return access_token;
    }
}
