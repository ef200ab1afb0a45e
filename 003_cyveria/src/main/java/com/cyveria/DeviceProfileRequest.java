/*
 * Collects a device profile made of the user key, SDK version and screen size. Emulator signals,
 * root signals and the advertising id are added according to flags in CyveRia.config. App version,
 * OS version and device name are encrypted together into udls. When the server answers success,
 * the exact params sent are saved as dev_profile. Failures are ignored.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>DeviceProfileRequest</b> request
 * and parse its response.</p>
 */

public final class DeviceProfileRequest extends ApiRequest {

    public DeviceProfileRequest(Context context) {

        super(context, 20);

        final JSONObject p = new JSONObject();
        final JSONObject metadata = new JSONObject();
        try {
            p.put("userkey", prefs.preferences.getString("user_key", null));
            p.put("sdkversion", "V2.0.17");
            p.put("devicewidth", settings.getScreenWidth());
            p.put("deviceheight", settings.getScreenHeight());
            metadata.put("appversion", settings.getAppVersionName());
            metadata.put("osversion", Build.VERSION.RELEASE);
            metadata.put("devicename", DeviceUtils.getDeviceName());
            if (CyveRia.config.runEmulatorChecks) {
                p.put("edc", settings.getEmulatorSignals());
            }
            if (CyveRia.config.runRootChecks) {
                p.put("rdc", settings.getRootSignals());
            }
            if (CyveRia.config.collectAdvertisingId) {
                // Uses the advertising id cached in preferences and fetches it only when none is
                // stored. UserStatsRequest reads and writes the same key.
                String advid = prefs.preferences.getString("advertising_id", null);
                if (advid == null) {
                    advid = settings.getAdvertisingId();
                    prefs.saveString("advertising_id", advid);
                }
                p.put("advid", advid);
            }
            // Encryption is skipped when metadata ended up empty, and udls is then absent.
            if (metadata.length() > 0) {
                p.put("udls", DeviceUtils.encrypt(metadata.toString()));
            }
        } catch (Exception e) {
        }
        // params is assigned even if a put threw, and then holds only the fields added before the
        // exception.
        params = p;
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {
        try {
            final boolean sdkActive = wrapper.body.getBoolean("success");
            if (sdkActive) {
                // Saves the params as sent, not the reply body. An exception while reading success
                // saves nothing.
                prefs.saveString("dev_profile", params.toString());                             // this request was successful, store profile
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {
        // do nothing
    }

    @Override
    public final String toString() {
        return DeviceProfileRequest.class.getName();
    }
}
