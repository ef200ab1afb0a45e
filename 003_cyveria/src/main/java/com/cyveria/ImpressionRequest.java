/*
 * Sends an impression record built from caller params. On success, a replayed copy is removed from
 * storage, and when params mark impression as true the reply's statsId is kept in campaignStatsId.
 * A failed new request is queued for retry unless its code is 400 or 103.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 
 * <p>
 * Internal class used to build the <b>RecordImpression</b> request.
 * </p>
 */

public final class ImpressionRequest extends ApiRequest {

    public ImpressionRequest(Context context, JSONObject params) {
        super(context, 13, params);
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {
        // With a pendingId, success removes the saved copy and lowers the retry count.
        if (pendingId != null) {
            DeviceUtils.removePendingRequest(prefs, pendingId);
            cyveRia.decrementRequestRetries();
        }

        try {
            // getBoolean throws when params lack impression, as it does on a missing statsId. The
            // catch then leaves campaignStatsId unchanged.
            if (wrapper.body != null && params.getBoolean("impression")) {
                cyveRia.campaignStatsId = wrapper.body.getString("statsId");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {
        if (pendingId == null) {
            // Negative codes are always queued. For example, 500 is queued, while 400 and 103 are
            // dropped.
            if (errorCode < 0 || (errorCode != HttpURLConnection.HTTP_BAD_REQUEST && errorCode != 103)) {
                cyveRia.queueFailedRequest(requestType, params);
            }
        }
    }
}
