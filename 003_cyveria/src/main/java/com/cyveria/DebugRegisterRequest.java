/*
 * Builds a debug registration request whose JSON params carry the stored user key and the device's
 * Android ID, and reads the response's success flag.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class DebugRegisterRequest extends ApiRequest {

    DebugRegisterRequest(Context context) {
        super(context, Constants.RequestType.DebugRegister);
        // buildParams reads prefs and deviceInfo, so it must run after the super call.
        params = buildParams();
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia cyveRia) {

        JSONObject responseData = response.data;

        try {
            if (responseData != null) {
                // This throws if success is missing or not a boolean, and the catch below swallows
                // it.
                responseData.getBoolean("success");
            }
        }
        catch (Exception e) {

        }
    }

    @Override
    public final void handleError(int errorCode, String message, CyveRia cyveRia) {
    }

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();

        try {
            // A null user key leaves "userkey" out of params.
            params.put("userkey", prefs.getUserKey());
            params.put("deviceId", deviceInfo.getAndroidId());
        }
        catch (Exception e) {
        }

        return params;
    }
}
