/*
 * Builds and handles the request of type 4, which sends the saved user key and referrer key read
 * from preferences. A successful reply whose success flag is true is saved as the user session.
 * After a reply is handled, a replayed entry is also removed from the pending store and the retry
 * count is decremented. A new request that fails is queued for retry, unless the status is 400 or
 * 103.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SetClickId request: sends the saved user key and referrer key. Replayed entries keep their
 * stored post data unchanged.
 */
public final class ClickIdRequest extends ApiRequest {
    public ClickIdRequest(Context context, JSONObject postData) {
        super(context, 4, postData);
        if (postData != null) {
            // Non-null post data skips reading the keys from preferences.
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("userkey", this.prefs.preferences.getString("user_key", null));
            params.put("ReferrerKey", this.prefs.preferences.getString("referrer_key", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.params = params;
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia cyveRia) {
        if (this.pendingId != null) {
            this.settings.removePendingRequest(this.prefs, this.pendingId.intValue());
            cyveRia.decrementRequestRetries();
        }
        try {
            if (response.body != null && response.body.getBoolean("success")) {
                this.settings.saveUserSession(this.prefs, response.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void handleFailure(int statusCode, String message, CyveRia cyveRia) {
        // A replayed entry that fails again is not queued a second time.
        if (this.pendingId != null) {
            return;
        }
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == 103) {
            return;
        }
        cyveRia.queueFailedRequest(this.requestType, this.params);
    }
}
