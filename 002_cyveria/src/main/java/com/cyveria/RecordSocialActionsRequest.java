/*
 * Posts a social-action body built by the caller. A replayed copy is removed from storage on
 * success, and failed first attempts are saved for retry.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class RecordSocialActionsRequest extends ApiRequest {
  RecordSocialActionsRequest(Context context, JSONObject params) {
    super(context, Constants.Endpoint.RecordSocialActions, params);
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    if (requestId != null) {
      SdkUtils.removeFailedRequest(preferences, requestId);
      cyveRia.processPendingRequests();
    }
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    // Every code except 400 saves a first-time request for retry; a 400 is dropped.
    if (requestId == null && (errorCode < 0 || errorCode != HttpURLConnection.HTTP_BAD_REQUEST)) {
      cyveRia.saveFailedRequest(type, params);
    }
  }
}
