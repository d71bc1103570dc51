// Stand-in for the Facebook SDK: the Graph "me" request, answered from the signed-in account's profile.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Answers on the main thread with the account's profile and its id. */
    public void executeAsync() {
        // The Facebook SDK sends this request to the Graph API over the network; this stub makes
        // no call and builds the reply from the token's stored profile.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                try {
                    JSONObject profile = accessToken.getProfile();
                    me = new JSONObject(profile == null ? "{}" : profile.toString());
                    me.put("id", accessToken.getUserId());
                } catch (JSONException e) {
                    me = null;
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
