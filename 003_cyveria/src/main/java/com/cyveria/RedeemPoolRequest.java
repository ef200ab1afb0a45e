/*
 * Asks the server to redeem from one pool for the current user and reports through
 * sdk.notifyCouponRedeem.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * Redeems a coupon from a specific pool.
 */
final class RedeemPoolRequest extends ApiRequest {

    RedeemPoolRequest(Context ctx, String poolId) {
        super(ctx, Constants.ApiEndpoint.RedeemFromPool);
        this.params = buildParams(poolId);
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        boolean success = false;
        String err = null;
        try {
            // A null body or missing flag throws, leaving success false and setting a parse error
            // message.
            success = response.body.getBoolean("success");
        } catch (Exception e) {
            err = "Exception parsing response data.";
        }
        sdk.notifyCouponRedeem(success, err);
    }

    @Override
    public final void handleError(int code, String errMsg, CyveRia sdk) {
        // A server message wins; otherwise the code is mapped through ErrorMessages.
        if (errMsg == null) errMsg = ErrorMessages.errorMessage(code);
        sdk.notifyCouponRedeem(false, errMsg);
    }

    private JSONObject buildParams(String poolId) {
        JSONObject params = new JSONObject();
        try {
            params.put("userkey", prefs.getUserKey());
            params.put("poolId", poolId);
        } catch (Exception e) {
        }
        return params;
    }
}
