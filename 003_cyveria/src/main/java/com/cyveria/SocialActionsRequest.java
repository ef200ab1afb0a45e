package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Records social interaction events linked to an active campaign.
 * Failures other than bad requests are saved when no local queue id is present.
 */
final class SocialActionsRequest extends ApiRequest {

    SocialActionsRequest(Context ctx, JSONObject data) {
        super(ctx, Constants.ApiEndpoint.RecordSocialActions, data);
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        // Only a replayed request carries a requestId. Success drops it from the queue and resumes
        // processing.
        if (requestId != null) {
            DeviceInfo.removeQueuedRequest(prefs, requestId);
            sdk.notifyQueueTasks();
        }
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        // Requests that already have a queue id are never saved a second time.
        if (!(requestId != null)) {
            if (!(code >= 0 && code == HttpURLConnection.HTTP_BAD_REQUEST)) {
                // Save the failed call unless it was rejected as a bad request.
                sdk.saveFailedRequest(endpoint,this.params);
            }
        }
    }
}
