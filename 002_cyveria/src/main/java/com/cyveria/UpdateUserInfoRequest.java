/*
 * Sends user profile data to the user-info endpoint, either built from a UserDetails, which also
 * updates stored email and push token, or from saved params when a queued request is replayed. On
 * success the sent params are merged into stored user info. Failures outside a replay, other than
 * a 400, queue the params for retry. Success and failure both reach notifyUserInfoUpdated.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class UpdateUserInfoRequest extends ApiRequest {

    UpdateUserInfoRequest(Context context, UserDetails userDetails) {
        super(context, Constants.Endpoint.UpdateAppUserInfo);
        params = buildUserParams(userDetails);
    }

    UpdateUserInfoRequest(Context context, JSONObject params) {
        super(context, Constants.Endpoint.UpdateAppUserInfo, params);
    }

    // region Helper methods

    private JSONObject buildUserParams(UserDetails userDetails) {
        JSONObject requestedParams = new JSONObject();
        try {
            // These parameters are used to construct the full user info requested.
            requestedParams.put("userkey", preferences.getUserKey());
            // Email is sent only when non-empty and different from the stored one; it is saved
            // first, so EmailId carries the new value and an unchanged email is left out.
            if (!TextUtils.isEmpty(userDetails.getUserEmail()) && !userDetails.getUserEmail().equals(preferences.getUserEmail())) {
                preferences.putString("user_email", userDetails.getUserEmail());
                requestedParams.put("EmailId", preferences.getUserEmail());
            }
            requestedParams.put("AppUserName", SdkUtils.encodeUrl(userDetails.getUserName()));

            requestedParams.put("ProfileImage", userDetails.getProfileImage());
            requestedParams.put("UserIdInstore", userDetails.getAppUserId());
            // City, state and country fall back to the LocationHelper values when the caller
            // leaves them empty.
            requestedParams.put("city", !TextUtils.isEmpty(userDetails.getCity()) ? userDetails.getCity() : LocationHelper.locality);
            requestedParams.put("state", !TextUtils.isEmpty(userDetails.getState()) ? userDetails.getState() : LocationHelper.adminArea);
            requestedParams.put("country", !TextUtils.isEmpty(userDetails.getCountry()) ? userDetails.getCountry() : LocationHelper.countryName);
            // The existing-user flag is sent at most once, because the stored marker blocks later
            // sends; a false flag is never sent.
            if(userDetails.isExistingUser() && preferences.sharedPreferences.getString("is_existing_user_by_user", null) == null ){
                requestedParams.put("isExistingUser", String.valueOf(userDetails.isExistingUser()));
                preferences.putString("is_existing_user_by_user", "true");
            }
            requestedParams.put("Phone", userDetails.mobileNo);

            // The push token is sent whenever present, even if unchanged, but preferences are
            // rewritten only when it differs.
            if (!TextUtils.isEmpty(userDetails.getPushRegId())) {
                if(!userDetails.getPushRegId().equals(preferences.sharedPreferences.getString("push_reg_id", null))){
                    preferences.putString("push_reg_id", userDetails.getPushRegId());
                }
                requestedParams.put("pushDeviceToken", userDetails.getPushRegId());
            }
        }
        catch (Exception exception) {
            // An exception stops further puts, so the params built up to that point are still
            // returned and sent.
            exception.printStackTrace();
        }
        return requestedParams;
    }

    // endregion

    // region ApiRequest methods

    @Override
    public final void handleResponse(ServerResponse serverResponse, final CyveRia cyveriaObj) {

        // Since we got a response, remove this request from the retry queue.
        if (requestId != null) {
            SdkUtils.removeFailedRequest(preferences, requestId);
            cyveriaObj.onFailedRequestRemoved();
        }

        boolean success = false;
        try {
            // A missing body or key throws before success is set, so the caller is told false
            // without the params being merged.
            success = Boolean.parseBoolean(serverResponse.body.getString("success"));
            if (success) {
                SdkUtils.mergeAppUserInfo(params, preferences);
            }
        }
        catch (Exception ex) {
        }
        cyveriaObj.notifyUserInfoUpdated(success, null);
    }

    @Override
    public final void handleError(final int errorCode, final String errorMessage, CyveRia cyveriaObj) {

        // If this request failed outside the retry queue and not with a 400, add it to the retry queue.
        // The caller is notified of the failure in either case.
        if (requestId == null && !(errorCode >=0 && errorCode == HttpURLConnection.HTTP_BAD_REQUEST)) {
            // A non-null requestId means this is a replay from the retry queue, so it is not
            // queued again; a 400 is never queued.
            cyveriaObj.addFailedRequest(type, params);
        }
        cyveriaObj.notifyUserInfoUpdated(false, errorMessage != null ? errorMessage : ErrorMessages.errorMessage(errorCode));
    }
    // endregion
}
