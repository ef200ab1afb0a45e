/*
 * Runs the init check against its own URL. On success it registers when no user key is stored;
 * otherwise it reports init success and either fetches campaigns or reports the check complete,
 * going by the stored ready flag.
 */
package com.cyveria;

import android.content.Context;

class ReferralInfoRequest extends ApiRequest {
  public ReferralInfoRequest(Context context) {
    super(context, Constants.Endpoint.RI);
  }

  @Override
  public final boolean isEnabled() {
    // Always enabled, whatever the base class would decide.
    return true;
  }

  @Override
  public final String getUrl() {
    // The path and the API key are appended to a fixed base.
    return "https://ri1.referrals.example/RI.svc/v2" + ApiRequest.apiPath + "/" + settings.getApiKey();
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    try {
      boolean success = Boolean.parseBoolean(response.body.getString("success"));
      // A false success fails init with a fixed no-campaigns message.
      if (!success) {
        cyveRia.onInitFailure();
        cyveRia.onInitResult(false, null, "You have no active campaigns at this moment.");
        return;
      }
      if (preferences.getUserKey() == null) {
        cyveRia.registerUser();
      } else {
        cyveRia.onInitResult(true, cyveRia.getUserData(), null);
        if (!preferences.isCampaignReady()) {
          cyveRia.fetchCampaigns();
        } else {
          cyveRia.onCampaignCheckComplete();
        }
      }
    } catch (Exception ignore) {}
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    // Code -103 skips onInitFailure but still reports a failed init.
    if (errorCode != -103) {
      cyveRia.onInitFailure();
    }
    if (errorMsg == null) {
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onInitResult(false, null, errorMsg);
  }
}
