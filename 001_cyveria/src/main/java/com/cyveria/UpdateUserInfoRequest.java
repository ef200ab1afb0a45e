/*
 * Sends user profile data to UpdateAppUserInfo and reports the outcome through
 * cyveRia.reportUserInfoResult. One constructor builds the payload from UserDetails, storing the
 * email, the existing-user flag and the push token in preferences as side effects; the other takes
 * a ready payload. The request is retried on 5xx responses. Success saves the payload as local
 * user details, and failures are cached as in SetReferrerRequest unless the status is 400 or 103.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class UpdateUserInfoRequest extends ApiRequest {

    UpdateUserInfoRequest(Context context, UserDetails details) {
        super(context,Constants.Endpoint.UpdateAppUserInfo);
        payload = buildUserPayload(details);
    }

    UpdateUserInfoRequest(Context context, JSONObject payload) {
        super(context,Constants.Endpoint.UpdateAppUserInfo, payload);
    }

    @Override
    final boolean shouldRetry() {
        return true;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        if (lastStatusCode != null) {
            SdkHelper.setLastStatus(helper, lastStatusCode);
            cyveRia.finishRequest();
        }

        boolean success = false;
        String errorMessage = null;
        try {
            // A null response.json throws here and is swallowed, so the result is reported as a
            // failure with no message.
            errorMessage = response.json.optString("Message");
            success = response.json.getBoolean("success");
            if (success) {
                // save user data in local
                sdkHelper.saveUserDetails(payload, helper);
            }
        } catch (Exception ignored) {}
        // Empty and "Success" messages are reported as null, so only real server messages reach
        // the callback.
        if (TextUtils.isEmpty(errorMessage) || errorMessage.equalsIgnoreCase("Success")) {
            errorMessage = null;
        }
        cyveRia.reportUserInfoResult(success, errorMessage);
    }

    @Override
    public final void onFailure(int statusCode, String reason, CyveRia cyveRia) {
        // The payload is cached only while lastStatusCode is null; statuses 400 and 103 are
        // reported without caching.
        if (lastStatusCode == null) {
            if (statusCode >= 0) {
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == 103) {
                    // no caching for these cases
                    reason = reason != null ? reason : ErrorMessages.describe(statusCode);
                    cyveRia.reportUserInfoResult(false, reason);
                    return;
                }
            }
            // jsut save the update payload to locally
            cyveRia.cacheRequest(endpoint, payload);
        }
        reason = reason != null ? reason : ErrorMessages.describe(statusCode);
        cyveRia.reportUserInfoResult(false, reason);
    }

    /**
     * Email and user name go into one nested object and location fields into another; each object
     * is encoded with encodeValue and added only if it has at least one field, and the name is
     * also passed through SdkHelper.encode.
     */
    private JSONObject buildUserPayload(UserDetails ud) {
        JSONObject params = new JSONObject();
        JSONObject userDetails = new JSONObject();
        JSONObject locationDetails = new JSONObject();
        try {
            params.put("userkey", helper.getUserKey());

            if (!TextUtils.isEmpty(ud.email)) {
                helper.saveString("user_email", ud.email);
                userDetails.put("EmailId", ud.email);
            }
            if (!TextUtils.isEmpty(ud.userName)) {
                userDetails.put("AppUserName", SdkHelper.encode(ud.userName));
            }
            params.put("ProfileImage", ud.profileImage);
            params.put("UserIdInstore", ud.userIdInStore);

            if (!TextUtils.isEmpty(ud.city)) {
                locationDetails.put("city", ud.city);
            }
            if (!TextUtils.isEmpty(ud.state)) {
                locationDetails.put("state", ud.state);
            }
            if (!TextUtils.isEmpty(ud.country)) {
                locationDetails.put("country", ud.country);
            }

            if (ud.existingUser) {
                // The existing-user preference is written only when none is stored yet, so the
                // first value is kept.
                if (helper.getExistingUser() == null) {
                    helper.saveString("is_existing_user_by_user", "true");
                }
                params.put("isExistingUser", true);
            }

            if (!TextUtils.isEmpty(ud.pushRegId)) {
                String prevPushDeviceToken = helper.prefs.getString("push_reg_id", null);
                // The token is written to preferences only when it changed, but it is always sent.
                if (!ud.pushRegId.equals(prevPushDeviceToken)) {
                    helper.saveString("push_reg_id", ud.pushRegId);
                }
                params.put("pushDeviceToken", ud.pushRegId);
            }
            if (userDetails.length() > 0) {
                params.put("keyuid", sdkHelper.encodeValue(userDetails.toString()));
            }
            if (locationDetails.length() > 0) {
                params.put("keylid", sdkHelper.encodeValue(locationDetails.toString()));
            }

        } catch (Exception ignored) {}
        return params;
    }
}
