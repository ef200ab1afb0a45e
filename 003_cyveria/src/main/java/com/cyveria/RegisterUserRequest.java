/*
 * Registers the device and user as form request type 3 and applies the returned userKey across the
 * SDK. The constructor makes a random key, collects device data and optional UserDetails, and
 * splits them into three groups. These groups are encrypted into unqkey, keylid and keydid, while
 * userInfo keeps a plain copy. handleResponse saves the key, session and profile, notifies the
 * referrer-details listener, may start a ClickIdRequest, reloads failed requests and fetches
 * campaigns before reporting session init. handleFailure sends one error to every pending SDK
 * listener and clears each one.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a user and obtains a userkey.
 *
 * <h3>Response handling</h3>
 * <ul>
 *   <li>Success: saves userkey to prefs, triggers {@link ClickIdRequest} if the server reports an
 *       unconfirmed referrer, attribution isn't confirmed yet and a referrer key is stored, then fetches
 *       campaigns.</li>
 *   <li>Failure: fails pending requests unless already dispatching and delivers errors to all listeners.</li>
 * </ul>
 */
public final class RegisterUserRequest extends ApiRequest {
    /**
     * Plain profile values gathered in the constructor; they are saved through saveUserProfile
     * only after the reply carries a usable userKey.
     */
    public final JSONObject userInfo = new JSONObject();

    public RegisterUserRequest(Context context, UserDetails userDetails) {
        // No params go to super here; the built object is assigned at the end of the constructor.
        super(context, 3);

        JSONObject params = new JSONObject();
        JSONObject unqkeyParams = new JSONObject();
        JSONObject keylidParams = new JSONObject();
        JSONObject keydidParams = new JSONObject();
        try {
            // A UUID string has 36 characters including four hyphens, so the key is 32 hex
            // characters, e.g. "123e4567-e89b-..." becomes "123e4567e89b...".
            String appUserKey = UUID.randomUUID().toString().replaceAll("-", "");
            params.put("userkey", appUserKey);

            unqkeyParams.put("deviceId", settings.getAndroidId());
            keydidParams.put("DeviceModel", settings.getDeviceName());
            keydidParams.put("OSVersion", Build.VERSION.RELEASE);
            keydidParams.put("DeviceOSName", "Android");
            params.put("UserAgent", System.getProperties().getProperty("http.agent"));

            // The stored referrer code is only a default; a non-empty userDetails.referralCode
            // replaces it below. With org.json, putting a null value removes the key, so no stored
            // code means no ReferrerCode field.
            params.put("ReferrerCode", prefs.preferences.getString("referrer_ref_code", null));

            // With null userDetails, only userkey, UserAgent, any referrer fields, isAppUpdate,
            // unqkey with deviceId, and keydid are sent.
            if (null != userDetails) {
                if (!TextUtils.isEmpty(userDetails.userEmail)) {
                    String email = userDetails.userEmail;
                    prefs.saveString("user_email", email);
                    unqkeyParams.put("EmailId", email);
                    userInfo.put("EmailId", email);
                }
                // Name and store id are put even when null, which by the same org.json rule leaves
                // them out.
                unqkeyParams.put("name", userDetails.userName);
                userInfo.put("AppUserName", userDetails.userName);

                params.put("storeid", userDetails.appUserId);
                userInfo.put("UserIdInstore", userDetails.appUserId);

                // Send isExistingUser flag only once (when the app first sets it).
                if (userDetails.existingUser && prefs.preferences.getString("is_existing_user_by_user", null) == null) {
                    params.put("isExistingUser", userDetails.existingUser);
                    userInfo.put("isExistingUser", userDetails.existingUser);
                    prefs.saveString("is_existing_user_by_user", "true");
                }

                if (!TextUtils.isEmpty(userDetails.referralCode)) {
                    params.put("ReferrerCode", userDetails.referralCode);
                }
                params.put("pushDeviceToken", userDetails.pushToken);
                userInfo.put("pushDeviceToken", userDetails.pushToken);

                if (!TextUtils.isEmpty(userDetails.mobileNo)) {
                    prefs.saveString("user_mobile_no", userDetails.mobileNo);
                    unqkeyParams.put("Phone", userDetails.mobileNo);
                    userInfo.put("Phone", userDetails.mobileNo);
                }
                if (!TextUtils.isEmpty(userDetails.city)) {
                    keylidParams.put("city", userDetails.city);
                    userInfo.put("city", userDetails.city);
                }
                if (!TextUtils.isEmpty(userDetails.state)) {
                    keylidParams.put("state", userDetails.state);
                    userInfo.put("state", userDetails.state);
                }
                if (!TextUtils.isEmpty(userDetails.country)) {
                    keylidParams.put("country", userDetails.country);
                    userInfo.put("country", userDetails.country);
                }
            }

            if (!TextUtils.isEmpty(prefs.preferences.getString("referrer_key", null))) {
                params.put("ReferrerKey", prefs.preferences.getString("referrer_key", null));
            }

            // Sent as the string "true" or "false", not as a JSON boolean.
            params.put("isAppUpdate", String.valueOf(settings.isAppUpdated()));

            // Only whether each field is present is logged, never the values.
            settings.log("RequestRegisterUser identity fields present in unqkey: "
                    + "EmailId=" + unqkeyParams.has("EmailId")
                    + ", Phone=" + unqkeyParams.has("Phone"));
            // Each group is encrypted and added only when it has entries; for example, keylid is
            // absent without city, state or country. keydid always holds at least DeviceOSName, so
            // it is sent whenever construction gets this far.
            if (unqkeyParams.length() > 0)
                params.put("unqkey", settings.encrypt(unqkeyParams.toString()));
            if (keylidParams.length() > 0)
                params.put("keylid", settings.encrypt(keylidParams.toString()));
            if (keydidParams.length() > 0)
                params.put("keydid", settings.encrypt(keydidParams.toString()));
        } catch (Exception e) {
        }
        // An exception above stops filling but does not stop assignment, so params holds whatever
        // was put before it.
        this.params = params;
    }

    @Override public final boolean isFormRequest() { return true; }

    @Override public final void handleResponse(ApiResponse response, CyveRia sdk) {
        String message = null;
        try {
            JSONObject jsonObject = response.body;
            message = jsonObject.optString("Message");
            // getString throws when userKey or referrerCode is missing, which sends control to the
            // catch.
            String userKey = jsonObject.getString("userKey");
            String referrerCode = jsonObject.getString("referrerCode");

            settings.log("RequestRegisterUser response received: "
                    + "userKey=" + userKey
                    + ", referrerCode=" + referrerCode
                    + ", hasReferrer=" + jsonObject.optBoolean("hasReferrer")
                    + ", isReferrerConfirmed=" + jsonObject.optBoolean("isReferrerConfirmed"));

            // The server may return the text "null", which is treated like an empty key.
            if (!TextUtils.isEmpty(userKey) && !userKey.equals("null")) {
                prefs.saveString("user_key", userKey);
                // A code from the server is stored only when none is stored yet, so a code already
                // on the device is never overwritten.
                if (!TextUtils.isEmpty(referrerCode) && !referrerCode.equals("null")
                        && TextUtils.isEmpty(prefs.preferences.getString("referrer_ref_code", null))) {
                    prefs.saveString("referrer_ref_code", referrerCode);
                }

                settings.saveUserSession(prefs, jsonObject);
                settings.saveUserProfile(prefs, userInfo);

                // hasUserKey is set before the listeners run, so handleFailure's referrer-details
                // check sees the key from this point on.
                sdk.hasUserKey = true;

                if (sdk.referrerDetailsListener != null) {
                    sdk.referrerDetailsListener.onReferrerDetailsReady(sdk.buildReferrerDetails());
                    sdk.referrerDetailsListener = null;
                }

                // getBoolean throws if either flag is missing. Because the key is already saved by
                // then, the catch only reports a failed session init and does not call
                // handleFailure.
                if (!jsonObject.getBoolean("isReferrerConfirmed")
                        && jsonObject.getBoolean("hasReferrer")
                        && !sdk.prefs.preferences.getBoolean("is_attribution_confirmed", false)
                        && null != sdk.prefs.preferences.getString("referrer_key", null)) {
                    sdk.enqueueRequest(new ClickIdRequest(sdk.appContext, null));
                    sdk.processRequestQueue();
                }

                // Failed requests are reloaded only after a key exists, since the queued requests
                // carry userkey.
                sdk.requestQueue.loadFailedRequests(sdk.appContext);
                sdk.fetchCampaigns();
            } else {
                // An empty or "null" key fails as a missing one does.
                throw new JSONException("No userKey in the response.");
            }
            // Marks the body that the success callback receives as a new session.
            response.body.put("isNewSession", true);
        } catch (Exception e) {
            // handleFailure runs only when no key is stored at all; with a key from an earlier
            // session, only the session-init result is reported as failed.
            if (TextUtils.isEmpty(prefs.preferences.getString("user_key", null)))
                handleFailure(-102, null, sdk);
            String errorMessage;
            if (!TextUtils.isEmpty(message) && !message.equalsIgnoreCase("Success")) {
                errorMessage = message;
            } else {
                errorMessage = "Exception while parsing response data.";
            }
            sdk.deliverSessionInitResult(false, null, errorMessage);
            return;
        }
        sdk.deliverSessionInitResult(true, response.body, TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? null : message);
    }

    @Override public final void handleFailure(int errorCode, String message, CyveRia sdk) {
        // Queued requests are failed only when the SDK is not already dispatching them.
        if (!sdk.dispatching) {
            sdk.failPendingRequests(errorCode, message);
        }

        if (null == message) message = ErrorMessages.getErrorMessage(errorCode);

        sdk.deliverSessionInitResult(false, null, message);
        sdk.deliverCheckAttributionResult(null, message);

        // Deliver referrer details if still pending
        if (sdk.referrerDetailsListener != null && (sdk.hasUserKey || !sdk.sessionInitInProgress)) {
            sdk.referrerDetailsListener.onReferrerDetailsReady(sdk.buildReferrerDetails());
            sdk.referrerDetailsListener = null;
        }

        sdk.deliverCampaigns(message);
        sdk.deliverSubmitReferralResult(false, message);

        if (sdk.updateUserInfoListener != null) {
            sdk.updateUserInfoListener.onResponse(false, message);
            sdk.updateUserInfoListener = null;
        }
        if (sdk.conversionEventListener != null) {
            sdk.conversionEventListener.onResponse(false, null, message);
            sdk.conversionEventListener = null;
        }
        if (sdk.campaignTermsListener != null) {
            sdk.campaignTermsListener.onGetCampaignTerms(null, message);
            sdk.campaignTermsListener = null;
        }
        if (sdk.customizeRefCodeListener != null) {
            sdk.customizeRefCodeListener.onCustomRefCodeSet(false, message);
            sdk.customizeRefCodeListener = null;
        }
        if (sdk.userBalanceListener != null) {
            sdk.userBalanceListener.onGetRewardDetails(null, message);
            sdk.userBalanceListener = null;
        }
        if (sdk.userCouponsListener != null) {
            sdk.userCouponsListener.onGetCoupons(false, null, message);
            sdk.userCouponsListener = null;
        }
        if (sdk.userRewardsListener != null) {
            sdk.userRewardsListener.onResponse(null, message);
            sdk.userRewardsListener = null;
        }
        if (sdk.couponPoolsListener != null) {
            sdk.couponPoolsListener.onGetCouponPools(null, message);
            sdk.couponPoolsListener = null;
        }
        if (sdk.couponRedeemListener != null) {
            sdk.couponRedeemListener.onResponse(false, message);
            sdk.couponRedeemListener = null;
        }

        sdk.deliverProductAttributionResult(null, message);
        sdk.deliverSharedProductData();

        if (sdk.getFriendsListener != null) {
            sdk.getFriendsListener.onGetFriends(null, message);
            sdk.getFriendsListener = null;
        }
    }
}
