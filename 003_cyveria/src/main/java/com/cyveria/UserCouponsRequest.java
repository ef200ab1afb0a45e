/*
 * Fetches the user's coupons and passes the success flag, the coupons array and any error message
 * to the registered userCouponsListener, which is then cleared. A reply missing success or coupons
 * gives the listener a failure carrying either the server's message or a parse error text.
 * Transport failures do the same with the error text for their code.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>GetCoupons</b> request
 * and parse its response.</p>
 */

public final class UserCouponsRequest extends ApiRequest {

    public UserCouponsRequest(Context context) {

        super(context, 16);

        final JSONObject p = new JSONObject();
        try {
            p.put("userkey", prefs.preferences.getString("user_key", null));
        } catch (Exception e) {
        }
        params = p;
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {

        String wrapperError = null;

        try {
            // getBoolean and getJSONArray throw when success or coupons is missing and jump to the
            // catch. Message is optional.
            final boolean wrapperSuccess = wrapper.body.getBoolean("success");
            wrapperError = wrapper.body.optString("Message");
            final JSONArray data = wrapper.body.getJSONArray("coupons");
            final String message;
            // An empty message, or "Success" in any case, is passed on as null.
            if (!TextUtils.isEmpty(wrapperError) && !wrapperError.equalsIgnoreCase("Success")) {
                message = wrapperError;
            } else {
                message = null;
            }

            CyveRia.UserCouponsListener l = cyveRia.userCouponsListener;
            if (l != null) {
                l.onGetCoupons(wrapperSuccess, data, message);
                cyveRia.userCouponsListener = null;
            }
        } catch (Exception e) {
            // A real server message is kept. Otherwise the generic parse error is reported,
            // including when Message was absent.
            if (TextUtils.isEmpty(wrapperError) || wrapperError.equalsIgnoreCase("Success")) {
                wrapperError = "Exception while parsing response data.";
            }

            CyveRia.UserCouponsListener l = cyveRia.userCouponsListener;
            if (l != null) {
                l.onGetCoupons(false, null, wrapperError);
                cyveRia.userCouponsListener = null;
            }
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {

        // A null errorMessage falls back to the text looked up by errorCode.
        final String message = (errorMessage != null) ? errorMessage :
                ErrorMessages.getErrorMessage(errorCode);

        CyveRia.UserCouponsListener l = cyveRia.userCouponsListener;
        if (l != null) {
            l.onGetCoupons(false, null, message);
            cyveRia.userCouponsListener = null;
        }
    }

    @Override
    public final String toString() {
        // The string has no parameters, so all coupon requests produce the same one.
        return UserCouponsRequest.class.getName();
    }
}
