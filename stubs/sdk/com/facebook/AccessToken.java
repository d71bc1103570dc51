// Stand-in for the Facebook SDK: the signed-in Facebook account; none unless a test hands one in with setCurrentAccessToken.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    private final String userId;
    private final JSONObject profile;

    /** An account with its id and the profile fields the Graph API gives for it ("email", "name", ...). */
    public AccessToken(String userId, JSONObject profile) {
        this.userId = userId;
        this.profile = profile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    JSONObject getProfile() {
        return profile;
    }
}
