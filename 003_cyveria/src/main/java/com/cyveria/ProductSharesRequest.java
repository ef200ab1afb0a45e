package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Records product/campaign share events.
 * Failures other than bad requests are saved when no queue id exists.
 */
final class ProductSharesRequest extends ApiRequest {

    ProductSharesRequest(Context ctx, JSONObject data) {
        super(ctx, Constants.ApiEndpoint.RecordProductShares, data);
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        // Success of a queued replay removes it from the queue and resumes queue processing.
        if (requestId != null) {
            DeviceInfo.removeQueuedRequest(prefs, requestId);
            sdk.notifyQueueTasks();
        }
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        // Only requests without a queue id are saved, so a failed replay is not saved again.
        if (!(requestId != null)) {
            // Save the failed call unless it was rejected as a bad request.
            if (!(code >= 0 && code == HttpURLConnection.HTTP_BAD_REQUEST)) {
                sdk.saveFailedRequest(endpoint,this.params);
            }
        }
    }
}
