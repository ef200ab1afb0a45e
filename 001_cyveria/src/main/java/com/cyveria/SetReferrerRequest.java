/*
 * Sends a referrer code to the SetReferrerCode endpoint and reports the outcome through
 * cyveRia.reportReferrerResult. The payload either comes from the caller or is built from the user
 * key, the code and the user agent. On success, the server response is stored only when the user
 * is not flagged as existing. On failure, unless lastStatusCode is set, the payload is cached for
 * later, except for status 400 and 103.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class SetReferrerRequest extends ApiRequest {

    SetReferrerRequest(Context context, String referrerCode, JSONObject params) {
        super(context,Constants.Endpoint.SetReferrerCode, params);
        if (params == null) {
            payload = buildReferrerPayload(referrerCode);
        }
    }

    /**
     * Produces the class name followed by itemName, for example prefixed("Code") gives
     * "com.cyveria.SetReferrerRequestCode".
     */
    protected static String prefixed(String itemName) {
        return SetReferrerRequest.class.getName() + itemName;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        // When lastStatusCode is set, it is saved and cyveRia.finishRequest runs before the result
        // is reported.
        if (lastStatusCode != null) {
            SdkHelper.setLastStatus(helper, lastStatusCode);
            cyveRia.finishRequest();
        }
        boolean success = false;
        String errorMessage = null;
        try {
            JSONObject json = response.json;
            if (json != null) {
                success = json.getBoolean("success");
                errorMessage = json.optString("Message");
                if (success) {
                    if (!sdkHelper.isExistingUser()) {
                        SdkHelper.storeResponse(helper, json);
                    } else {
                        Log.i("CyveRiaSDK", "Existing user and App got updated");
                    }
                }
            }
        } catch (Exception e) {
            errorMessage = "Exception while parsing response data.";
        }
        // Empty and "Success" messages are reported as null, so only real server messages reach
        // the callback.
        if (TextUtils.isEmpty(errorMessage) || errorMessage.equalsIgnoreCase("Success")) {
            errorMessage = null;
        }
        cyveRia.reportReferrerResult(success, errorMessage);
    }

    @Override
    public final void onFailure(int statusCode, String reason, CyveRia cyveRia) {
        // Caching happens only while lastStatusCode is null; negative codes from HttpClient, such
        // as -101, are cached too.
        if (lastStatusCode == null) {
            if (statusCode >= 0) {
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == 103) {
                    // no caching for these cases
                    reason = reason != null ? reason : ErrorMessages.describe(statusCode);
                    cyveRia.reportReferrerResult(false, reason);
                    return;
                }
            }
            cyveRia.cacheRequest(endpoint, payload);
        }
        reason = reason != null ? reason : ErrorMessages.describe(statusCode);
        cyveRia.reportReferrerResult(false, reason);
    }

    @Override
    public String toString() {
        // The referrer code is appended so that requests for different codes produce different
        // strings.
        return getClass().getName() + payload.optString("ReferrerCode");
    }

    private JSONObject buildReferrerPayload(String referrerCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("userkey", helper.getUserKey());
            params.put("ReferrerCode", referrerCode);
            params.put("UserAgent", SdkHelper.getUserAgent());
        } catch (Exception ignored) {}
        return params;
    }
}
