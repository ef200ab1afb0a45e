/*
 * Builds a coupon redemption request from the stored user key and a pool id, and reports the
 * outcome once to the registered couponRedeemListener, which is then cleared. A successful
 * redemption also clears the balance response cached by UserBalanceRequest.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>RedeemCoupon</b> request
 * and parse its response.</p>
 */

public final class CouponRedeemRequest extends ApiRequest {

    public CouponRedeemRequest(Context context, String poolId) {

        super(context, 19);

        final JSONObject p = new JSONObject();
        try {
            p.put("userkey", prefs.preferences.getString("user_key", null));
            p.put("poolId", poolId);

        } catch (Exception e) {
        }
        params = p;
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {

        boolean wrapperSuccess = false;
        String wrapperError = null;

        try {
            wrapperSuccess = wrapper.body.getBoolean("success");
            // Message is read with getString, so a reply without it goes to the catch with the
            // parse error text, while wrapperSuccess keeps any value already read.
            wrapperError = wrapper.body.getString("Message");
        } catch (Exception e) {
            wrapperError = "Exception while parsing response data.";
        }
        
        if (wrapperSuccess) {
            prefs.saveString("user_balance_resp", null);
        }

        // An empty message, or "Success" in any case, counts as no error, so the listener gets
        // null.
        if (TextUtils.isEmpty(wrapperError) || wrapperError.equalsIgnoreCase("Success")) {
            wrapperError = null;
        }

        CyveRia.CouponRedeemListener l = cyveRia.couponRedeemListener;
        if (l != null) {
            l.onResponse(wrapperSuccess, wrapperError);
            // The listener is cleared after one call. A later reply or failure finds no listener
            // and reports nothing.
            cyveRia.couponRedeemListener = null;
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {

        // A null errorMessage falls back to the text looked up by errorCode.
        final String message = (errorMessage != null) ? errorMessage :
                ErrorMessages.getErrorMessage(errorCode);

        CyveRia.CouponRedeemListener l = cyveRia.couponRedeemListener;
        if (l != null) {
            l.onResponse(false, message);
            cyveRia.couponRedeemListener = null;
        }
    }
}
