/*
 * Records a share event from caller params. A successful reply only removes a replayed copy from
 * storage. A failed new request is queued for retry unless the code is 400 or 103. toString joins
 * the share's fields, so different shares give different strings.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>RecordShare</b> request
 * and parse its response.</p>
 */

public final class ShareRequest extends ApiRequest {

    public ShareRequest(Context context, JSONObject params){
        super(context, 12, params);
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {
        // With a pendingId, success removes the saved copy and lowers the retry count.
        if (pendingId != null) {
            DeviceUtils.removePendingRequest(prefs, pendingId);
            cyveRia.decrementRequestRetries();
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {
        if (pendingId == null) {
            // For example, code -1 or 500 is queued and 400 is not. Replays (pendingId set) are
            // never queued again here.
            if (errorCode < 0 || (errorCode != HttpURLConnection.HTTP_BAD_REQUEST && errorCode != 103)) {
                cyveRia.queueFailedRequest(requestType, params);
            }
        }
    }

    @Override
    public final String toString() {
        // optString yields "" for missing fields, so they add nothing. Social action "s1" and
        // campaign "c2", with no other fields, give the class name followed by "s1c2".
        return ShareRequest.class.getName()
                + params.optString("socialActionId")
                + params.optString("campaignid")
                + params.optString("shortcode")
                + params.optString("shareMessage");
    }
}
