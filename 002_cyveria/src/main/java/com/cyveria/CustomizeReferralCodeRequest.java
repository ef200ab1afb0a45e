/*
 * Sends a user-chosen referral code to the server and, on success, rewrites each stored campaign
 * so its referral code, short code and share URL use the new code. The body built in the
 * constructor holds the stored user key and the custom code. handleResponse updates both the
 * campaign JSON kept in preferences and the in-memory CyveRia.campaigns list, then reports the
 * server's success flag through onCustomizeReferralCodeResult. handleError reports false with a
 * message.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomizeReferralCodeRequest extends BaseRequest {

    /**
     * Kept for handleResponse, which writes it into each campaign once the server accepts it.
     */
    String customCode;

    CustomizeReferralCodeRequest(Context context, String customCode) {
        super(context, Constants.ApiEndpoints.CustomizeReferralCode);

        this.customCode = customCode;
        this.params = buildParams();
    }

    @Override
    public final void handleResponse(Response response, CyveRia cyveRia) {

        // Starts false so that a reply without a readable success field is reported as a failure.
        boolean success = false;
        try {
            JSONObject responseObj = response.body;
            success = responseObj.getBoolean("success");
            if (success) {
                String campaignsJsonString = prefs.getCampaignsList();
                JSONArray campaignsArray = new JSONArray(campaignsJsonString);
                // Entry idx of the stored campaigns list is paired with entry idx of
                // cyveRia.campaigns, so the two must be in the same order and the in-memory list
                // at least as long.
                for (int idx = 0; idx < campaignsArray.length(); idx++) {
                    String campaignId = campaignsArray.getJSONObject(idx).getString("campaignId");
                    String campaignJsonString = prefs.getCampaignData(campaignId);
                    JSONObject campaignObject = new JSONObject(campaignJsonString);

                    // Customize the existing Share URl
                    String shortCode = campaignObject.getString("shortCode");

                    // Keeps the part after the last dash and prefixes the custom code: with
                    // shortCode abc-XY12 and custom code mine, lastIndexOf gives 3, the suffix is
                    // XY12 and newShortCode is mine-XY12. With no dash, lastIndexOf is -1 and the
                    // whole short code becomes the suffix.
                    String suffix = shortCode.substring(shortCode.lastIndexOf("-") + 1);
                    String newShortCode = this.customCode + "-" + suffix;

                    campaignObject.put("referralCode", customCode);
                    campaignObject.put("shortCode", newShortCode);

                    // Update Shared Preferences with the customized Referral Code
                    prefs.saveCampaignData(campaignId, campaignObject.toString());

                    // Update internal stores with the customized Referral Code
                    String shareUrl = cyveRia.campaigns.get(idx).shareUrl.substring(0,
                            (cyveRia.campaigns.get(idx).shareUrl.lastIndexOf("/") + 1));
                    cyveRia.campaigns.get(idx).referralCode = this.customCode;
                    cyveRia.campaigns.get(idx).shortCode = newShortCode;
                    // Keeps the share URL up to and including its last slash and swaps in the new
                    // short code, so a/b/abc-XY12 becomes a/b/mine-XY12. The base was taken before
                    // this line overwrites shareUrl.
                    cyveRia.campaigns.get(idx).shareUrl = shareUrl + newShortCode;
                }
            }
        } catch (Exception ignored) {}

        // Reached whether or not the local update finished, and no error message is passed from
        // this path.
        cyveRia.onCustomizeReferralCodeResult(success, null);
    }

    @Override
    public final void handleError(int errorCode, String errorMessage, CyveRia cyveRia) {
        cyveRia.onCustomizeReferralCodeResult(false,
                null == errorMessage ? ErrorMessages.forCode(errorCode) : errorMessage);
    }

    /**
     * Exceptions are swallowed, so a failed put leaves a body with fewer fields rather than
     * stopping the request.
     */
    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("userkey", prefs.getUserKey());
            params.put("customUrlTag", this.customCode);
        } catch (Exception ignored) {}

        return params;
    }
}
