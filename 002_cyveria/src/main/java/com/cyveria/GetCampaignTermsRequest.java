/*
 * Asks the server for one campaign's terms text and reports through CyveRia.onCampaignTermsResult.
 * It passes either the terms with a null error, or null with an error message.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/*********************** GET CAMPAIGN TERMS *****************************/

final class GetCampaignTermsRequest extends ApiRequest {
    // constructor
    GetCampaignTermsRequest(Context context, String campaignId) {
        super(context, Constants.Endpoint.GetCampaignTerms);
        this.params = this.buildCampaignBody(campaignId);
    }

    // handle server response implementation
    @Override
    public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
        String terms = null;
        try{
            JSONObject json = response.body;
            // A null body, a missing Message field or a decode failure all end in the catch, which
            // reports a generic parse error.
            terms = SdkUtils.decodeUrl(json.getString("Message"));
            cyveRia.onCampaignTermsResult(terms, null);
        } catch (Exception e){
            cyveRia.onCampaignTermsResult(null, "Exception parsing response data.");
        }
    }

    // handle error implementation
    @Override
    public final void handleError(int code, String message, CyveRia cyveRia) {
        // The HTTP status message is used when present. Local failures carry none, so their code
        // is mapped through ErrorMessages.
        String msg = (message != null) ? message : ErrorMessages.errorMessage(code);
        cyveRia.onCampaignTermsResult(null, msg);
    }

    // ---------- params required for task
    private JSONObject buildCampaignBody(String campaignId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("userkey", this.preferences.getUserKey());
            postData.put("campaignid",campaignId);
        } catch (Exception e) { }
        return postData;
    }

}
