/*
 * Builds a device-profile JSON payload once, in the constructor, from device info, stored
 * preferences and the CyveRia config flags, and sends it to the RecordDevProfile endpoint through
 * ApiRequest. When the response body reports success, the exact payload that was sent is saved
 * under "dev_profile"; otherwise preferences are left unchanged.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

class RecordDevProfileRequest extends ApiRequest {
    RecordDevProfileRequest(Context context) {
        super(context, Constants.Endpoints.RecordDevProfile);
        // The payload is fixed at construction, so config changes made afterwards do not affect
        // this request.
        payload = buildPayload();
    }

    @Override
    final void handleResponse(ApiResponse response, CyveRia sdk) {
        try {
            // getBoolean throws if "success" is missing or not a boolean, and the empty catch then
            // treats the response like a failure.
            if (response.body.getBoolean("success")) {
                PrefsStore.putString("dev_profile", payload.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    final void onError(int error_code, String error, CyveRia sdk) {

    }

    private JSONObject buildPayload() {
        JSONObject body = new JSONObject();
        JSONObject udls = new JSONObject();

        // Any exception stops filling the payload, but the partial body is still returned and
        // sent.
        try {
            // Attach general fields
            body.put("userkey", PrefsStore.getUserKey());
            body.put("sdkversion", "V2.0.11");
            body.put("devicewidth", deviceInfo.deviceWidth());
            body.put("deviceheight", deviceInfo.deviceHeight());

            // Attach user details
            udls.put("appversion", deviceInfo.appVersion());
            udls.put("osversion", DeviceInfo.osVersion());
            udls.put("devicename", DeviceInfo.deviceName());

            if (CyveRia.config.runEmulatorChecks)
                body.put("edc", deviceInfo.checkEmulator());

            // Builds a five-character flag string in a fixed order: test-keys build tag,
            // Superuser.apk present, su binary, root files, su executable; for example, only the
            // first and third true gives "10100".
            if (CyveRia.config.runRootChecks) {
                // One digit (1 or 0) per root indicator
                StringBuilder builder = new StringBuilder();
                String tags = Build.TAGS;
                builder.append(tags != null && tags.contains("test-keys") ? 1 : 0);
                builder.append(new File("/system/app/Superuser.apk").exists() ? 1 : 0);
                builder.append(DeviceInfo.hasSuBinary() ? 1 : 0);
                builder.append(DeviceInfo.hasRootFiles() ? 1 : 0);
                builder.append(deviceInfo.canExecuteSu() ? 1 : 0);
                body.put("rdc", builder.toString());
            }

            if (CyveRia.config.collectAdvertisingId) {
                // A missing stored id is generated once and persisted, so later requests send the
                // same value.
                String advId = PrefsStore.getAdvertisingId();
                if (advId == null) {
                    advId = deviceInfo.generateAdvertisingId();
                    PrefsStore.putString("advertising_id", advId);
                }
                body.put("advid", advId);
            }

            // The user details are sent only as the encoded string, never as a nested JSON object.
            if (udls.length() > 0)
                body.put("udls", deviceInfo.encodeUdls(udls.toString()));

        } catch (Exception e) {
        }
        return body;
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
