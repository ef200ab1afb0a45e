/*
 * Submits a referrer code to the SetReferrerCode endpoint and reports the outcome through
 * notifySubmitReferral on both the success and error paths. A non-null requestId marks a pending
 * stored request: a response removes it from storage and wakes the queue, and an error does not
 * save it again.
 */
package com.cyveria;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class SetReferrerCodeRequest extends ApiRequest {

    SetReferrerCodeRequest(Context context, String refCode, JSONObject params) {
        super(context, Constants.ApiEndpoint.SetReferrerCode, params);
        // Caller-supplied params take precedence, so refCode is only used to build fresh params
        // when none are given.
        if (params == null) {
            this.params = buildParams(refCode);
        }
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia cyveRia) {
        if (requestId != null) {
            DeviceInfo.removePendingRequest(prefs, requestId);
            cyveRia.notifyQueueTasks();
        }

        boolean isSuccess = false;
        String message = null;

        try {
            JSONObject jsonObj = response.body;

            if (jsonObj != null) {
                // getBoolean throws when "success" is missing, which lands in the catch and
                // reports failure with the exception message.
                isSuccess = jsonObj.getBoolean("success");
                if (isSuccess) {
                    if (!deviceInfo.isAppUpdate())
                        DeviceInfo.saveUserInfo(prefs, jsonObj);
                    else
                        Log.i("CyveRiaSDK", "Existing user and App got updated");
                }
            }
        } catch (Exception e) {
            message = e.getMessage();
        }
        cyveRia.notifySubmitReferral(isSuccess, message);
    }

    @Override
    public final void handleError(int errorCode, String errorMessage, CyveRia cyveRia) {
        // Saves the request for later retry except on HTTP 400, so a 500 or a negative code is
        // saved but a 400 is not.
        if (requestId == null && (errorCode < 0 || errorCode != HttpURLConnection.HTTP_BAD_REQUEST)) {
            cyveRia.saveFailedRequest(endpoint, params);
        }

        if (errorMessage == null) {
            // When there is no message, one is looked up from the error code.
            errorMessage = ErrorMessages.errorMessage(errorCode);
        }

        cyveRia.notifySubmitReferral(false, errorMessage);
    }

    private JSONObject buildParams(String referrerCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("userkey", prefs.getUserKey());
            params.put("ReferrerCode", referrerCode);
            params.put("UserAgent", DeviceInfo.getUserAgent());
        } catch (Exception e) {
        }
        return params;
    }
}
