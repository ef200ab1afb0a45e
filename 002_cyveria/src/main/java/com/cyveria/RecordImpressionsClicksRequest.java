package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class RecordImpressionsClicksRequest extends ApiRequest {
  RecordImpressionsClicksRequest(Context context, JSONObject params) {
    super(context, Constants.Endpoint.RecordImpressionsClicks, params);
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia virality) {
    // A non-null requestId marks a retry of a stored request. On success that request is removed
    // and the next pending one is processed.
    if (requestId != null) {
      SdkUtils.removeFailedRequest(preferences, requestId);
      virality.processPendingRequests();
    }
    try {
      // statsId is kept only when this request's own impression flag is true.
      if (response.body != null && Boolean.parseBoolean(params.getString("impression"))) {
        virality.statsId = response.body.getString("statsid");
      }
    } catch (Exception ignore) {}
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia virality) {
    // Only first attempts are saved for retry, and never after a 400.
    if (requestId == null && (errorCode < 0 || errorCode != 400)) {
      virality.saveFailedRequest(type, params);
    }
  }
}
