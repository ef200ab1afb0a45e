/*
 * Requests the stored user's balance for one campaign. It hands the raw body, or an error message,
 * to onUserBalanceResult, with null in the other argument.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class GetUserBalanceRequest extends ApiRequest {
  GetUserBalanceRequest(Context context, String campaignId) {
    super(context, Constants.Endpoint.GetUserBalance);
    params = buildRequestBody(campaignId);
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    cyveRia.onUserBalanceResult(response.body, null);
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    if (errorMsg == null) {
      // A null message falls back to the text for the error code.
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onUserBalanceResult(null, errorMsg);
  }

  /**
   * A failed put is ignored, and the partial body is still returned.
   */
  private JSONObject buildRequestBody(String campaignId) {
    JSONObject json = new JSONObject();
    try {
      json.put("userkey", preferences.getUserKey());
      json.put("campaignid", campaignId);
    } catch (Exception ignore) {}
    return json;
  }

}
