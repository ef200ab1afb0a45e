/*
 * Reports device and app statistics to a separate stats host. The payload carries the user key,
 * screen size, a UTC timestamp, encoded device details under "udls" and, when settings allow, an
 * advertising id that is created and stored on first use. Success stores the send time; failures
 * are ignored.
 */
package com.cyveria;

import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

class UserStatsRequest extends ApiRequest {

	UserStatsRequest(Context context) {
		super(context,Constants.Endpoint.RecordAppUserStats);
		payload = buildStatsPayload();
	}

	@Override
	public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
		helper.saveLong("last_user_stats_time", System.currentTimeMillis());
	}

	/**
	 * Failures are neither cached nor reported.
	 */
	@Override
	public final void onFailure(int statusCode, String reason, CyveRia cyveRia) {
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

	@Override
	public final String getUrl() {
		// Unlike the other requests, the URL is a fixed stats host followed by the endpoint path
		// and the client key.
		return "https://stats.analytics.example/sdk/v2_0" + endpoint.path + "/" + sdkHelper.getClientKey();
	}

	private JSONObject buildStatsPayload() {
		JSONObject params = new JSONObject();
		JSONObject deviceDetailsObj = new JSONObject();
		try {
			// This sets the time zone of the shared static formatter, so every other use of
			// SdkHelper.dateFormat also formats in UTC.
			SdkHelper.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String recordedDateTime = SdkHelper.dateFormat.format(new Date());
			params.put("userkey", helper.getUserKey());
			deviceDetailsObj.put("devicename", SdkHelper.getDeviceName());
			deviceDetailsObj.put("osversion", SdkHelper.getOsVersion());
			deviceDetailsObj.put("applicationversion", sdkHelper.getAppVersion());
			params.put("devicewidth", sdkHelper.getDeviceWidth());
			params.put("deviceheight", sdkHelper.getDeviceHeight());
			params.put("recordeddatetime", recordedDateTime);
			deviceDetailsObj.put("maskedipaddress", SdkHelper.getMaskedIp());
			params.put("sdkversion", "V2.0.12");
			if (CyveRia.settings.collectAdvertisingId) {
				String advertisingId = helper.getAdvertisingId();
				if (advertisingId == null) {
					// The generated id is saved so that later stats requests reuse the same value.
					advertisingId = sdkHelper.generateAdvertisingId();
					helper.saveString("advertising_id", advertisingId);
				}
				params.put("advid", advertisingId);
			}
			if (deviceDetailsObj.length() > 0) {
				params.put("udls", sdkHelper.encodeValue(deviceDetailsObj.toString()));
			}
		} catch (Exception ignored) {
		}
		return params;
	}
}
