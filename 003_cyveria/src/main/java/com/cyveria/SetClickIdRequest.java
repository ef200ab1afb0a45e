/*
 * Posts a click-id update, taking params from the caller or, when those are null, from the stored
 * user and referrer keys. A reply whose success is true is saved through DeviceInfo. A request
 * with an id is removed from storage and the queue is notified. A request without an id is saved
 * for a later retry when it fails with any status but HTTP 400.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class SetClickIdRequest extends ApiRequest {

    SetClickIdRequest(Context context, JSONObject postData) {
        super(context, Constants.ApiEndpoint.SetClickId, postData);
        if (postData == null) params = buildParams();
    }

    @Override
    public void handleResponse(ApiResponse response, CyveRia cyveRia) {
        // The stored copy is removed before the body is checked, so it goes even when success is
        // false.
        if (requestId != null) {
            DeviceInfo.removeStoredRequest(prefs, requestId);
            cyveRia.notifyQueueTasks();
        }

        try {
            // getBoolean throws if success is missing or not a boolean, and the catch only logs
            // it.
            if (response.body != null && response.body.getBoolean("success")) {
                DeviceInfo.saveClickIdResponse(prefs, response.body);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleError(int status, String failureMsg, CyveRia cyveRia) {
        if (requestId == null) {
            // A negative status already differs from 400, so this saves the request on any status
            // except 400.
            if (status < 0 || status != HttpURLConnection.HTTP_BAD_REQUEST) {
                cyveRia.saveFailedRequest(endpoint, params);
            }
        }
    }

    private JSONObject buildParams() {
        JSONObject output = new JSONObject();
        try {
            output.put("userkey", prefs.getUserKey());
            output.put("ReferrerKey", prefs.getReferrerKey());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

}
