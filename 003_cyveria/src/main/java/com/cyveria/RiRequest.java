/*
 * One authenticated request type serves three flows (init, attribution and product attribution),
 * chosen by requestType. All three use the same RI endpoint. On a failed response, handleResponse
 * stores the server's disable flag and date, then reports an error to the callback for the current
 * flow. On success, it clears any stored disable state and continues that flow on CyveRia. An
 * exception during handling falls through to handleError, which reports the error to all three
 * result callbacks.
 */
package com.cyveria;

import android.content.Context;

/**
 * ApiRequest for Request Init, Attribution and Product Attribution.
 */

class RiRequest extends ApiRequest {

    /**
     * Only the ATTRIBUTION flow reads this, passing it to continueAttribution.
     */
    String campaignId;
    RequestType requestType;

    enum RequestType {
        INIT, ATTRIBUTION, PRODUCT_ATTRIBUTION
    }

    RiRequest(Context context, RequestType requestType, String campaignId) {
        super(context, Constants.ApiEndpoints.RI);
        this.requestType = requestType;
        this.campaignId = campaignId;
    }

    @Override
    public final boolean isAuthRequired() {
        return true;
    }

    @Override
    public final String getEndpoint() {
        return "https://ri.referral-api.example/RI.svc/v2" +
                ApiConfig.pathSuffix +
                "/" +
                utils.getAppKey();
    }

    @Override
    public final void handleResponse(ApiResponse resObj, CyveRia cyveRia) {
        try {
            if (!resObj.json.getBoolean("success")) {
                // This is read only when "success" is false. If the key is missing, getBoolean
                // throws and the catch routes the failure to handleError.
                boolean disableByServer = resObj.json.getBoolean("disablesdk");
                prefs.putBoolean("is_sdk_disabled", disableByServer);
                // The date is the current time when disabled and 0 otherwise, so a stored 0 means
                // the SDK is not disabled.
                prefs.putLong("sdk_disable_date",
                        disableByServer ? System.currentTimeMillis() : 0L);

                String errorMsg = "You have no active campaigns at this moment.";

                // onInitError fires for every failed response, whatever the flow, before the
                // flow-specific callback.
                cyveRia.onInitError(0, errorMsg);

                if (requestType.equals(RequestType.INIT)) {
                    cyveRia.onInitResult(false, null, errorMsg);
                } else if (requestType.equals(RequestType.ATTRIBUTION)) {
                    cyveRia.onAttributionResult(null, errorMsg);
                } else {
                    cyveRia.onProductAttributionResult(null, errorMsg);
                }
                return;
            }

            // A successful response re-enables an SDK that an earlier response had disabled.
            if (prefs.isSdkDisabled()) {
                prefs.putBoolean("is_sdk_disabled", false);
                prefs.putLong("sdk_disable_date", 0L);
            }

            switch (requestType) {
                case INIT:
                    // No user key stored yet, so the user has to be registered first
                    if (prefs.getUserKey() == null) {
                        cyveRia.registerUser();
                    } else {
                        cyveRia.onInitResult(true, cyveRia.getUserDetails(), null);
                        // Campaigns are fetched if not ready. Otherwise onCampaignsReady fires and
                        // only then do pending requests run.
                        if (!prefs.isCampaignReady()) {
                            cyveRia.fetchCampaigns();
                        } else {
                            cyveRia.onCampaignsReady();
                            cyveRia.runPendingRequests();
                        }
                    }
                    break;
                case ATTRIBUTION:
                    cyveRia.continueAttribution(campaignId);
                    break;
                case PRODUCT_ATTRIBUTION:
                    cyveRia.recordProductAttribution(null, null);
                    break;
            }
        } catch (Exception ex) {
            handleError(0, ex.getMessage(), cyveRia);
        }
    }

    @Override
    public final void handleError(int status, String errorMessage, CyveRia cyveRia) {
        // onInitError is called only before initialization, and it gets the message as passed in,
        // which may still be null.
        if (!cyveRia.isInitialized) {
            cyveRia.onInitError(status, errorMessage);
        }

        if (errorMessage == null) {
            // Example: the catch in handleResponse passes status 0 and ex.getMessage(), which may
            // be null, so the text then comes from ErrorMessages.forStatus(0).
            errorMessage = ErrorMessages.forStatus(status);
        }

        // All three callbacks fire regardless of requestType.
        cyveRia.onInitResult(false, null, errorMessage);
        cyveRia.onAttributionResult(null, errorMessage);
        cyveRia.onProductAttributionResult(null, errorMessage);
    }
}
