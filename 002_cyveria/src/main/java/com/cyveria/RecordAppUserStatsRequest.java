/*
 * Sends a snapshot of device, app, location and network details for the stored user. A success
 * saves the time of the report, and errors are ignored.
 */
package com.cyveria;

import android.Manifest;
import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

final class RecordAppUserStatsRequest extends ApiRequest {
  RecordAppUserStatsRequest(Context context) {
    super(context, Constants.Endpoint.RecordAppUserStats);
    params = buildRequestBody();
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    preferences.saveLong("last_user_stats_time", System.currentTimeMillis());
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {}

  private JSONObject buildRequestBody() {
    JSONObject json = new JSONObject();
    try {
      //Always use UTC time for server calls
      SdkUtils.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String dateTimeNow = SdkUtils.dateFormat.format(new Date());

      json.put("userkey", preferences.getUserKey());
      json.put("devicename", SdkUtils.getDeviceName());
      json.put("osversion", SdkUtils.getOsVersion());
      json.put("applicationversion", settings.getAppVersion());
      // The location values are whatever the static LocationHelper fields hold now; this request
      // starts no location fetch of its own.
      json.put("address", LocationHelper.addressLine);
      json.put("street", LocationHelper.subLocality);
      json.put("city", LocationHelper.locality);
      json.put("state", LocationHelper.adminArea);
      json.put("country", LocationHelper.countryName);
      json.put("devicewidth", settings.getScreenWidth());
      json.put("deviceheight", settings.getScreenHeight());
      json.put("networktype", settings.getNetworkType());
      json.put("recordeddatetime", dateTimeNow);
      json.put("maskedipaddress", SdkUtils.getIpAddress());
      json.put("sdkversion", "V1.2");

      // A stored advertising id wins; otherwise it is looked up once and saved, so later reports
      // send the same value.
      String advertisingId = preferences.sharedPreferences.getString("advertising_id", null);
      if (advertisingId == null)
        advertisingId = settings.getAdvertisingId();
      json.put("advid", advertisingId);
      preferences.saveString("advertising_id", advertisingId);

      // The hardware id and phone number are added only when the phone-state permission is held.
      if (settings.checkPermission(Manifest.permission.READ_PHONE_STATE, false)) {
        json.put("hrdid", settings.getHardwareId());
        json.put("phone", settings.getPhoneNumber());
      }

    } catch (Exception e) {}
    // A failure part way through returns the body with the fields put so far.
    return json;
  }
}
