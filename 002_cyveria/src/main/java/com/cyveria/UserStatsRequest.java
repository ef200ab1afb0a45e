/*
 * Builds a stats payload in the constructor and posts it to the user-stats endpoint. The payload
 * holds the user key, screen size, a UTC timestamp, the SDK version, an optional advertising id,
 * and an encoded "udls" block of device, OS, app, network and masked IP details. With phone-state
 * permission, hardware id and phone number are added to that block. Any response, whatever its
 * content, stores the current time under "last_user_stats_time". Errors are ignored.
 */
package com.cyveria;

import android.Manifest;
import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Used to pass the user's stats to the server.
 */

final class UserStatsRequest extends BaseRequest {

    UserStatsRequest(Context context) {
        super(context, Constants.ApiEndpoints.RecordAppUserStats);
        requestParams = buildStatsParams();
    }

    @Override
    public void handleResponse(Response response, CyveRia cyveRia) {
        // Remember when the stats were last sent.
        prefs.putLong("last_user_stats_time", System.currentTimeMillis());
    }

    @Override
    public void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {

    }

    private JSONObject buildStatsParams() {

        JSONObject jsonObject = new JSONObject(),
                udlJson = new JSONObject();

        try {

            // Sets the time zone on the shared Utils.dateFormat itself, so every later use of that
            // formatter also formats in UTC.
            Utils.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = Utils.dateFormat.format(new Date());

            jsonObject.put("userkey", prefs.getUserKey());
            udlJson.put("devicename", Utils.getDeviceName());
            udlJson.put("osversion", Utils.getOsVersion());
            udlJson.put("applicationversion", utils.getAppVersion());
            jsonObject.put("devicewidth", utils.getDeviceWidth());
            jsonObject.put("deviceheight", utils.getDeviceHeight());
            udlJson.put("networktype", utils.getNetworkType());
            jsonObject.put("recordeddatetime", dateStr);
            udlJson.put("maskedipaddress", Utils.getMaskedIpAddress());
            jsonObject.put("sdkversion", "V2.0.6");

            if (CyveRia.config.collectAdvertisingId) {
                String advertisingId = prefs.getAdvertisingId();
                if (advertisingId == null) {
                    advertisingId = utils.fetchAdvertisingId();
                    prefs.putString("advertising_id", advertisingId);
                }
                jsonObject.put("advid", advertisingId);
            }

            // Without READ_PHONE_STATE, udls carries no "hrdid" or "phone" keys.
            if (utils.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                udlJson.put("hrdid", utils.getHardwareId());
                udlJson.put("phone", utils.getPhoneNumber());
            }

            // udls goes out only as the encoded string of its JSON text.
            if (udlJson.length() > 0) {
                jsonObject.put("udls", utils.encode(udlJson.toString()));
            }

        } catch (Exception ignored) {}

        // If any step threw, the object holds only the fields put before the failure.
        return jsonObject;
    }

}
