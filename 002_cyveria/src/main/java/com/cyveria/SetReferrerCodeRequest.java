/*
 * Sends a referrer code, or replays a saved body. A "true" success saves the referral flags, but
 * the result is reported true only when the app was not updated. Failures report false with a
 * message, and first attempts are saved for retry.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class SetReferrerCodeRequest extends ApiRequest {
  public SetReferrerCodeRequest(Context context, String referrerCode, JSONObject jsonParamsToSend) {
    super(context, Constants.Endpoint.SetReferrerCode, jsonParamsToSend);
    // A supplied body, as from a replay, is used as given; only a null one is built from the code.
    if (jsonParamsToSend == null) {
      params = buildRequestBody(referrerCode);
    }
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    if (requestId != null) {
      SdkUtils.removeFailedRequest(preferences, requestId);
      cyveRia.processPendingRequests();
    }
    String errorMessage = null;
    boolean status = false;
    try {
      JSONObject jsonObject = response.body;
      if (jsonObject != null) {
        String success = jsonObject.getString("success");
        // The referral flags are saved on any "true" success, including the app-update case.
        if (!TextUtils.isEmpty(success) && success.equalsIgnoreCase("true")) {
          boolean isReferredUser = jsonObject.getString("hasReferrer").equalsIgnoreCase("True");
          preferences.saveBoolean("is_referred_user", isReferredUser);
          String attributionSetting = jsonObject.getString("attributionSetting");
          preferences.saveString("attribution_setting", attributionSetting);
          boolean isAttributionConfirmed = jsonObject.getString("isReferrerConfirmed").equalsIgnoreCase("True");
          preferences.saveBoolean("is_attribution_confirmed", isAttributionConfirmed);

          // In the app-update case the result is false, with a null message.
          if (!settings.isAppUpdated()) {
            SdkUtils.storeReferralInfo(preferences, jsonObject);
            status = true;
            cyveRia.onReferrerCodeResult(status, errorMessage);
            return;
          }
        }
      }
    } catch (Exception e) {
      // The exception's message becomes the reported error.
      errorMessage = e.getMessage();
    }
    cyveRia.onReferrerCodeResult(false, errorMessage);
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    // Every code except 400 saves a first-time request for retry.
    if (requestId == null && (errorCode < 0 || errorCode != HttpURLConnection.HTTP_BAD_REQUEST)) {
      cyveRia.saveFailedRequest(type, this.params);
    }
    if (errorMsg == null)
      errorMsg = ErrorMessages.errorMessage(errorCode);
    cyveRia.onReferrerCodeResult(false, errorMsg);
  }

  private JSONObject buildRequestBody(String referrerCode) {
    JSONObject json = new JSONObject();
    try {
      json.put("userkey", preferences.getUserKey());
      json.put("ReferrerCode", referrerCode);
      json.put("UserAgent", SdkUtils.getUserAgent());
    } catch (Exception ignore) {}
    return json;
  }
}
