package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Updates profile information for an existing user session.
 *
 * <p>On success, persists the sent profile fields to device preferences via
 * {@code settings.saveUserProfile()}.
 *
 * <p>Can be created in two ways:
 * <ol>
 *   <li>From a {@link UserDetails} object.</li>
 *   <li>From a pre-built {@link JSONObject} payload.</li>
 * </ol>
 *
 * <p>{@code EmailId}, {@code AppUserName} (URL-encoded) and {@code Phone} are placed in
 * {@code keyuid}; {@code city}, {@code state} and {@code country} are placed in {@code keylid}.
 *
 * <h3>Response handling</h3>
 * <ul>
 *   <li>Success: caches user profile fields in prefs.</li>
 *   <li>Failure: queued for retry unless already pending or the code is 400 / 103.</li>
 * </ul>
 */
public final class UpdateUserInfoRequest extends ApiRequest {

    /** Builds params from a {@link UserDetails} object. */
    public UpdateUserInfoRequest(Context context, UserDetails userDetails) {
        // Any exception, including a null userDetails, is caught. params then keeps only the
        // fields put so far, starting with userkey.
        super(context, 9);
        JSONObject params = new JSONObject();
        JSONObject unqkeyParams = new JSONObject();
        JSONObject keylidParams = new JSONObject();
        try {
            params.put("userkey", prefs.preferences.getString("user_key", null));
            if (!TextUtils.isEmpty(userDetails.userEmail)) {
                String email = userDetails.userEmail;
                prefs.saveString("user_email", email);
                unqkeyParams.put("EmailId", email);
            }
            if (!TextUtils.isEmpty(userDetails.userName)) {
                // The name is URL-encoded here before encryption.
                unqkeyParams.put("AppUserName", settings.urlEncode(userDetails.userName));
            }
            // A null profileImage or appUserId removes the key, so it is omitted.
            params.put("ProfileImage", userDetails.profileImage);
            params.put("UserIdInstore", userDetails.appUserId);

            if (!TextUtils.isEmpty(userDetails.city)) {
                keylidParams.put("city", userDetails.city);
            }
            if (!TextUtils.isEmpty(userDetails.state)) {
                keylidParams.put("state", userDetails.state);
            }
            if (!TextUtils.isEmpty(userDetails.country)) {
                keylidParams.put("country", userDetails.country);
            }

            // Unlike registration, the flag is sent on every update while true. The pref written
            // here stops registration from sending it later.
            if (userDetails.existingUser) {
                if (prefs.preferences.getString("is_existing_user_by_user", null) == null) {
                    prefs.saveString("is_existing_user_by_user", "true");
                }
                params.put("isExistingUser", true);
            }

            if (!TextUtils.isEmpty(userDetails.mobileNo)) {
                prefs.saveString("user_mobile_no", userDetails.mobileNo);
                unqkeyParams.put("Phone", userDetails.mobileNo);
            }
            if (!TextUtils.isEmpty(userDetails.pushToken)) {
                // The stored token is rewritten only when it changed. It is sent every time it is
                // non-empty.
                if (!userDetails.pushToken.equals(prefs.preferences.getString("push_reg_id", null))) {
                    prefs.saveString("push_reg_id", userDetails.pushToken);
                }
                params.put("pushDeviceToken", userDetails.pushToken);
            }

            settings.log("RequestUpdateAppUserInfo identity fields present in keyuid: "
                    + "EmailId=" + unqkeyParams.has("EmailId")
                    + ", Phone=" + unqkeyParams.has("Phone"));
            // keyuid carries the same identity fields that registration sends under unqkey.
            if (unqkeyParams.length() > 0) params.put("keyuid", settings.encrypt(unqkeyParams.toString()));
            if (keylidParams.length() > 0) params.put("keylid", settings.encrypt(keylidParams.toString()));
        } catch (Exception e) {
        }
        this.params = params;
    }

    /** Builds params from a caller-supplied JSONObject. */
    public UpdateUserInfoRequest(Context context, JSONObject params) {
        // The supplied object becomes params as-is, without encryption or pref updates.
        super(context, 9, params);
    }

    @Override public final boolean isFormRequest() { return true; }

    @Override public final void handleResponse(ApiResponse response, CyveRia sdk) {
        if (pendingId != null) {
            settings.removePendingRequest(prefs, pendingId);
            sdk.decrementRequestRetries();
        }

        boolean success = false;
        String message = null;
        try {
            message = response.body.optString("Message");
            success = response.body.getBoolean("success");
            if (success) {
                // Saves the params that were sent, including the encrypted groups, not the
                // response body.
                settings.saveUserProfile(prefs, params);
            }
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success")) {
            message = null;
        }
        if (sdk.updateUserInfoListener != null) {
            sdk.updateUserInfoListener.onResponse(success, message);
            sdk.updateUserInfoListener = null;
        }
    }

    @Override public final void handleFailure(int errorCode, String message, CyveRia sdk) {
        // Only a first attempt is queued for retry. Codes 400 and 103 are never queued.
        if ((null == pendingId) && (errorCode < 0 || (errorCode != HttpURLConnection.HTTP_BAD_REQUEST && errorCode != 103)))
            sdk.queueFailedRequest(requestType, params);

        if (null == message) message = ErrorMessages.getErrorMessage(errorCode);

        if (sdk.updateUserInfoListener != null) {
            sdk.updateUserInfoListener.onResponse(false, message);
            sdk.updateUserInfoListener = null;
        }
    }
}
