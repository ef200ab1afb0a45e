/*
 * Asks the attribution endpoint whether this install came from a referral and passes the outcome
 * to CyveRia.onAttributionResult. The constructor builds the request body once, from device
 * details, stored referrer data and an optional referrer code. handleResponse adds locally stored
 * values to the server reply before passing it on, while handleError passes only a message. Each
 * path ends in a single onAttributionResult call, with a null result on every failure path.
 */
package com.cyveria;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class CheckAttributionRequest extends BaseRequest {

    CheckAttributionRequest(Context context, String referrerCode) {
        super(context, Constants.ApiEndpoints.CheckForAttribution);

        this.params = buildParams(referrerCode);
    }

    @Override
    public final void handleResponse(Response response, CyveRia cyveRia) {
        try {
            JSONObject newInstallObj = response.body;
            // Marks the reply when stored preferences say this is not a first install; otherwise
            // the key is left as the server sent it.
            if (prefs.isExistingUser()) {
                newInstallObj.put("isExistingUser", true);
            }
            // optString yields an empty string for a missing key, so an absent or blank server
            // code falls back to the code saved on the device.
            String referrerCode = newInstallObj.optString("referrerCode");
            if (referrerCode.equals("")) {
                newInstallObj.put("referrerCode", prefs.getReferrerCode());
            }
            // getString throws when welcomeMessage is missing, which sends control to the catch,
            // and the exception text is reported with a null result.
            newInstallObj.put("welcomeMessage", Utils.decodeText(newInstallObj.getString("welcomeMessage")));
            cyveRia.onAttributionResult(newInstallObj, null);
        } catch (Exception e) {
            cyveRia.onAttributionResult(null, e.getMessage());
        }
    }

    @Override
    public final void handleError(int errorCode, String errorMessage, CyveRia cyveRia) {

        // Prefers the message from the failed call and falls back to the stock text for errorCode
        // when none was given.
        cyveRia.onAttributionResult(null, null == errorMessage ? ErrorMessages.forCode(errorCode) : errorMessage);
    }

    /**
     * Device identifiers go in unqkey and device descriptors in keydid; each group is serialized
     * and passed through helper.encode before being added. Exceptions are swallowed, so the
     * returned object may hold only the fields put before a failure.
     */
    private JSONObject buildParams(String referrerCode) {
        JSONObject params = new JSONObject();
        JSONObject unqkey = new JSONObject();
        JSONObject keydid = new JSONObject();
        try {
            unqkey.put("deviceId", helper.getDeviceId());
            keydid.put("DeviceModel", Utils.getDeviceModel());
            keydid.put("OSVersion", Utils.getOsVersion());
            keydid.put("DeviceOSName", Utils.getOsName());

            params.put("UserAgent", Utils.getUserAgent());
            // The hardware id is only read when the app holds READ_PHONE_STATE; without it unqkey
            // carries just the device id.
            if (helper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                unqkey.put("hrdId", helper.getHardwareId());
            }

            params.put("referrerKey", prefs.getReferrerKey());
            // An explicit code wins, and a null or empty one falls back to the stored referrer
            // code.
            params.put("referrerCode", TextUtils.isEmpty(referrerCode) ? prefs.getReferrerCode() : referrerCode);

            // Empty groups are left out of the body rather than sent as encoded empty objects.
            if(unqkey.length() > 0) {
                params.put("unqkey", helper.encode(unqkey.toString()));
            }
            if(keydid.length() > 0) {
                params.put("keydid", helper.encode(keydid.toString()));
            }
        } catch(Exception ignored) {}

        return params;
    }
}
