/*
 * Builds a usage-stats JSON payload at construction, stamped with the current UTC time, and posts
 * it to a stats URL that overrides the base endpoint. Any response stores the current time under
 * "last_user_stats_time", while onError records nothing, so that value marks the last answered
 * request.
 */
package com.cyveria;

import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

class RecordUserStatsRequest extends ApiRequest {
    RecordUserStatsRequest(Context context) {
        super(context, Constants.Endpoints.RecordAppUserStats);
        payload = buildPayload();
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        PrefsStore.putLong("last_user_stats_time", System.currentTimeMillis());
    }

    @Override
    public final void onError(int error_code, String error, CyveRia sdk) {

    }

    @Override
    public final String getUrl() {
        // The URL is the fixed stats prefix followed directly by ApiConfig.apiVersion, then a
        // slash and the app key from deviceInfo.
        return new StringBuilder("https://stats.cyveria.com/sdk/v2_0").append(ApiConfig.apiVersion).
                append("/").append(deviceInfo.getAppKey()).toString();
    }

    private JSONObject buildPayload() {
        JSONObject body = new JSONObject();
        JSONObject udls = new JSONObject();

        try {
            // Sets UTC on the shared static formatter, which also changes it for any other code
            // using DeviceInfo.dateFormat.
            DeviceInfo.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcDateTime = DeviceInfo.dateFormat.format(new Date());


            // Attach general fields
            body.put("userkey", PrefsStore.getUserKey());

            // Attach user details
            udls.put("devicename", DeviceInfo.deviceName());
            udls.put("osversion", DeviceInfo.osVersion());
            udls.put("applicationversion", deviceInfo.appVersion());

            body.put("devicewidth", deviceInfo.deviceWidth());
            body.put("deviceheight", deviceInfo.deviceHeight());

            udls.put("networktype", deviceInfo.networkType());

            // This is the construction time, not the time the request is sent.
            body.put("recordeddatetime", utcDateTime);
            // Network type and masked IP go only inside the encoded udls string, not as top-level
            // fields.
            udls.put("maskedipaddress", DeviceInfo.maskedIpAddress());
            body.put("sdkversion", "V2.0.11");

            if (CyveRia.config.collectAdvertisingId) {
                String advId = PrefsStore.getAdvertisingId();
                if (advId == null) {
                    advId = deviceInfo.generateAdvertisingId();
                    PrefsStore.putString("advertising_id", advId);
                }
                body.put("advid", advId);
            }

            if (udls.length() > 0)
                body.put("udls", deviceInfo.encodeUdls(udls.toString()));

        } catch (Exception e) {
        }
        // If any step threw, the body holds only the fields added before it.
        return body;
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
