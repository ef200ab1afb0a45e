package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Records campaign impression and click events.
 * Failures other than bad requests are saved only when no queue id exists.
 */
final class ImpressionsClicksRequest extends ApiRequest {

    ImpressionsClicksRequest(Context ctx, JSONObject data) {
        super(ctx, Constants.ApiEndpoint.RecordImpressionsClicks, data);
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        // Only a request replayed from the queue has a requestId. Success removes that request and
        // resumes queue processing.
        if (requestId != null) {
            DeviceInfo.removeQueuedRequest(prefs, requestId);
            sdk.notifyQueueTasks();
        }
        try {
                if(response.body != null) {
                    // Only impression events keep the returned statsId. A missing "impression"
                    // flag or "statsId" is ignored.
                    if (this.params.getBoolean("impression")) {
                        sdk.campaignStatsId = response.body.getString("statsId");
                    }
                }
        } catch (Exception e) {
                // Ignore parse errors.
        }
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        // Only requests without a queue id are saved, so a failed replay is not saved again.
        if (!(requestId != null)) {
            // Store the failed request unless the server rejected it as a bad request.
            if (!(code >= 0 && code == HttpURLConnection.HTTP_BAD_REQUEST)) {
                sdk.saveFailedRequest(endpoint, this.params);
            }
        }
    }
}
