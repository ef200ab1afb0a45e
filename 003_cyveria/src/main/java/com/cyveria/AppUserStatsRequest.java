/*
 * Builds a statistics payload once, at construction, and sends it to the stats endpoint. A
 * response stores the send time in preferences, and errors are ignored. Device name, OS version,
 * app version, network type and masked IP go into a nested object, which is sent only as a string
 * from utils.encode under "udls". User key, screen size, UTC timestamp, SDK version and the
 * optional advertising ID sit at the top level.
 */
package com.cyveria;

import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * ApiRequest for sending some statistics to the server.
 */

class AppUserStatsRequest extends ApiRequest {

    AppUserStatsRequest(Context context) {
        super(context, Constants.ApiEndpoints.RecordAppUserStats);
        // The payload is built here rather than at send time, so "recordeddatetime" is the moment
        // the request object was created.
        requestJson = buildStatsJson();
    }

    @Override
    public final void handleResponse(ApiResponse resObj, CyveRia cyveRia) {
        // Only a response updates this timestamp; handleError leaves it untouched.
        prefs.putLong("last_user_stats_time", System.currentTimeMillis());
    }

    @Override
    public final void handleError(int status, String errorMessage, CyveRia cyveRia) {
    }

    @Override
    public final String getEndpoint() {
        return "https://stats.referral-api.example/sdk/v2_0" +
                ApiConfig.pathSuffix +
                "/" +
                utils.getAppKey();
    }

    private JSONObject buildStatsJson() {
        JSONObject statsJson = new JSONObject();
        JSONObject udlsJson = new JSONObject();
        try {
            // AppUtils.dateFormat is a static formatter, so setting UTC here also changes it for
            // every other caller that uses it.
            AppUtils.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcDateTime = AppUtils.dateFormat.format(new Date());

            statsJson.put("userkey", prefs.getUserKey());
            udlsJson.put("devicename", AppUtils.getDeviceName());
            udlsJson.put("osversion", AppUtils.getOsVersion());
            udlsJson.put("applicationversion", utils.getAppVersion());
            statsJson.put("devicewidth", utils.getDeviceWidth());
            statsJson.put("deviceheight", utils.getDeviceHeight());
            udlsJson.put("networktype", utils.getNetworkType());
            statsJson.put("recordeddatetime", utcDateTime);
            udlsJson.put("maskedipaddress", AppUtils.getMaskedIpAddress());
            statsJson.put("sdkversion", "V2.0.10");

            // The advertising ID is cached in prefs. It is fetched and stored only when none is
            // stored yet, and later requests reuse the stored value.
            if (CyveRia.config.collectAdvertisingId) {
                String adId = prefs.getAdvertisingId();
                if (adId == null) {
                    adId = utils.fetchAdvertisingId();
                    prefs.putString("advertising_id", adId);
                }
                statsJson.put("advid", adId);
            }

            if (udlsJson.length() > 0) {
                statsJson.put("udls", utils.encode(udlsJson.toString()));
            }

        } catch (Exception ex) {
        }
        // Any exception in the try block is swallowed, so the returned object may hold only the
        // fields set before the failure.
        return statsJson;
    }

    @Override
    public String toString() {
        // For example, this returns "com.cyveria.AppUserStatsRequest".
        return getClass().getName();
    }
}
