/*
 * Sends an authenticated conversion event to the SaveConversionEvent endpoint and reports the
 * outcome through CyveRia.notifyConversion. On a response it drops any stored pending copy of the
 * request, checks the returned conversions for a reward, then notifies the caller; on failure it
 * may queue a retry before notifying.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaveConversionRequest extends ApiRequest {

    SaveConversionRequest(Context context, JSONObject params) {
        super(context, Constants.ApiEndpoints.SaveConversionEvent, params);
    }

    @Override
    final boolean requiresAuth() {
        return true;
    }

    @Override
    public void onResponse(ApiResponse apiResponse, CyveRia cyveRia) {
        if (requestId != null) {
            AppUtils.removePendingRequest(sharedPrefs, requestId);
            cyveRia.clearPendingRequest();
        }

        boolean isSuccess = false;
        boolean isAnyRewarded = false;
        JSONObject response = apiResponse.json;
        String respMessage = null;
        try {
            JSONArray conversions = null;
            isSuccess = response.getBoolean("success");
            respMessage = response.optString("Message");

            conversions = response.getJSONArray("conversions");

            for (int i = 0; i < conversions.length(); i++) {
                JSONObject event = conversions.getJSONObject(i);

                // A conversion counts as rewarded when its friend or user object exists and has a
                // rewarddtlid; in org.json, JSONObject.NULL equals null, so JSON null values fail
                // these checks.
                if (event.has("friend") && !event.get("friend").equals(null) && !event.getJSONObject("friend").get("rewarddtlid").equals(null) ||
                        event.has("user") && !event.get("user").equals(null) && !event.getJSONObject("user").get("rewarddtlid").equals(null)) {
                    isAnyRewarded = true;
                    break;
                }
            }
            // SignUp events get this reward notification on top of the general one below.
            if (params.has("eventName") && params.getString("eventName").equalsIgnoreCase("SignUp")) {
                cyveRia.notifyConversion(isAnyRewarded, isAnyRewarded ? "Hurray..! You will receive the reward shortly." : "Sorry..! Reward is only for first time app users, but you can still earn by referring your friends.", !TextUtils.isEmpty(respMessage) && !respMessage.equalsIgnoreCase("Success") ? respMessage : null);
            }
        } catch (Exception ignored) {
        }

        // A missing success field is caught above and leaves isSuccess false, while a missing
        // conversions array after success skips only the SignUp notice.
        if (isSuccess) {
            sharedPrefs.putString("user_balance_resp", null);
        }
        cyveRia.notifyConversion(isSuccess, isSuccess ? "Conversion event successful." : "Conversion event failed.", !TextUtils.isEmpty(respMessage) && !respMessage.equalsIgnoreCase("Success") ? respMessage : null);

    }

    @Override
    public void onFailure(int statusCode, String errorMsg, CyveRia cyveRia) {
        if (requestId == null) {
            // A retry is queued only for a request without a requestId and a negative status or
            // one other than 400 and 103, so 500 retries while 400 does not.
            if (statusCode < 0 || (statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != 103)) {
                cyveRia.retryRequest(requestType, params);
            }
        }
        // The failure is reported whether or not a retry was queued.
        cyveRia.notifyConversion(false, null, errorMsg != null ? errorMsg : ErrorMessages.getMessage(statusCode));
    }
}
