/*
 * Posts an impression or click body built by the caller. A request carrying a requestId is a saved
 * copy being replayed: on success it is removed from storage and further pending requests are
 * processed.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class RecordImpressionsClicksRequest extends ApiRequest {
  RecordImpressionsClicksRequest(Context context, JSONObject params) {
    super(context, Constants.Endpoint.RecordImpressionsClicks, params);
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    if (requestId != null) {
      SdkUtils.removeFailedRequest(preferences, requestId);
      cyveRia.processPendingRequests();
    }
    try {
      // statsId is updated only for impressions, when the "impression" param parses as true.
      if (response.body != null && Boolean.parseBoolean(params.getString("impression"))) {
        cyveRia.statsId = response.body.getString("statsid");
      }
    } catch (Exception ignore) {}
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    // Every code except 400, negative ones included, saves a first-time request for retry. A
    // replayed request is never saved again.
    if (requestId == null && (errorCode < 0 || errorCode != HttpURLConnection.HTTP_BAD_REQUEST)) {
      cyveRia.saveFailedRequest(type, params);
    }
  }
}
