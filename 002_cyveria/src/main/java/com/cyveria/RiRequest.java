/*
 * Acts as a gate before initialisation, attribution or product attribution, and then either
 * continues that flow or fails it. requestType, fixed at construction, picks which CyveRia
 * continuation runs when the reply's success is true, and which callback receives the
 * no-active-campaigns message when it is false. The request allows retries. Its URL is built from
 * its own base address, the endpoint path and helper's request key. Any exception while reading
 * the reply is routed into handleError.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

class RiRequest extends BaseRequest {

    RequestType requestType;
    /**
     * Only used for ATTRIBUTION, where it is passed on to checkAttribution.
     */
    String campaignId;

    RiRequest(Context context, RequestType requestType, String campaignId) {
        super(context, Constants.ApiEndpoints.RI);

        this.requestType = requestType;
        this.campaignId = campaignId;
    }

    @Override
    public final boolean allowsRetry() {
        return true;
    }

    @Override
    public final String getUrl() {
        // A fixed address is joined with the endpoint path and, after a slash, the request key.
        return "https://ri.referralservice.example/RI.svc/v2" +
                endpoint.path + "/" + helper.getRequestKey();
    }

    @Override
    public final void handleResponse(Response response, CyveRia cyveRia) {
        try {
            JSONObject responseObj = response.body;
            boolean success = responseObj.getBoolean("success");
            if (!success) {
                // The failure is reported before the callback for the flow runs; any type other
                // than INIT or ATTRIBUTION is treated as product attribution.
                cyveRia.reportError(0, "No Active Campaigns");
                String errorMessage = "You have no active campaigns at this moment.";
                if (requestType.equals(RequestType.INIT)) {
                    cyveRia.onInitResult(false, null, errorMessage);
                } else if (requestType.equals(RequestType.ATTRIBUTION)) {
                    cyveRia.onAttributionResult(null, errorMessage);
                } else {
                    cyveRia.onProductAttributionResult(null, errorMessage);
                }
            } else {
                switch (requestType) {
                    case INIT:
                        // Without a stored user key, init is handed to onUserKeyMissing and no
                        // init result is delivered from here.
                        if (prefs.getUserKey() == null) {
                            cyveRia.onUserKeyMissing();
                            return;
                        }

                        cyveRia.onInitResult(true, cyveRia.buildInitResult(), null);

                        // Campaigns are fetched again only when no recent ones are stored;
                        // otherwise the stored ones are announced directly, and
                        // onCampaignsAvailable runs in both cases.
                        if (!prefs.hasRecentCampaigns()) {
                            cyveRia.fetchCampaigns();
                        } else {
                            cyveRia.onCampaignsFetched();
                        }

                        cyveRia.onCampaignsAvailable();

                        break;

                    case ATTRIBUTION:
                        cyveRia.checkAttribution(this.campaignId);
                        break;

                    case PRODUCT_ATTRIBUTION:
                        cyveRia.recordProductAttribution(null, null);
                        break;
                }
            }
        } catch (Exception e) {
            // Errors here, such as a missing success field, take the same path as a failed call,
            // with errorCode 0.
            handleError(0, e.getMessage(), cyveRia);
        }
    }

    @Override
    public final void handleError(int errorCode, String errorMessage, CyveRia cyveRia) {

        // Reporting is skipped in silent mode, but the callbacks below still run.
        if (!cyveRia.silent) {
            cyveRia.reportError(errorCode, errorMessage);
        }

        errorMessage = null == errorMessage ? ErrorMessages.forCode(errorCode) : errorMessage;

        // All three result callbacks are told of the failure, whatever requestType this request
        // was made for.
        cyveRia.onInitResult(false, null, errorMessage);
        cyveRia.onAttributionResult(null, errorMessage);
        cyveRia.onProductAttributionResult(null, errorMessage);
    }

    enum RequestType {
        INIT, ATTRIBUTION, PRODUCT_ATTRIBUTION
    }
}
