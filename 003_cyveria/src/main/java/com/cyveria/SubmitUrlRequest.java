/*
 * Sends caller-supplied params as request type 24 and reports to the SDK's submit-URL listener,
 * clearing the listener after each call.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

public final class SubmitUrlRequest extends ApiRequest {

    public SubmitUrlRequest(Context context, JSONObject params) {
        super(context, 24);
        this.params = params;
    }

    @Override public final void handleResponse(ApiResponse response, CyveRia sdk) {
        // A null body is reported as "Empty response" and stops here.
        if (response.body == null) {
            if (sdk.submitUrlListener != null) {
                sdk.submitUrlListener.onResponse(null, "Empty response");
                sdk.submitUrlListener = null;
            }
            return;
        }

        JSONObject result = null;
        String message = null;
        // A missing "success" counts as false. On success the whole body goes to the listener with
        // a null message; otherwise only the server Message goes, with a default when that key is
        // absent.
        if (response.body.optBoolean("success", false)) {
            result = response.body;
            if (sdk.submitUrlListener != null) {
                sdk.submitUrlListener.onResponse(result, message);
                sdk.submitUrlListener = null;
            }
        } else {
            message = response.body.optString("Message", "Something went wrong");
            if (sdk.submitUrlListener != null) {
                sdk.submitUrlListener.onResponse(null, message);
                sdk.submitUrlListener = null;
            }
        }
    }

    @Override public final void handleFailure(int errorCode, String message, CyveRia sdk) {
        // A null message falls back to the text ErrorMessages gives for the code.
        if (null == message) message = ErrorMessages.getErrorMessage(errorCode);

        if (sdk.submitUrlListener != null) {
            sdk.submitUrlListener.onResponse(null, message);
            sdk.submitUrlListener = null;
        }
    }
}
