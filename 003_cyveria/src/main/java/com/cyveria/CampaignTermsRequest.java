/*
 * Requests the terms text for one campaign and passes it to the one-shot campaign terms listener
 * held on CyveRia. The constructor builds a JSON body from the stored user key and the campaign
 * id. The response path URL-decodes the "Message" field, and the failure path turns a status code
 * into text when no message is given. Each path clears the listener after calling it, so the next
 * request needs a listener set again.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches campaign terms
 */
public final class CampaignTermsRequest extends ApiRequest {

    public CampaignTermsRequest(Context context, String campaignId) {
        super(context, 7);

        JSONObject json = new JSONObject();
        try {
            json.put("userkey", prefs.preferences.getString("user_key", null));
            json.put("campaignid", campaignId);
        } catch (Exception e) {
        }
        params = json;
    }

    @Override
    public final void handleResponse(ApiResponse resp, CyveRia cyveRia) {
        try {
            // A missing "Message" field or a decode exception goes to the catch, which reports
            // null terms with a fixed parse-error text.
            String terms = settings.urlDecode(resp.body.getString("Message"));
            String resultMsg = null;
            if (cyveRia.campaignTermsListener != null) {
                cyveRia.campaignTermsListener.onGetCampaignTerms(terms, resultMsg);
                cyveRia.campaignTermsListener = null;
            }
        } catch (Exception e) {
            String terms = null;
            String resultMsg = "Exception while parsing response data.";
            if (cyveRia.campaignTermsListener != null) {
                cyveRia.campaignTermsListener.onGetCampaignTerms(terms, resultMsg);
                cyveRia.campaignTermsListener = null;
            }
        }
    }

    @Override
    public final void handleFailure(int statusCode, String errorMessage, CyveRia cyveRia) {
        if (errorMessage == null) {
            errorMessage = ErrorMessages.getErrorMessage(statusCode);
        }
        if (cyveRia.campaignTermsListener != null) {
            cyveRia.campaignTermsListener.onGetCampaignTerms(null, errorMessage);
            cyveRia.campaignTermsListener = null;
        }
    }

    @Override
    public final String toString() {
        return CampaignTermsRequest.class.getName() + params.optString("campaignid");
    }
}
