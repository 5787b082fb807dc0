// A stand-in for the Facebook SDK's GraphRequest: newMeRequest answers, on the main thread, the
// profile of the account the access token came back with (only the "fields" asked for, plus id).
// Without a token there is no profile and the callback gets null.
package com.facebook;

import android.os.Bundle;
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
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, which asks the Graph API over the network, this builds the answer at once on
     * the calling thread from the token's stored profile and only posts the callback.
     */
    public void executeAsync() {
        JSONObject answer = answer();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onCompleted(answer, new GraphResponse(answer));
        });
    }

    private JSONObject answer() {
        JSONObject profile = accessToken == null ? null : accessToken.getProfile();
        if (profile == null) return null;
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields == null) return profile;
        JSONObject answer = new JSONObject();
        try {
            answer.put("id", profile.opt("id"));
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (!name.isEmpty() && profile.has(name)) answer.put(name, profile.get(name));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage(), e);
        }
        return answer;
    }
}
