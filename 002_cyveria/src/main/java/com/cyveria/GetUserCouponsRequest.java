/*
 * Fetches the stored user's coupons and reports a success flag, the coupons array and an error
 * message through onUserCouponsResult.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetUserCouponsRequest extends ApiRequest {
  GetUserCouponsRequest(Context context) {
    super(context, Constants.Endpoint.GetUserCoupons);
    params = buildRequestBody();
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    try {
      // "success" is read as a string and parsed, so only "true" in any letter case counts. A null
      // body or a missing "success" or "coupons" key reports the fixed parse-failure message
      // instead.
      boolean success = Boolean.parseBoolean(response.body.getString("success"));
      JSONArray coupons = response.body.getJSONArray("coupons");
      cyveRia.onUserCouponsResult(success, coupons, null);
    } catch (Exception ex) {
      cyveRia.onUserCouponsResult(false, null, "Exception parsing response data.");
    }
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    if (errorMsg == null) {
      // A null message falls back to the text for the error code.
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onUserCouponsResult(false, null, errorMsg);
  }

  private JSONObject buildRequestBody() {
    JSONObject json = new JSONObject();
    try {
      json.put("userkey", preferences.getUserKey());
    } catch (Exception ignore) {}
    return json;
  }
}
