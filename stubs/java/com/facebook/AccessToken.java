// A stand-in for the Facebook SDK's AccessToken: the token of the account that came back in the
// login result; it also carries that account's profile, which GraphRequest.newMeRequest answers.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    private final String userId;
    private final JSONObject profile;

    /** Stand-in only: made by LoginManager from the login result. */
    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The SDK's AccessToken carries no profile; this stub keeps one so GraphRequest can answer
     * from it.
     */
    JSONObject getProfile() {
        return profile;
    }
}
