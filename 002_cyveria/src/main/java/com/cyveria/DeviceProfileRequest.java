/*
 * Builds a device profile as JSON once, in the constructor, and posts it to the device-profile
 * endpoint. The profile holds the user key, an SDK version string, screen size, optional emulator,
 * root and advertising-id data, and an encoded "udls" block of network, app, OS and device
 * details. When the response reports success, the exact params that were sent are saved under
 * "dev_profile". Errors are ignored.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

final class DeviceProfileRequest extends BaseRequest {

    DeviceProfileRequest(Context context) {
        super(context, Constants.ApiEndpoints.RecordDevProfile);
        requestParams = buildDeviceProfileParams();
    }

    @Override
    void handleResponse(Response response, CyveRia cyveRia) {
        try {
            // getBoolean throws if "success" is missing or not a boolean, and the empty catch then
            // skips the save, so only a confirmed success stores the profile.
            if (response.json.getBoolean("success")) {
                prefs.putString("dev_profile", requestParams.toString());
            }
        } catch (Exception ignored) {}
    }

    @Override
    void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    }

    /**
     * Any exception inside the try stops filling the object, and whatever was put so far is
     * returned, so a partial profile can be sent.
     */
    private JSONObject buildDeviceProfileParams() {

        JSONObject jsonObject = new JSONObject(),
                  udls = new JSONObject();

        try {

            jsonObject.put("userkey", prefs.getUserKey());
            jsonObject.put("sdkversion", "V2.0.6");
            udls.put("networktype", utils.getNetworkType());
            jsonObject.put("devicewidth", utils.getDeviceWidth());
            jsonObject.put("deviceheight", utils.getDeviceHeight());
            udls.put("appversion", utils.getAppVersion());
            udls.put("osversion", Utils.getOsVersion());
            udls.put("devicename", Utils.getDeviceName());

            if (CyveRia.config.runEmulatorChecks) {
                jsonObject.put("edc", utils.getEmulatorChecks());
            }
            // The digits of "rdc" follow this order: test-keys build tag, Superuser.apk file, su
            // binary, root app, runnable su. For example, a device where only the su binary is
            // found gives "00100".
            if (CyveRia.config.runRootChecks) {
                // One digit per root check: 1 if it hit, 0 if not.
                StringBuilder rootChecks = new StringBuilder();
                String buildTags = Build.TAGS;
                rootChecks.append(buildTags != null && buildTags.contains("test-keys") ? 1 : 0);
                rootChecks.append(new File("/system/app/Superuser.apk").exists() ? 1 : 0);
                rootChecks.append(Utils.hasSuBinary() ? 1 : 0);
                rootChecks.append(Utils.hasRootApp() ? 1 : 0);
                rootChecks.append(utils.canRunSu() ? 1 : 0);
                jsonObject.put("rdc", rootChecks.toString());
            }

            if (CyveRia.config.collectAdvertisingId) {
                String advertisingId = prefs.getAdvertisingId();
                // An advertising id is fetched only when prefs returns none, and the fetched value
                // is written back under "advertising_id".
                if (advertisingId == null) {
                    advertisingId = utils.fetchAdvertisingId();
                    prefs.putString("advertising_id", advertisingId);
                }
                jsonObject.put("advid", advertisingId);
            }

            if (udls.length() > 0) {
                // udls is sent only as the encoded form of its JSON text, never as a nested
                // object.
                jsonObject.put("udls", utils.encode(udls.toString()));
            }
        } catch (Exception ignored) {}

        return jsonObject;
    }

}
