/*
 * Calls the referral-info endpoint for one of three modes and routes the result to the sdk. When
 * success is false, every mode reports that there are no active campaigns through notifyTaskFailed
 * and its own callback. On success, INIT queues a user-details sync or finishes init and starts
 * the campaign fetch or the stats sync; ATTRIBUTION queues an install request; PRODUCT_ATTRIBUTION
 * records product attribution. Errors, including exceptions thrown while handling a response,
 * notify all three callbacks.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * Calls the attribution API for init, install attribution, and product attribution flows.
 */
class ReferralInfoRequest extends ApiRequest {

    enum Mode {
        INIT, ATTRIBUTION, PRODUCT_ATTRIBUTION
    }

    Mode mode;
    /**
     * Only the ATTRIBUTION mode uses this, passing it to queueInstallRequest.
     */
    String code;

    ReferralInfoRequest(Context ctx, Mode requestMode, String referredCode) {
        super(ctx, Constants.ApiEndpoint.RI);
        this.mode = requestMode;
        this.code = referredCode;
    }

    @Override
    public final boolean requiresUserKey() {
        return true;
    }

    @Override
    public final String buildUrl() {
        // Joins a fixed base, endpoint.path, "/" and deviceInfo.appKey().
        return "https://ri.referrals.example/RI.svc/v2" + endpoint.path + "/" + deviceInfo.appKey();
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        try {
            JSONObject resp = response.body;
            final boolean success = resp.getBoolean("success");
            if (!success) {
                sdk.notifyTaskFailed(0, "No Active Campaigns");
                if (mode.equals(Mode.INIT)) {
                    sdk.notifyInitFinished(false, null, "You have no active campaigns at this moment.");
                } else if (mode.equals(Mode.ATTRIBUTION)) {
                    sdk.notifyCheckAttribution(null, "You have no active campaigns at this moment.");
                } else {
                    sdk.notifyProductAttribution(null, "You have no active campaigns at this moment.");
                }
                return;
            }

            switch (mode) {
                case INIT:
                    // With no user key, init is not reported here; a user-details sync is queued
                    // instead.
                    if (prefs.getUserKey() == null) {
                        sdk.queueUserDetailsSync();
                    } else {
                        sdk.notifyInitFinished(true, sdk.buildReferrerJson(), null);
                        // A first init fetches campaigns; later ones only sync user stats. App
                        // usage syncs in both cases.
                        if (!prefs.isInitDone()) {
                            sdk.fetchCampaigns();
                        } else {
                            sdk.syncUserStats();
                        }
                        sdk.syncAppUsage();
                    }
                    break;

                case ATTRIBUTION:
                    // Install/referrer attribution path.
                    sdk.queueInstallRequest(code);
                    break;

                case PRODUCT_ATTRIBUTION:
                    sdk.recordProductAttribution(null, null);
                    break;
            }

        } catch (Exception e) {
            // A parse failure, such as a null body or missing flag, is reported as code 0 with the
            // exception message.
            handleError(0, e.getMessage(), sdk);
        }
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        // notifyTaskFailed is skipped while sdk.notifying is set.
        if (!sdk.notifying) {
            sdk.notifyTaskFailed(code, err);
        }
        if (err == null) err = ErrorMessages.errorMessage(code);
        sdk.notifyInitFinished(false, null, err);
        // All three callbacks receive the error whatever the mode.
        sdk.notifyCheckAttribution(null, err);
        sdk.notifyProductAttribution(null, err);
    }
}
