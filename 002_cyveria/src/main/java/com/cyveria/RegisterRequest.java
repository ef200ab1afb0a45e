/*
 * Registers the device user. The body carries a new random key, device and location data, and
 * either the caller's user details or the stored referrer key. A good response saves the returned
 * key and referral attribution, fetches campaigns and reports init success. handleError sends the
 * same message to every CyveRia result callback.
 */
package com.cyveria;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterRequest extends ApiRequest {
  /**
   * When null, the body carries the stored referrer key and app-update flag instead of user
   * details.
   */
  private UserDetails userDetails;

  public RegisterRequest(Context context, UserDetails userDetails) {
    super(context, Constants.Endpoint.Register);
    this.userDetails = userDetails;
    params = buildRequestBody();
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    JSONObject resultData = null;
    try {
      resultData = response.body;
      // Both keys are required; a missing one throws into the catch.
      String new_userkey = resultData.getString("userKey");
      String referrerCode = resultData.getString("referrerCode");
      // An empty key or the literal string "null" stores nothing and fails the init.
      if (!TextUtils.isEmpty(new_userkey) && !new_userkey.equals("null")) {
        preferences.saveString("user_key", new_userkey);
        preferences.saveLong("location_date", SdkUtils.currentTimeMillis());
        boolean isReferredUser = resultData.getString("hasReferrer").equalsIgnoreCase("True");
        preferences.saveBoolean("is_referred_user", isReferredUser);
        String attributionSetting = resultData.getString("attributionSetting");
        preferences.saveString("attribution_setting", attributionSetting);

        boolean isAttributionConfirmed = resultData.getString("isReferrerConfirmed").equalsIgnoreCase("True");
        boolean hasReferrer = resultData.getString("hasReferrer").equalsIgnoreCase("True");
        preferences.saveBoolean("is_attribution_confirmed", isAttributionConfirmed);

        // The returned code is stored only when none is stored yet, so an existing referral code
        // is never replaced.
        if (!TextUtils.isEmpty(referrerCode) && !referrerCode.equals("null") && TextUtils.isEmpty(preferences.getReferralCode())) {
          preferences.saveString("referral_code", referrerCode);
        }

        // Referral info is stored and announced only when the app was not updated.
        if (!settings.isAppUpdated()) {
          SdkUtils.storeReferralInfo(preferences, resultData);
          cyveRia.userRegistered = true;
          cyveRia.notifyReferrerDetails();
        }

        // An unconfirmed attribution with a referrer and a stored referrer key triggers
        // updateReferrerKey(null).
        if (!isAttributionConfirmed && hasReferrer && preferences.getReferrerKey() != null) {
          cyveRia.updateReferrerKey(null);
        }

        // Campaigns are fetched before registration is reported complete.
        cyveRia.fetchCampaigns();
        cyveRia.onRegistrationComplete();
      } else {
        // An empty or "null" key fails as a missing one does.
        throw new JSONException("No userKey in the response.");
      }
    } catch (Exception ex) {
      // The error fan-out runs only if no key was saved. When it runs, the listener also gets
      // onInitResult again below, with the parse message.
      if (TextUtils.isEmpty(preferences.getUserKey())) {
        handleError(-102, null, cyveRia);
      }
      cyveRia.onInitResult(false, null, "Error executing request. Failed to parse JSON data.");
      return;
    }
    // Success reports the whole response body.
    cyveRia.onInitResult(true, response.body, null);
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    // Code -103 skips onInitFailure; every later callback still runs.
    if (errorCode != -103) {
      cyveRia.onInitFailure();
    }
    if (errorMsg == null) {
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onInitResult(false, null, errorMsg);
    cyveRia.onUserUpdateResult(false, errorMsg);
    cyveRia.notifyReferrerDetails();
    cyveRia.onCampaignCheckFailed(errorMsg);
    cyveRia.onReferrerCodeResult(false, errorMsg);
    cyveRia.onReferrerKeyUpdateResult(false, errorMsg);
    cyveRia.onConversionEventResult(false, null, errorMsg);
    cyveRia.onReferralCodeResult(null, errorMsg);
    cyveRia.onCustomUrlResult(false, errorMsg);
    cyveRia.onUserBalanceResult(null, errorMsg);
    cyveRia.onUserCouponsResult(false, null, errorMsg);
    cyveRia.onCouponPoolsResult(null, errorMsg);
    cyveRia.onRedeemResult(null, errorMsg);
  }

  private JSONObject buildRequestBody() {
    String strId = null;
    JSONObject json = new JSONObject();
    try {
      // strId starts null, so each body gets a fresh 32-hex-character key with the dashes removed.
      if (TextUtils.isEmpty(strId)) {
        strId = UUID.randomUUID().toString().replaceAll("-", "");
      }
      json.put("userkey", strId);
      json.put("deviceId", settings.getAndroidId());
      json.put("DeviceModel", SdkUtils.getDeviceName());
      json.put("OSVersion", SdkUtils.getOsVersion());
      json.put("DeviceOSName", SdkUtils.getOsName());
      json.put("UserAgent", SdkUtils.getUserAgent());

      if (settings.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, false) ||
          settings.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, false)) {
        // An address fetch starts when either location permission is held. The fields below are
        // read right after, from the static LocationHelper fields.
        new LocationHelper(context).fetchAddress(null);
      }
      json.put("address", LocationHelper.addressLine);
      json.put("street", LocationHelper.subLocality);
      json.put("city", LocationHelper.locality);
      json.put("state", LocationHelper.adminArea);
      json.put("country", LocationHelper.countryName);

      if (settings.checkPermission(Manifest.permission.READ_PHONE_STATE, false)) {
        json.put("hrdId", settings.getHardwareId());
        json.put("Phone", settings.getPhoneNumber());
      }
      if(userDetails != null){
        // The email is saved locally as well as sent.
        preferences.saveString("user_email", userDetails.userEmail);
        json.put("EmailId", userDetails.userEmail);
        json.put("name", userDetails.userName);
        json.put("storeid", userDetails.appUserId);
        json.put("isExistingUser", userDetails.isExistingUser());
        json.put("ReferrerCode", userDetails.referralCode);
        json.put("pushtoken", userDetails.pushRegId);

        // Non-empty caller values replace the phone and location fields put above.
        if(!TextUtils.isEmpty(userDetails.mobileNo))
          json.put("Phone", userDetails.mobileNo);

        if(!TextUtils.isEmpty(userDetails.city))
          json.put("city", userDetails.city);

        if(!TextUtils.isEmpty(userDetails.state))
          json.put("state", userDetails.state);

        if(!TextUtils.isEmpty(userDetails.country))
          json.put("country", userDetails.country);

      } else {
        // Without user details, the stored referrer key is sent if non-empty, along with the
        // app-update flag.
        String referrerKey = preferences.getReferrerKey();
        if (!TextUtils.isEmpty(referrerKey)) {
          json.put("ReferrerKey", preferences.getReferrerKey());
        }
        json.put("isAppUpdate", String.valueOf(settings.isAppUpdated()));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return json;
  }
}
