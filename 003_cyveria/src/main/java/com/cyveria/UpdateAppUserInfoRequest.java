/*
 * Sends user profile fields to the server as an UpdateAppUserInfo request and mirrors accepted
 * values into prefs. The UserDetails constructor builds the payload; the JSONObject one rebuilds a
 * saved request. On a response a set requestId removes that saved entry, success merges params
 * into app_user_info, and the caller is notified; on error the request is saved for retry except
 * on HTTP 400.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class UpdateAppUserInfoRequest extends ApiRequest {
    UpdateAppUserInfoRequest(Context context, UserDetails userDetails) {
        super(context, Constants.RequestType.UpdateAppUserInfo);
        // buildUserJson reads prefs and deviceInfo, so the super constructor must have set them
        // up.
        params = buildUserJson(userDetails);
    }

    UpdateAppUserInfoRequest(Context context, JSONObject request) {
        super(context, Constants.RequestType.UpdateAppUserInfo, request);
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia cyveRia) {
        // The saved entry is removed before flushPendingRequests runs.
        if (requestId != null) {
            SdkUtils.removeFailedRequest(prefs, requestId.intValue());
            cyveRia.flushPendingRequests();
        }

        boolean success = false;
        try {
            // A missing or non-boolean success key counts as failure.
            success = response.json.getBoolean("success");
            if (success)
                SdkUtils.saveAppUserInfo(params, prefs);
        } catch (Exception ignore) {
        }

        cyveRia.notifyUpdateUserInfo(success, null);
    }

    @Override
    public final void handleError(int errorCode, String errorMessage, CyveRia cyveRia) {
        // Negative codes, which carry no HTTP status, are always saved; a request that already has
        // a requestId is not saved again.
        if (requestId == null && (errorCode < 0 || errorCode != HttpURLConnection.HTTP_BAD_REQUEST)) {
            // If failed offline save request to sent at a later date.
            cyveRia.saveFailedRequest(type, params);
        }

        if (errorMessage == null)
            errorMessage = ErrorMessages.getErrorMessage(errorCode);

        cyveRia.notifyUpdateUserInfo(false, errorMessage);
    }

    /**
     * Email, name and phone go encrypted as keyuid, city, state and country as keylid, each only
     * when non-empty. Email is sent only when it differs from user_email, which is updated at
     * once. isExistingUser is sent once, guarded by is_existing_user_by_user. An exception returns
     * the partly built object.
     */
    private JSONObject buildUserJson(UserDetails userDetails) {
        JSONObject user = new JSONObject();
        JSONObject encryptedDeviceDetails = new JSONObject();
        JSONObject encryptedLocationInfo = new JSONObject();

        try {
            user.put("userkey", prefs.getUserKey());
            if (!TextUtils.isEmpty(userDetails.getUserEmail()) && !userDetails.getUserEmail().equals(prefs.getUserEmail())) {
                prefs.putString("user_email", userDetails.getUserEmail());
                encryptedDeviceDetails.put("EmailId", userDetails.getUserEmail());
            }
            // URL-encoded before encryption: "first last" is stored as "first+last".
            if (!TextUtils.isEmpty(userDetails.getUserName()))
                encryptedDeviceDetails.put("AppUserName", SdkUtils.urlEncode(userDetails.userName));

            // org.json put with null removes the key, so a null image or id is left out.
            user.put("ProfileImage", userDetails.getProfileImage());
            user.put("UserIdInstore", userDetails.getAppUserId());

            if (!TextUtils.isEmpty(userDetails.city))
                encryptedLocationInfo.put("city", userDetails.city);

            if (!TextUtils.isEmpty(userDetails.state))
                encryptedLocationInfo.put("state", userDetails.state);

            if (!TextUtils.isEmpty(userDetails.country))
                encryptedLocationInfo.put("country", userDetails.country);

            if (userDetails.isExistingUser() && prefs.getExistingUserByUser() == null) {
                user.put("isExistingUser", userDetails.isExistingUser());
                prefs.putString("is_existing_user_by_user", "true");
            }
            if (!TextUtils.isEmpty(userDetails.phone))
                encryptedDeviceDetails.put("Phone", userDetails.phone);

            // push_reg_id is written only when it changes, but the token is sent whenever present.
            if (!TextUtils.isEmpty(userDetails.getPushRegId())) {
                if (!userDetails.getPushRegId().equals(prefs.prefs.getString("push_reg_id", null)))
                    prefs.putString("push_reg_id", userDetails.getPushRegId());

                user.put("pushDeviceToken", userDetails.getPushRegId());
            }

            if (encryptedDeviceDetails.length() > 0)
                user.put("keyuid", deviceInfo.encrypt(encryptedDeviceDetails.toString()));

            if (encryptedLocationInfo.length() > 0)
                user.put("keylid", deviceInfo.encrypt(encryptedLocationInfo.toString()));
        } catch (Exception ignore) {
        }

        return user;
    }
}
