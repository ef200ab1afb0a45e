/*
 * Asks the server to set a custom referral tag for the user and, on success, rewrites every cached
 * campaign to use it. For each id in the cached list, the stored campaign JSON gets the tag as
 * referralCode and a short code of the form tag-suffix. The in-memory CampaignDetail at the same
 * position gets the same values plus a share URL rebuilt on the new short code. The
 * customize-referral-code listener is called once with the outcome and then cleared.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomRefCodeRequest extends ApiRequest {
    public final String customTag;

    public CustomRefCodeRequest(Context context, String customTag) {
        super(context, 14);
        this.customTag = customTag;

        JSONObject json = new JSONObject();
        try {
            json.put("userkey", prefs.preferences.getString("user_key", null));
            json.put("customUrlTag", customTag);
        } catch (Exception e) {
        }
        params = json;
    }

    @Override
    public final void handleResponse(ApiResponse data, CyveRia cyveRia) {
        boolean success = false;
        String resultMsg = null;
        try {
            // If the body or "success" is missing, this throws and the listener gets false with a
            // null message. An exception inside the loop leaves success true, with the earlier
            // campaigns already rewritten.
            success = data.body.getBoolean("success");
            resultMsg = data.body.optString("Message");
            if (success) {
                JSONArray campaigns = new JSONArray(prefs.preferences.getString("campaigns_list", null));
                // Assumes entry i of the cached "campaigns_list" matches
                // cyveRia.campaigns.get(i), because in-memory details are updated by position,
                // not by campaignId.
                for (int i = 0; i < campaigns.length(); i++) {
                    String campaignId = campaigns.getJSONObject(i).getString("campaignId");
                    String campaignJson = prefs.preferences.getString("app_campaign_" + campaignId, null);
                    JSONObject campaign = new JSONObject(campaignJson);
                    String shortCode = campaign.getString("shortCode");
                    // For example, "old-AB12" with tag "promo" keeps "AB12" and becomes
                    // "promo-AB12". A code with no "-" is kept whole as the suffix.
                    shortCode = shortCode.substring(shortCode.lastIndexOf("-") + 1);
                    shortCode = customTag + "-" + shortCode;
                    campaign.put("referralCode", customTag);
                    campaign.put("shortCode", shortCode);
                    prefs.saveString("app_campaign_" + campaignId, campaign.toString());

                    String domainLink = cyveRia.campaigns.get(i).shareUrl;
                    // Keeps the URL up to and including its last "/". For example,
                    // "host/x/old-AB12" becomes "host/x/promo-AB12".
                    domainLink = domainLink.substring(0, domainLink.lastIndexOf("/") + 1);
                    cyveRia.campaigns.get(i).referralCode = customTag;
                    cyveRia.campaigns.get(i).shortCode = shortCode;
                    cyveRia.campaigns.get(i).shareUrl = domainLink + shortCode;
                }
            }
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(resultMsg) || resultMsg.equalsIgnoreCase("Success")) {
            resultMsg = null;
        }
        if (cyveRia.customizeRefCodeListener != null) {
            cyveRia.customizeRefCodeListener.onCustomRefCodeSet(success, resultMsg);
            cyveRia.customizeRefCodeListener = null;
        }
    }

    @Override
    public final void handleFailure(int statusCode, String errorMessage, CyveRia cyveRia) {
        if (errorMessage == null) {
            errorMessage = ErrorMessages.getErrorMessage(statusCode);
        }
        if (cyveRia.customizeRefCodeListener != null) {
            cyveRia.customizeRefCodeListener.onCustomRefCodeSet(false, errorMessage);
            cyveRia.customizeRefCodeListener = null;
        }
    }

    @Override
    public final String toString() {
        return CustomRefCodeRequest.class.getName() + params.optString("customUrlTag");
    }
}
