/*
 * Sends a device profile for the current user and, on a successful response, stores the exact
 * params that were sent under "dev_profile". buildParams puts userkey, a fixed SDK version, screen
 * size and advertising id in the body as plain values. Network type, versions, device name, edc
 * and the rdc check flags are gathered into a separate JSON that is passed through
 * deviceInfo.encrypt and sent as "udls". Failures on either side are ignored.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

public final class DevProfileRequest extends ApiRequest {

    DevProfileRequest(Context ctx) {
        super(ctx, Constants.ApiEndpoint.RecordDevProfile);
        // The same params object built here is what handleResponse saves, so the stored profile
        // matches what was sent.
        this.params = buildParams();
    }

    @Override
    final void handleResponse(ApiResponse response, CyveRia sdk) {
        try {
            // A null body throws inside the try, so nothing is saved.
            if (response.body.getBoolean("success")) {
                prefs.putString("dev_profile", params.toString());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    final void handleError(int code, String err, CyveRia sdk) {
        // No-op
    }

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        JSONObject encryptObj = new JSONObject();

        try {
            params.put("userkey", prefs.getUserKey());
            params.put("sdkversion", "V2.0.5");

            encryptObj.put("networktype", deviceInfo.networkType());

            params.put("devicewidth", deviceInfo.deviceWidth());
            params.put("deviceheight", deviceInfo.deviceHeight());

            encryptObj.put("appversion", deviceInfo.appVersion());
            encryptObj.put("osversion", DeviceInfo.osVersion());
            encryptObj.put("devicename", DeviceInfo.deviceName());
            encryptObj.put("edc", deviceInfo.edc());

            // Device check flags, one digit (1/0) per check.
            // Five digits in fixed order: test-keys in build tags, Superuser.apk present,
            // emulator, debuggable, rooted. For example, "10001" means only the first and last
            // checks hit.
            StringBuilder rdc = new StringBuilder();
            // Build.TAGS can be null, hence the null check before contains.
            String buildTags = Build.TAGS;
            rdc.append(buildTags != null && buildTags.contains("test-keys") ? 1 : 0);
            rdc.append(new File("/system/app/Superuser.apk").exists() ? 1 : 0);
            rdc.append(DeviceInfo.checkEmulator() ? 1 : 0);
            rdc.append(DeviceInfo.isDebuggable() ? 1 : 0);
            rdc.append(deviceInfo.isRooted() ? 1 : 0);

            encryptObj.put("rdc", rdc.toString());

            String advId;
            // The cached advertising id is used when present; otherwise it is fetched once and
            // stored for later profiles.
            if ((advId = prefs.getAdvertisingId()) == null) {
                advId = deviceInfo.advertisingId();
                prefs.putString("advertising_id", advId);
            }
            params.put("advid", advId);

            if (encryptObj.length() > 0) {
                params.put("udls", deviceInfo.encrypt(encryptObj.toString()));
            }

        } catch (Exception e) {
        }

        // If anything above throws, the request still goes out with only the keys put before the
        // failure.
        return params;
    }
}
