/*
 * Asks for the stored user's friends and passes the response body or an error message to
 * onFriendsResult, with null in the other argument.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class GetFriendsRequest extends ApiRequest {
  GetFriendsRequest(Context context) {
    super(context, Constants.Endpoint.RequestGetFriends);
    params = buildRequestBody();
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    cyveRia.onFriendsResult(response.body, null);
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    if (errorMsg == null)
      errorMsg = ErrorMessages.errorMessage(errorCode);
    cyveRia.onFriendsResult(null, errorMsg);
  }

  private JSONObject buildRequestBody() {
    JSONObject json = new JSONObject();
    try {
      json.put("userkey", preferences.getUserKey());
      // Always the first page of ten; this request has no paging input.
      json.put("pageindex",1);
      json.put("pagesize",10);
    } catch (Exception ignore) {}
    return json;
  }
}
