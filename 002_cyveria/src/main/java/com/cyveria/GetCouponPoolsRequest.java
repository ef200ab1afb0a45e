/*
 * Requests one campaign's coupon pools for the stored user. It passes either the raw response body
 * or an error message to onCouponPoolsResult, with null in the other argument.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class GetCouponPoolsRequest extends ApiRequest {
  GetCouponPoolsRequest(Context context, String campaignId) {
    super(context, Constants.Endpoint.GetCouponPools);
    params = buildRequestBody(campaignId);
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    cyveRia.onCouponPoolsResult(response.body, null);
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    if (errorMsg == null) {
      // A null message falls back to the text for the error code.
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onCouponPoolsResult(null, errorMsg);
  }

  /**
   * A failed put is ignored, and the partly filled body is still sent.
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
