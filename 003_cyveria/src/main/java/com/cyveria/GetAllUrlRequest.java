/*
 * Fetches a "Data" array, sending a URL-encoded email and the app id in the query string instead
 * of a JSON body, and hands it to the one-shot listener on CyveRia. Any non-null response body is
 * cached in preferences together with the time it was saved, whatever its status.
 */
package com.cyveria;

import android.content.Context;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetAllUrlRequest extends ApiRequest {

    public GetAllUrlRequest(int appId, Context context, String emailId) {
        super(context, 25);
        try {
            // A null emailId makes URLEncoder.encode throw. The exception is caught, so
            // queryString is left unset.
            queryString = "emailId=" + URLEncoder.encode(emailId, "UTF-8") +
                    "&appId=" + appId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void handleResponse(ApiResponse resp, CyveRia cyveRia) {
        String msg = null;
        if (null != resp.body) {
            String status = resp.body.optString("Status");
            prefs.saveString("get_all_url_resp", resp.body.toString());
            prefs.saveLong("get_all_url_date", System.currentTimeMillis());
            // msg is set only for a non-"Success" status, so a null msg tells the listener the
            // call succeeded.
            if (!"Success".equalsIgnoreCase(status)) {
                msg = resp.body.optString("Message");
            }
        }
        JSONObject body = resp.body;
        if (cyveRia.getAllUrlListener != null) {
            JSONArray results = null;
            if (null != body) {
                results = body.optJSONArray("Data");
            }
            cyveRia.getAllUrlListener.onResponse(results, msg);
            cyveRia.getAllUrlListener = null;
        }
    }

    @Override
    public final void handleFailure(int statusCode, String errorMessage, CyveRia cyveRia) {
        if (errorMessage == null) {
            errorMessage = ErrorMessages.getErrorMessage(statusCode);
        }
        if (cyveRia.getAllUrlListener != null) {
            cyveRia.getAllUrlListener.onResponse(null, errorMessage);
            cyveRia.getAllUrlListener = null;
        }
    }
}
