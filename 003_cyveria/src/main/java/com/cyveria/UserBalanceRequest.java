/*
 * Asks for the user's reward details for one campaign. The body and any error go to the registered
 * userBalanceListener, which is cleared after one call. Successful replies are cached in
 * preferences together with the time they were received, and CouponRedeemRequest clears that cache
 * after a redemption. Failures send the listener null data and an error text.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>GetRewardDetails</b> request
 * and parse its response.</p>
 */

public final class UserBalanceRequest extends ApiRequest {

    public UserBalanceRequest(Context context, String campaignId) {

        super(context, 15);

        final JSONObject p = new JSONObject();
        try {
            p.put("userkey", prefs.preferences.getString("user_key", null));
            p.put("campaignid", campaignId);
        } catch (Exception e) {
        }
        // params is assigned even if a put threw. A null campaignId leaves campaignid out of
        // params.
        params = p;
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {

        boolean wrapperSuccess = false;
        String wrapperError = null;
        JSONObject data = null;

        if (wrapper.body != null) {
            // These opt getters never throw. A missing success reads false, and a missing Message
            // reads "", which becomes null below.
            wrapperSuccess = wrapper.body.optBoolean("success");
            wrapperError = wrapper.body.optString("Message");

            if (wrapperSuccess) {
                // cache the balance response and the time it was received
                prefs.saveString("user_balance_resp", wrapper.body.toString());
                prefs.saveLong("user_balance_date", System.currentTimeMillis());
            }
        }

        // data is the body even when success is false, so the listener can receive both data and
        // an error.
        data = wrapper.body;
        if (TextUtils.isEmpty(wrapperError) || wrapperError.equalsIgnoreCase("Success")) {
            wrapperError = null;
        }

        CyveRia.UserBalanceListener l = cyveRia.userBalanceListener;
        if (l != null) {
            l.onGetRewardDetails(data, wrapperError);
            cyveRia.userBalanceListener = null;
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {

        // A null errorMessage falls back to the text looked up by errorCode.
        final String message = (errorMessage != null) ? errorMessage :
                ErrorMessages.getErrorMessage(errorCode);

        CyveRia.UserBalanceListener l = cyveRia.userBalanceListener;
        if (l != null) {
            l.onGetRewardDetails(null, message);
            cyveRia.userBalanceListener = null;
        }
    }

    @Override
    public final String toString() {
        // Requests for the same campaign give equal strings, and a missing campaign id adds "".
        return UserBalanceRequest.class.getName()
                + params.optString("campaignid");
    }
}
