/*
 * Registers the device and user with the server and applies the reply. The constructor builds
 * params from a newly generated key, device details and optional user details, grouping
 * identifying fields into three JSON objects that are each encrypted before sending. A reply with
 * a usable userKey is stored along with the referrer code and user info, then attribution,
 * campaign sync and queue binding are triggered before success is reported. Otherwise failure is
 * reported, and handleError sends the error to a long list of listeners.
 */
package com.cyveria;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes the API call to get the user specific information like userKey, referrer code etc.
 *
 */
class RegisterRequest extends ApiRequest {

    /**
     * May be null, in which case only device data and stored values are sent.
     */
    private UserDetails userDetails;

    RegisterRequest(Context context, UserDetails userDetails) {
        super(context, Constants.RequestType.Register);
        this.userDetails = userDetails;
        params = buildRegisterParams();
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia instance) {
        try {
            JSONObject json = response.json;
            // getString throws when a key is missing, which lands in the catch; a JSON null comes
            // back as the text "null", hence the check below.
            String userKey = json.getString("userKey");
            String refCode = json.getString("referrerCode");

            if (!TextUtils.isEmpty(userKey) && !userKey.equals("null")) {
                prefs.putString("user_key", userKey);

                // A server referrer code is stored only if none is stored yet, so the first code
                // saved is kept.
                if (!TextUtils.isEmpty(refCode) && !refCode.equals("null")
                        && TextUtils.isEmpty(prefs.getReferrerRefCode())) {
                    prefs.putString("referrer_ref_code", refCode);
                }

                SdkUtils.saveAppUserInfo(prefs, json);

                instance.attributed = true;
                instance.notifyReferrerReady();

                // Request attribution when the referrer is not confirmed yet
                if(!json.getBoolean("isReferrerConfirmed")){
                    // getBoolean throws if isReferrerConfirmed or hasReferrer is missing; user_key
                    // is already stored by then, so the catch skips handleError and only reports
                    // init failure.
                    if(json.getBoolean("hasReferrer")){
                        if(prefs.getReferrerKey() != null){
                            instance.requestAttribution();
                        }
                    }
                }

                // These run only after user_key is stored, and a CampaignRequest built afterwards
                // takes its userkey from that stored value.
                instance.syncCampaigns();
                instance.bindQueueContext();
            } else {
                // An empty or "null" key fails as a missing one does.
                throw new JSONException("No userKey in the response.");
            }
        } catch (Exception ex) {
            // handleError runs only when no key was ever stored; with an earlier key, queued tasks
            // are not aborted.
            if (TextUtils.isEmpty(prefs.getUserKey())) {
                handleError(-102, null, instance);
            }
            instance.notifyInitFinished(false, null, "Error executing request. Failed to parse JSON data.");
            return;
        }

        // Reached only when a user key was stored.
        instance.notifyInitFinished(true, response.json, null);
    }

    @Override
    public final void handleError(int responseCode, String errMsg, CyveRia instance) {
        // Queued tasks are kept for error code -103
        if (responseCode != -103) {
            instance.abortQueuedTasks();
        }

        if (errMsg == null) errMsg = ErrorMessages.getErrorMessage(responseCode);

        // Each listener below gets the same message, with null for any result data.
        instance.notifyInitFinished(false, null, errMsg);
        instance.notifyReferrerReady();
        instance.notifyCampaignDetails(errMsg);
        instance.notifySubmitReferral(false, errMsg);
        instance.notifyUpdateUserInfo(false, errMsg);
        instance.notifyConversion(false, null, errMsg);
        instance.notifyCampaignTerms(null, errMsg);
        instance.notifyCustomRefCode(false, errMsg);
        instance.notifyUserReward(null, errMsg);
        instance.notifyUserCoupons(false, (JSONArray) null, errMsg);
        instance.notifyCouponPools(null, errMsg);
        instance.notifyCouponRedeem(false, errMsg);
        instance.notifyProductAttribution(null, errMsg);
    }

    // Builds the parameters of the register request
    private JSONObject buildRegisterParams() {
        JSONObject params = new JSONObject();
        JSONObject unqKey = new JSONObject();
        JSONObject keyLid = new JSONObject();
        JSONObject keyDid = new JSONObject();

        try {
            String userKey = null;
            // userKey starts null, so the check always passes and each request carries a new
            // 32-character hex id from a random UUID with hyphens stripped.
            if (TextUtils.isEmpty(userKey))
                userKey = UUID.randomUUID().toString().replaceAll("-", "");

            params.put("userkey", userKey);
            unqKey.put("deviceId", ApiRequest.getAndroidId());
            keyDid.put("DeviceModel", SdkUtils.getDeviceName());
            keyDid.put("OSVersion", SdkUtils.getOsVersion());
            keyDid.put("DeviceOSName", SdkUtils.getOsName());
            params.put("UserAgent", SdkUtils.getUserAgent());

            // Hardware id and phone are added only when READ_PHONE_STATE is granted.
            if (ApiRequest.hasPermission(Manifest.permission.READ_PHONE_STATE, false)) {
                unqKey.put("hrdId", ApiRequest.getHardwareId());

                String phone = ApiRequest.getPhoneNumber();
                if (!TextUtils.isEmpty(phone))
                    keyLid.put("Phone", phone);
            }


            // Add Optional Params
            if (userDetails != null) {
                String email = userDetails.getUserEmail();
                if (!TextUtils.isEmpty(email)) {
                    prefs.putString("user_email", email);
                    unqKey.put("EmailId", userDetails.userEmail);
                }

                // org.json's put removes a key for a null value, so missing user details are left
                // out.
                unqKey.put("name", userDetails.userName);
                params.put("storeid", userDetails.storeId);

                // isExistingUser is sent once: storing is_existing_user_by_user makes later
                // registrations skip it.
                if(userDetails.isExistingUser() && prefs.getExistingUserByUser() == null) {
                    params.put("isExistingUser", userDetails.isExistingUser());
                    prefs.putString("is_existing_user_by_user", "true");
                }
                params.put("ReferrerCode", userDetails.referrerCode);
                params.put("pushtoken",userDetails.pushToken);

                // A user-supplied phone replaces the device phone, since put overwrites the same
                // key.
                if (!TextUtils.isEmpty(userDetails.phone))
                    keyLid.put("Phone", userDetails.phone);

                if (!TextUtils.isEmpty(userDetails.city))
                    keyLid.put("city", userDetails.city);

                if (!TextUtils.isEmpty(userDetails.state))
                    keyLid.put("state", userDetails.state);

                if (!TextUtils.isEmpty(userDetails.country)) keyLid.put("country", userDetails.country);
            }


            String refKey = prefs.getReferrerKey();
            if (!TextUtils.isEmpty(refKey)) {
                params.put("ReferrerKey", refKey);
            }
            params.put("isAppUpdate", String.valueOf(ApiRequest.isAppUpdated()));
            // Each group is encrypted and sent only if non-empty.
            if (unqKey.length() > 0) params.put("unqkey", ApiRequest.encrypt(unqKey.toString()));
            if (keyLid.length() > 0) params.put("keylid", ApiRequest.encrypt(keyLid.toString()));
            if (keyDid.length() > 0) params.put("keydid", ApiRequest.encrypt(keyDid.toString()));

        } catch (Exception ex) {
            // On failure the params still hold whatever was put before the exception.
            ex.printStackTrace();
        }
        return params;
    }


}
