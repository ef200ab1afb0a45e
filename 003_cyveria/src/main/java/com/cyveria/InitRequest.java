/*
 * Sends the init call that runs before the request named by pendingRequestType, and routes on its
 * reply. A reply without success records whether the server disabled the SDK, fails queued
 * requests, and gives a no-campaigns message to the one callback that matches the pending type. A
 * successful reply clears any disabled flag. It then either registers the user or reports the
 * session, enqueues a CheckAttributionRequest with the saved referrer, or records product
 * attribution. Any exception on that path goes to handleFailure, which tells all three callbacks.
 */
package com.cyveria;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.concurrent.Executors;

/**
 * <p>
 * Internal class used to build the <b>Init</b> request
 * and parse its response.
 * </p>
 */

public final class InitRequest extends ApiRequest {

    public final int pendingRequestType;     // type of request to be executed after reply is received
    public final String referrer;      // passed on to the check attribution request

    public InitRequest(int pendingRequestType, Context context, String referrer) {
        super(context, 1);
        this.pendingRequestType = pendingRequestType;
        this.referrer = referrer;
    }

    @Override
    public final boolean hasQueryString() {
        return true;
    }

    @Override
    public final String buildUrl() {
        // The path for requestType and the API key from settings are appended to a fixed service
        // base.
        return "https://ri.service.example/RI.svc/v2" + RequestType.getPath(requestType) + "/" + settings.getApiKey();
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {

        try {
            // getBoolean throws if success, or disablesdk on the inactive branch, is missing. The
            // catch at the end then treats this as a failure with code 0.
            final boolean sdkActive = wrapper.body.getBoolean("success");
            if (!sdkActive) {

                boolean isDisabled = wrapper.body.getBoolean("disablesdk");
                prefs.saveBoolean(isDisabled, "is_sdk_disabled");                                // sdk disabled (true/false)

                // The disable time is stored only when the server disabled the SDK; otherwise 0 is
                // stored.
                prefs.saveLong("sdk_disable_date",
                        isDisabled ? System.currentTimeMillis() : 0);                           // sdk disable date

                final String message = "You have no active campaigns at this moment.";
                // Queued requests are failed with code 0 before the matching callback is told.
                cyveRia.failPendingRequests(0, message);

                // Only one callback gets the message. A type matching 1 goes to session init, 2 to
                // check attribution, and any other type to product attribution.
                if (RequestIds.matches(pendingRequestType, 1)) {
                    cyveRia.deliverSessionInitResult(false, null, message);
                }
                else if (RequestIds.matches(pendingRequestType, 2)) {
                    cyveRia.deliverCheckAttributionResult(null, message);
                }
                else {
                    cyveRia.deliverProductAttributionResult(null, message);
                }
                // Do not proceed further
                return;
            }

            // clear previous flag
            if (prefs.preferences.getBoolean("is_sdk_disabled", false)) {
                prefs.saveBoolean(false, "is_sdk_disabled");
                prefs.saveLong("sdk_disable_date", 0);                                          // reset
            }

            // decide what to do depending on the pending request type

            switch (RequestIds.toIndex(pendingRequestType)) {
                case 0:     // session initialization
                    // With no stored user key, a RegisterUserRequest is enqueued instead, and no
                    // session result is delivered here.
                    if (prefs.preferences.getString("user_key", null) == null) {
                        final RegisterUserRequest request = new RegisterUserRequest(cyveRia.appContext, cyveRia.userDetails);
                        cyveRia.enqueueRequest(request);
                    }
                    else {      
                        cyveRia.deliverSessionInitResult(true, cyveRia.buildReferrerDetails(), null);

                        // Campaigns are fetched while is_campaign_ready is unset. Otherwise stats
                        // may be sent and the device profile is verified.
                        if (!prefs.preferences.getBoolean("is_campaign_ready", false)) {
                            cyveRia.fetchCampaigns();
                        }
                        else {
                            // Stats are sent at most once every 24 hours, and only when no
                            // UserStatsRequest is already queued.
                            if ((System.currentTimeMillis() - cyveRia.prefs.preferences.getLong("last_user_stats_time", 0)) > DateUtils.DAY_IN_MILLIS) {

                                // The queue check passes the class and its toString, which for
                                // UserStatsRequest is the bare class name.
                                final boolean isStatsRequestEnqueued = cyveRia.isRequestQueued(UserStatsRequest.class,
                                        UserStatsRequest.class.getName());
                                if (!isStatsRequestEnqueued) {

                                    // The shared static executor is created on first use and
                                    // reused after that.
                                    if (CyveRia.executor == null) {
                                        CyveRia.executor = Executors.newCachedThreadPool();
                                    }
                                    CyveRia.executor.execute(new UserStatsRunnable(cyveRia));
                                }
                            }
                            // verifyDeviceProfile runs whether or not stats were sent this time.
                            cyveRia.verifyDeviceProfile();
                        }
                    }
                    break;

                case 1:     // check attribution
                    final CheckAttributionRequest request = new CheckAttributionRequest(cyveRia.appContext, referrer);
                    cyveRia.enqueueRequest(request);
                    break;

                case 2:     // check product attribution
                    cyveRia.recordProductAttribution(null, null);
                    break;
            }

        } catch (Exception e) {
            // Exceptions reuse the failure path with code 0. A null exception message then falls
            // back to the text for code 0.
            handleFailure(0, e.getMessage(), cyveRia);
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {

        // While dispatching is set, queued requests are left alone and only the callbacks are
        // told.
        if (!cyveRia.dispatching) {
            cyveRia.failPendingRequests(errorCode, errorMessage);
        }

        final String message = (errorMessage != null) ? errorMessage :
                ErrorMessages.getErrorMessage(errorCode);

        // All three callbacks are notified whatever pendingRequestType is, unlike the inactive
        // branch above, which notifies one.
        cyveRia.deliverSessionInitResult(false, null, message);
        cyveRia.deliverCheckAttributionResult(null, message);
        cyveRia.deliverProductAttributionResult(null, message);
    }
}
