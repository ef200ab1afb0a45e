/*
 * Builds an attribution-check request from device values and stored referrer data, then turns the
 * server's reply into a result for CyveRia. The constructor fills params, which is what gets sent,
 * and copies each plain value into deviceParams. On success, handleResponse adjusts the reply
 * body, saves both deviceParams and the body to prefs, and then delivers the result. handleFailure
 * delivers only an error message.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;

public final class CheckAttributionRequest extends ApiRequest {

    // Plain copy of the sent values, stored together with the response
    public final JSONObject deviceParams = new JSONObject();

    public CheckAttributionRequest(final Context context, String ref) {
        super(context, 2);

        // params is the object that is sent; deviceId and deviceInfo exist only to be serialized
        // whole and encrypted into params further down.
        final JSONObject params = new JSONObject();
        final JSONObject deviceId = new JSONObject();
        final JSONObject deviceInfo = new JSONObject();

        try {
            final String androidId = settings.getAndroidId();
            deviceId.put("deviceId", androidId);
            deviceParams.put("deviceId", androidId);

            final String deviceModel = DeviceUtils.getDeviceName();
            deviceInfo.put("DeviceModel", deviceModel);
            deviceParams.put("DeviceModel", deviceModel);

            final String osVersion = Build.VERSION.RELEASE;
            deviceInfo.put("OSVersion", osVersion);
            deviceParams.put("OSVersion", osVersion);

            final String deviceOsName = "Android";
            deviceInfo.put("DeviceOSName", deviceOsName);
            deviceParams.put("DeviceOSName", deviceOsName);

            final String userAgent = System.getProperties().getProperty("http.agent");
            params.put("UserAgent", userAgent);
            deviceParams.put("UserAgent", userAgent);

            // org.json drops a key when put is given null, so a missing stored referrer key leaves
            // referrerKey out of both params and deviceParams.
            String referrerKey = prefs.preferences.getString("referrer_key", null);
            params.put("referrerKey", referrerKey);
            deviceParams.put("referrerKey", referrerKey);

            String referrerCode;
            // An empty or null ref falls back to the stored referrer code, which may itself be
            // null.
            if (TextUtils.isEmpty(ref))
                referrerCode = prefs.preferences.getString("referrer_ref_code", null);
            else
                referrerCode = ref;
            params.put("referrerCode", referrerCode);
            deviceParams.put("referrerCode", referrerCode);

            // Device id and device info are sent encrypted
            if (deviceId.length() > 0)
                params.put("unqkey", DeviceUtils.encrypt(deviceId.toString()));

            if (deviceInfo.length() > 0)
                params.put("keydid", DeviceUtils.encrypt(deviceInfo.toString()));

        } catch (Exception ignored) {
        }

        // An exception anywhere above stops the filling early, but whatever was already put is
        // still assigned and sent.
        this.params = params;
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia cyveRia) {
        // Declared outside the try so the catch can still report a server message that was read
        // before the failure.
        String message = null;
        try {
            message = response.body.optString("Message");
            if (prefs.preferences.getBoolean("is_existing_user", false))
                response.body.put("isExistingUser", true);

            // optString returns "" both for a missing key and for an empty value, so either case
            // is filled from the stored referrer code.
            if (response.body.optString("referrerCode").equals(""))
                response.body.put("referrerCode", prefs.preferences.getString("referrer_ref_code", null));

            // getString throws when welcomeMessage is absent, which skips both saves and delivers
            // a null body through the catch.
            response.body.put("welcomeMessage", DeviceUtils.urlDecode(response.body.getString("welcomeMessage")));
            prefs.saveString("check_attribution_request", deviceParams.toString());
            prefs.saveString("check_attribution_response", response.body.toString());
            // A Message that is empty or equals "Success" in any case counts as no error; for
            // example, "Invalid key" is passed along with the body.
            cyveRia.deliverCheckAttributionResult(response.body, TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? null : message);
        } catch (Exception ex) {
            cyveRia.deliverCheckAttributionResult(null, TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? "Exception while parsing response data." : message);
        }
    }

    @Override
    public final void handleFailure(int statusCode, String message, CyveRia cyveRia) {
        // A null message is replaced by a text looked up from the status code.
        if (message == null)
            message = ErrorMessages.getErrorMessage(statusCode);
        cyveRia.deliverCheckAttributionResult(null, message);
    }

    @Override
    public final String toString() {
        // No separator is added, so the result is the class name followed directly by the referrer
        // code, or the class name alone when there is none.
        return CheckAttributionRequest.class.getName() + params.optString("referrerCode");
    }
}
