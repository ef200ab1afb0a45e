/*
 * Redeems from one coupon pool for the stored user. It passes the response body or an error
 * message to onRedeemResult, with null in the other argument.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class RedeemFromPoolRequest extends ApiRequest {
  RedeemFromPoolRequest(Context context, String poolId) {
    super(context, Constants.Endpoint.RedeemFromPool);
    params = buildRequestBody(poolId);
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    cyveRia.onRedeemResult(response.body, null);
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    if (errorMsg == null) {
      // A null message falls back to the text for the error code.
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onRedeemResult(null, errorMsg);
  }

  private JSONObject buildRequestBody(String poolId) {
    JSONObject json = new JSONObject();
    try {
      json.put("userkey", preferences.getUserKey());
      // The key is "poolId" in mixed case, unlike the lower-case keys.
      json.put("poolId", poolId);
    } catch (Exception ignore) {}
    return json;
  }
}
