package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class SetClickIdRequest extends ApiRequest {
    public SetClickIdRequest(Context context, JSONObject requestParams) {
        super(context, Constants.Endpoint.SetClickId, requestParams);
        // Caller-supplied params are used unchanged; only a null builds them from the stored user
        // and referrer keys.
        if (requestParams == null) {
            params = buildReferrerParams();
        }
    }

    // region Helper methods

    private JSONObject buildReferrerParams() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("userkey", preferences.getUserKey());
            parameter.put("ReferrerKey", preferences.getReferrerKey());
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return parameter;
    }

    // endregion

    // region APIRequest methods

    @Override
    public final void handleResponse(ServerResponse serverResponse, final CyveRia cyveriaObj) {

        // Remove this request from the retry queue.
        if (requestId != null) {
            SdkUtils.removeFailedRequest(preferences, requestId);
            cyveriaObj.onFailedRequestRemoved();
        }

        try {
            // Only an explicit boolean true notifies the caller; false, a missing key or a null
            // body ends here with no callback.
            if (serverResponse.body != null && serverResponse.body.getBoolean("success")) {
                // The referred flag is stored before the referral info, so it stays set even if
                // storing that info throws.
                preferences.putBoolean("is_referred_user", true);
                SdkUtils.storeReferralInfo(preferences, serverResponse.body);
                cyveriaObj.notifyClickIdSet(true, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void handleError(final int errorCode, String errorMessage, CyveRia cyveriaObj) {
        // If this request failed outside the retry queue and not with a 400, add it to the retry queue.
        // The caller is notified of the failure in either case.
        if (requestId == null && !(errorCode >=0 && errorCode == HttpURLConnection.HTTP_BAD_REQUEST)) {
            cyveriaObj.addFailedRequest(type, params);
        }
        cyveriaObj.notifyClickIdSet(false, errorMessage!=null ? errorMessage : ErrorMessages.errorMessage(errorCode));
    }

    // endregion
}
