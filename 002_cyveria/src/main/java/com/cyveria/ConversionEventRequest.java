package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report conversion event to the server.
 */
final class ConversionEventRequest extends BaseRequest {

    ConversionEventRequest(Context context, JSONObject json) {
        super(context, Constants.ApiEndpoints.SaveConversionEvent, json);
    }

    @Override
    public void handleResponse(Response response, CyveRia cyveRia) {

        boolean success = false, hasReward = false;
        JSONObject jsonObject = response.json;

        // A request replayed from the queue is removed from storage as soon as any response
        // arrives, before the body is parsed.
        if(queuedRequestIndex != null) {
            Utils.removeQueuedRequest(prefs, queuedRequestIndex);
            cyveRia.onQueuedRequestDone();
        }

        try {
            success = jsonObject.getBoolean("success");

            JSONArray jsonArray = jsonObject.getJSONArray("conversions");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject conversion = jsonArray.getJSONObject(i);

                // In org.json, JSONObject.NULL.equals(null) is true, so these tests skip JSON
                // nulls. One non-null rewarddtlid on friend or user is enough to count a reward.
                if ((conversion.has("friend") && !conversion.get("friend").equals(null) && !conversion.getJSONObject("friend").get("rewarddtlid").equals(null)) ||
                        (conversion.has("user") && !conversion.get("user").equals(null) && !conversion.getJSONObject("user").get("rewarddtlid").equals(null))) {

                    hasReward = true;
                    break;

                }
            }

            // Display a message to the developer only in the case of signup event
            // If there's a reward, show the success message. If no rewards, show failure message

            if(requestParams.has("eventName") && requestParams.getString("eventName").equalsIgnoreCase("SignUp")) {
                // For a SignUp event the listener receives two results: this reward message, then
                // the general conversion status below.
                cyveRia.notifyConversionResult(hasReward, hasReward ? "Hurray..! You will receive the reward shortly."
                        : "Sorry..! Reward is only for first time app users, but you can still earn by referring your friends.", null);
            }

        } catch (Exception ignored) {}

        // Report the conversion status
        cyveRia.notifyConversionResult(success, success ? "Conversion event successful." : "Conversion event failed.", null);
    }

    @Override
    public void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {

        // Queue the request for a later retry, unless it is already a queued one
        // or the server answered 400.
        if(queuedRequestIndex == null && (errorCode < 0 || errorCode != HttpURLConnection.HTTP_BAD_REQUEST))
            cyveRia.queueRequest(endpoint, requestParams);

        // With no server message, the text is looked up from the error code.
        if(errorMsg == null)
            errorMsg = ErrorMessages.getMessage(errorCode);

        cyveRia.notifyConversionResult(false, null, errorMsg);
    }

}
