/*
 * Sends a custom referral tag for the current user. On success each cached campaign's JSON gets
 * the new referralCode and a shortCode rebuilt around it. The sdk campaign at the same index gets
 * the same codes and a share URL ending in the new short code. The outcome is reported through
 * sdk.notifyCustomizeRefCode.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets a custom referral code and updates the cached campaigns' short codes and share URLs.
 */
final class ReferralCodeRequest extends ApiRequest {

    String referralCode;

    ReferralCodeRequest(Context ctx, String refCode) {
        super(ctx, Constants.ApiEndpoint.CustomizeReferralCode);
        this.referralCode = refCode;
        this.params = buildInitParams();
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        boolean finalSuccess = false;
        try {
            final boolean success = response.body.getBoolean("success");
            finalSuccess = success;
            if (success) {
                final String campaignsJson = prefs.getCampaignsJson();
                JSONArray campaignsArray = new JSONArray(campaignsJson);
                for (int i = 0; i < campaignsArray.length(); i++) {
                    String campaignId = campaignsArray.getJSONObject(i).getString("campaignId");
                    final String campaignInfo = prefs.getCampaignJson(campaignId);
                    JSONObject campaignObj = new JSONObject(campaignInfo);
                    String sCode = campaignObj.getString("shortCode");
                    // Keeps the part after the last hyphen; for "abc-XYZ1" and code "mine" the
                    // result is "mine-XYZ1", and a code with no hyphen is kept whole since
                    // lastIndexOf gives -1.
                    int index = sCode.lastIndexOf("-");
                    sCode = sCode.substring(index + 1);
                    sCode = referralCode + "-" + sCode;
                    campaignObj.put("referralCode", referralCode);
                    campaignObj.put("shortCode", sCode);
                    prefs.putCampaignJson(campaignId, campaignObj.toString());

                    // Cached entry i is paired with sdk.campaigns entry i, so both lists must
                    // share order and the sdk list must be at least as long.
                    String shareUrl = sdk.campaigns.get(i).shareUrl;
                    // Keeps everything through the last slash, so "a/b/old" becomes "a/b/" before
                    // the new short code is appended.
                    shareUrl = shareUrl.substring(0, sdk.campaigns.get(i).shareUrl.lastIndexOf("/") + 1);

                    sdk.campaigns.get(i).referralCode = referralCode;
                    sdk.campaigns.get(i).shortCode = sCode;
                    sdk.campaigns.get(i).shareUrl = shareUrl + sCode;
                }
            }
        } catch (Exception ignored) {
        }
        // An exception midway leaves earlier entries updated and still reports success if the flag
        // was already read as true.
        sdk.notifyCustomizeRefCode(finalSuccess, null);
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        if (err == null) err = ErrorMessages.errorMessage(code);
        sdk.notifyCustomizeRefCode(false, err);
    }

    private JSONObject buildInitParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("userkey", prefs.getUserKey());
            params.put("customUrlTag", referralCode);
        } catch (Exception e) {
        }
        return params;
    }
}
