/*
 * Requests the user's rewards using caller-supplied params. The response body and any error
 * message go to the registered userRewardsListener, which is cleared after one call. Failures send
 * null data with an error text.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>GetUserRewards</b> request
 * and parse its response.</p>
 */

public final class UserRewardsRequest extends ApiRequest {

    public UserRewardsRequest(final Context context, final JSONObject params) {
        super(context, 17, params);
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {

        // A missing Message reads "" and a null body gives null. Both end as no error after the
        // check below.
        String wrapperError = (wrapper.body != null) ? wrapper.body.optString("Message") : null;
        JSONObject data = wrapper.body;   

        if (TextUtils.isEmpty(wrapperError) || wrapperError.equalsIgnoreCase("Success")) {
            wrapperError = null;
        }

        CyveRia.UserRewardsListener l = cyveRia.userRewardsListener;
        if (l != null) {
            l.onResponse(data, wrapperError);
            cyveRia.userRewardsListener = null;
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {

        // A null errorMessage falls back to the text looked up by errorCode.
        final String message = (errorMessage != null) ? errorMessage :
                ErrorMessages.getErrorMessage(errorCode);

        CyveRia.UserRewardsListener l = cyveRia.userRewardsListener;
        if (l != null) {
            l.onResponse(null, message);
            cyveRia.userRewardsListener = null;
        }
    }

    @Override
    public final String toString() {
        // opt returns null for a missing growthhack, which concatenation renders as "null". For
        // example, growthhack true and campaign "c1" give the class name followed by "truec1".
        return UserRewardsRequest.class.getName()
                + params.opt("growthhack")
                + params.optString("campaignid");
    }
}
