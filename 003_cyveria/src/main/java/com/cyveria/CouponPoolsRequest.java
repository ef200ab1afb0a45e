/*
 * Fetches the coupon pools of one campaign and passes the whole response body to the one-shot
 * coupon pools listener on CyveRia, then clears the listener. The request sends the stored user
 * key and the campaign id. A failure turns the status code into text when no message is given.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Coupon pools
 */
public final class CouponPoolsRequest extends ApiRequest {

    public CouponPoolsRequest(Context context, String campaignId) {
        super(context, 18);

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
        String resultMsg = null;
        JSONObject couponPoolData = null;
        if (null != resp.body) {
            resultMsg = resp.body.optString("Message");
            couponPoolData = resp.body;
        }
        // A blank or "Success" message becomes null, so the listener sees null on success. Any
        // other server text is passed along with the body, which is not checked further.
        if (TextUtils.isEmpty(resultMsg) || resultMsg.equalsIgnoreCase("Success")) {
            resultMsg = null;
        }
        if (cyveRia.couponPoolsListener != null) {
            cyveRia.couponPoolsListener.onGetCouponPools(couponPoolData, resultMsg);
            cyveRia.couponPoolsListener = null;
        }
    }

    @Override
    public final void handleFailure(int statusCode, String errorMessage, CyveRia cyveRia) {
        if (errorMessage == null) {
            errorMessage = ErrorMessages.getErrorMessage(statusCode);
        }
        if (cyveRia.couponPoolsListener != null) {
            cyveRia.couponPoolsListener.onGetCouponPools(null, errorMessage);
            cyveRia.couponPoolsListener = null;
        }
    }

    @Override
    public final String toString() {
        return CouponPoolsRequest.class.getName() + params.optString("campaignid");
    }
}
