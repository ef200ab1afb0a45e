/*
 * Posts a conversion-event body built by the caller. On success it removes a replayed copy from
 * storage, checks whether any conversion carries a reward detail id, and reports the result. A
 * failed first attempt is saved for retry together with the claim flag.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaveConversionEventRequest extends ApiRequest {
  /**
   * When true and the event is "SignUp", a claim result is reported before the general one.
   */
  boolean claimOnSignUp;
  public SaveConversionEventRequest(Context context, JSONObject params, boolean claimOnSignUp) {
    super(context, Constants.Endpoint.SaveConversionEvent, params);
    this.claimOnSignUp = claimOnSignUp;
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    if (requestId != null) {
      SdkUtils.removeFailedRequest(preferences, requestId);
      cyveRia.processPendingRequests();
    }
    boolean success=false;
    boolean claimSuccess =false;
    JSONObject resultData = response.body;
    try {
      success = resultData.getBoolean("success");

      JSONArray conversions = resultData.getJSONArray("conversions");
      for (int i = 0; i < conversions.length(); i++) {
        JSONObject oneConversion = conversions.getJSONObject(i);
        // claimSuccess needs a present, non-null friend or user object with a non-null
        // rewarddtlid. A missing rewarddtlid throws, which ends parsing through the catch.
        if ((oneConversion.has("friend") && !oneConversion.get("friend").equals(null) &&
            !oneConversion.getJSONObject("friend").get("rewarddtlid").equals(null)) ||
            (oneConversion.has("user") && !oneConversion.get("user").equals(null) &&
                !oneConversion.getJSONObject("user").get("rewarddtlid").equals(null))) {
          claimSuccess=true;
          break;
        }
      }
      // For a SignUp claim the listener gets onConversionEventResult twice: first the claim, then
      // the general result.
      if(claimOnSignUp && params.has("eventName") && params.getString("eventName").equals("SignUp")) {
        String claimMessage = "Network Unavailable - You will receive your reward shortly";
        if (resultData != null) {
            claimMessage = claimSuccess ? "Hurray..! You will receive the reward shortly." :
              "Sorry..! Reward is only first time app users, but you can still earn by referring your friends.";
        }
       cyveRia.onConversionEventResult(claimSuccess, claimMessage, null);
      }
    } catch (Exception ignore) {}

    // success stays false after any parse exception, and the general result is still sent.
    String message="Conversion event failed.";
    if(success){
      message="Conversion event successful.";
    }
    cyveRia.onConversionEventResult(success, message, null);
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    if (requestId == null && (errorCode < 0 || errorCode != HttpURLConnection.HTTP_BAD_REQUEST)) {
      // The claim flag is stored in params so that a replay can restore it.
      putParam("claim_on_sign_up",claimOnSignUp);
      cyveRia.saveFailedRequest(type, this.params);
    }
    if (errorMsg == null)
      errorMsg = ErrorMessages.errorMessage(errorCode);
    // Every error reports failure, whether or not the request was saved.
    cyveRia.onConversionEventResult(false,null, errorMsg);

  }
}
