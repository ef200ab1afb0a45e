/*
 * Sets the user's custom URL tag. On success it writes the tag to the first Word_of_Mouth campaign
 * in memory, saves it in preferences, and reports the success flag.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class SetCustomUrlRequest extends ApiRequest {
  String customUrlTag;
  SetCustomUrlRequest(Context context, String customUrlTag) {
    super(context, Constants.Endpoint.SetCustomUrl);
    this.customUrlTag = customUrlTag;
    params = buildRequestBody();
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    try {
      if (Boolean.parseBoolean(response.body.getString("success"))) {
        // Only the first matching campaign is updated.
        for (int i = 0; i < cyveRia.campaigns.size(); i++) {
          if (cyveRia.campaigns.get(i).growthHackType == Constants.GrowthHackType.Word_of_Mouth) {
            cyveRia.campaigns.get(i).userCustomLink = customUrlTag;
            break;
          }
        }
        preferences.saveString("custom_url", customUrlTag);
      }
      // Reports false when success is not "true". A malformed body throws into the catch, and no
      // callback is made.
      cyveRia.onCustomUrlResult(Boolean.parseBoolean(response.body.getString("success")), null);
    } catch (Exception ignore) {
    }
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    if (errorMsg == null) {
      // A null message falls back to the text for the error code.
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onCustomUrlResult(false, errorMsg);
  }

  private JSONObject buildRequestBody() {
    JSONObject json = new JSONObject();
    try {
      json.put("userkey", preferences.getUserKey());
      json.put("customUrlTag", customUrlTag);
    } catch (Exception ignore) {}
    return json;
  }
}
