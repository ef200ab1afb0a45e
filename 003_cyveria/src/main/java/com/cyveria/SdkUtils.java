/*
 * Gathers device, app and network facts from Android system services, reads flags and keys from
 * the manifest meta-data, and offers helpers for JSON, dates, URL coding and AES used by the
 * requests. One shared instance, made by getInstance with the first Context passed, serves the
 * methods that need a context, while the static helpers work on their arguments alone.
 * hasUserDetailsChanged and hasDeviceInfoChanged decrypt the profiles saved in UserPrefs and
 * compare them with current values, so stored blobs must come from the same key handling as
 * encrypt. Most failures are swallowed and turned into null, 0, false or an empty value.
 */
package com.cyveria;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SdkUtils {
	/**
	 * Set on the first getInstance call and never replaced, so every later caller shares the
	 * context from that first call.
	 */
	private static SdkUtils instance;
	Context context;
	/**
	 * Unrelated to getAndroidId: its UTF-8 bytes, cut or zero-padded to 16, serve as both the AES
	 * key and the IV in encrypt and decrypt.
	 */
	private String androidId = "YOUR_AES_KEY_HERE";
	/**
	 * One formatter shared by getCurrentDateTime, formatDate and parseDateToMillis, so parsing
	 * accepts the text those produce; MMM writes the month as a short name in the default locale.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

	/**
	 * Indexed directly by TelephonyManager.getNetworkType(), so each position must match the
	 * platform constant (0 is UNKNOWN, 13 is LTE, 15 is HSPAP); any higher code falls into the
	 * catch in getNetworkType.
	 */
	private static final String[] networkTypeNames = {
		"UNKNOWN","GPRS","EDGE","UMTS","CDMA","EVDO_0","EVDO_A","1xRTT","HSDPA","HSUPA","HSPA","IDEN","EVDO_B","LTE","EHRPD","HSPAP"
	};

	private SdkUtils(Context ctx) {
		context = ctx;
	}

	/**
	 * Returns the shared instance; once it exists the context argument is ignored.
	 */
	protected final static SdkUtils getInstance(Context context) {
		if (instance == null)
			instance = new SdkUtils(context);

		return instance;
	}

	/**
	 * With no active network getActiveNetworkInfo gives null, so the result is false; true needs a
	 * network that reports connected.
	 */
	protected final boolean isNetworkConnected() {
		ConnectivityManager cm  =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null && ni.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Reads the API key string from the application's manifest meta-data; a missing key, missing
	 * meta-data or failed package lookup all give null.
	 */
	protected final String getApiKey() {
		String apiKey = null;
		String metaKey = "com.cyveria.sdk.CyveRiaApiKey";

		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(app.metaData != null)
				apiKey = app.metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return apiKey;
	}

	/**
	 * Returns the Settings.Secure ANDROID_ID, or null if the lookup throws.
	 */
	protected final String getAndroidId() {
		try {
			return android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}catch (Exception ex) {
			return null;
		}
	}
	
	protected final boolean hasPermission(String permission, boolean isException) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	protected final boolean isTestMode () {
		String testMode = "com.cyveria.sdk.TestMode";

		return readMetaBoolean(testMode);
	}

	/**
	 * A failed package lookup, missing meta-data or a missing key all give false, and
	 * Bundle.getBoolean also returns false when the key holds a value of another type.
	 */
	private boolean readMetaBoolean (String key) {
		ApplicationInfo app;
		boolean value = false;
		try {
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(app.metaData == null) {
				return false;
			}

			value = app.metaData.getBoolean(key);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * If the model already starts with the manufacturer (case-sensitive), only the capitalised
	 * model is used: maker "acme" with model "acme X2" gives "Acme X2", while model "X2" gives
	 * "Acme X2" too; a null model gives "".
	 */
	protected final static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		if (model != null) {
			if (model.startsWith(manufacturer))
				return capitalize(model);
			else {
				return capitalize(manufacturer) + " " + model;
			}
		}

		return "";
	}

	/**
	 * Upper-cases only the first character; null and strings shorter than two characters come back
	 * unchanged, so "a" stays "a".
	 */
	private static String capitalize(String s) {
		if (s != null && s.length() >= 2) {
			return (s.substring(0, 1).toUpperCase() + s.substring(1));
		}
		else {
			return s;
		}
	}

	protected final static String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	protected final static String getOsName()
	{
		return "Android";
	}

	/**
	 * The http.agent system property; null when it is not set.
	 */
	protected final static String getUserAgent()
	{
		return System.getProperties().getProperty("http.agent");
	}

	protected final String getHardwareId()
	{
		String deviceId = "";
		TelephonyManager tm;
		tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		// Refused (SecurityException) without READ_PHONE_STATE, and to apps on Android 10 and
		// later; the id then stays empty.
		try {
			deviceId = tm.getDeviceId();
		} catch (SecurityException ignored) {
		}

		return deviceId;
	}

	/**
	 * Returns this package's versionName; a failed lookup gives null, which hasDeviceInfoChanged
	 * then meets in equalsIgnoreCase and handles in its catch, returning false.
	 */
	protected final String getAppVersion() {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}

		return version;
	}

	/**
	 * Pixel width of the default display from WindowManager metrics, 0 on any failure;
	 * hasDeviceInfoChanged compares it with the saved devicewidth.
	 */
	protected final int getScreenWidth() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			return metrics.widthPixels;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Pixel height counterpart of getScreenWidth, compared with the saved deviceheight.
	 */
	protected final int getScreenHeight() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			return metrics.heightPixels;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A missing telephony service or a network code past index 15 throws inside the try and is
	 * reported as "UNKNOWN".
	 */
	protected final  String getNetworkType(){
		TelephonyManager telephonyManager = null;
		
		try {
			telephonyManager =(TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
			return networkTypeNames[telephonyManager.getNetworkType()];
		} catch(Exception ex) {
			return networkTypeNames[TelephonyManager.NETWORK_TYPE_UNKNOWN];
		}
	}

	/**
	 * Walks the interfaces in the order the system lists them and returns the text form of the
	 * first non-loopback address, IPv4 or IPv6; null when none exists or listing fails.
	 */
	protected final static String getIpAddress(){
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses();
					 enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ignore) { }

		return null;
	}

	/**
	 * The advertising id client is reached by reflection, so its class is needed only at run time;
	 * a missing class, a failed call, or calling getAdvertisingIdInfo on the main thread (where it
	 * throws) all give null.
	 */
	protected final String getAdvertisingId(){
		String adId = null;
		try {
			Class AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Class Info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
			
			Object infoObject = AdvertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class).invoke(AdvertisingIdClient, context.getApplicationContext());
			adId = (String) Info.getMethod("getId").invoke(infoObject);
		}catch (Exception ex) {
		}
		
		return adId;
	}

	/**
	 * There is no try here, so a SecurityException from getLine1Number reaches the caller.
	 */
	protected final String getPhoneNumber(){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
	
	/**
	 * A fresh install has equal lastUpdateTime and firstInstallTime, so any difference means an
	 * update; these fields need API 9, so older systems and any failure give false.
	 */
	protected final boolean isAppUpdated(){
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				
				if (packageInfo.lastUpdateTime == packageInfo.firstInstallTime) 
					return false;
				else 
					return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Formats the current time with the shared pattern; null on failure.
	 */
	protected final static String getCurrentDateTime(){
		Date date = new Date();
		
		try {			
			return dateFormat.format(date);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Decodes as UTF-8; malformed input such as a trailing lone "%" returns the value unchanged,
	 * and null comes back as null.
	 */
	protected final static String urlDecode(String value){
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
	
	/**
	 * Form-encodes as UTF-8, so a space becomes "+" and "a&b" becomes "a%26b"; null passes
	 * through.
	 */
	protected final static String urlEncode(String value){
		try {
			if(value == null)
				return value;
			else
				return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
	
	protected final static long getCurrentTimeMillis(){
		try {
			Date date = new Date();
			return date.getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Inverse of formatDate: text not in the shared pattern, or null, gives 0 instead of an
	 * exception.
	 */
	protected final static long parseDateToMillis (String dateString) {
		try {
			Date date = dateFormat.parse(dateString);
			return date.getTime();
		} catch (Exception ignore) {
			return 0;
		}
	}
	
	protected final  static String formatDate(Date date){
		try {			
			return dateFormat.format(date);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Copies the referral fields of a server response into UserPrefs. is_existing_user is written
	 * only while userPrefs.isExistingUser() is false, so once true it is not overwritten here.
	 * When referrerCode is empty or the literal text "null", the method stops after four flags,
	 * leaving earlier referrer fields untouched. A missing key throws JSONException to the caller,
	 * possibly after some prefs were already written.
	 */
	protected final static void setReferrerInfo (UserPrefs userPrefs, JSONObject response) throws JSONException {
		userPrefs.putBoolean("is_referred_user", response.getBoolean("hasReferrer"));
		
		if(!userPrefs.isExistingUser())
			userPrefs.putBoolean("is_existing_user",response.getBoolean("isExistingUser"));
		userPrefs.putString("attribution_setting",response.getString("attributionSetting"));
		userPrefs.putBoolean("is_attribution_confirmed",response.getBoolean("isReferrerConfirmed"));
		
		if((TextUtils.isEmpty(response.getString("referrerCode")) || response.getString("referrerCode").equals("null")))
			return;
			
		userPrefs.putString("referrer_name",SdkUtils.urlDecode(response.getString("referrerName")));
		userPrefs.putString("referrer_desc",SdkUtils.urlDecode(response.getString("Message")));
		userPrefs.putString("reward_type", response.getString("rewardType"));
		userPrefs.putString("friend_reward",response.getString("friendReward"));
		userPrefs.putString("friend_reward_unit",response.getString("friendRewardUnit"));		
		userPrefs.putString("friend_incentive_desc",SdkUtils.urlDecode(response.getString("friendIncentiveDesc")));
		userPrefs.putString("friend_reward_event",response.getString("friendRewardEvent"));
		userPrefs.putString("welcome_message",SdkUtils.urlDecode(response.getString("welcomeMessage")));
		userPrefs.putString("offer_title_color",response.getString("offerTitleColor"));
		userPrefs.putString("offer_desc_color",response.getString("offerDescriptionColor"));
		userPrefs.putString("campaign_bg_color",response.getString("campaignBGColor"));
		userPrefs.putString("referrer_image_url",response.getString("profileImage"));
	}
	
	/**
	 * Decides whether UserDetails hold something the saved app_user_info lacks. A field takes part
	 * only when set: non-null for email, name, image, app id, phone and push id, non-empty for
	 * city, state and country. Location compares ignore case, the others do not, so city "north"
	 * vs "North" is no change but email "A@x" vs "a@x" is. Nothing saved gives true; a parse error
	 * gives false.
	 */
	protected final boolean hasUserDetailsChanged(UserDetails userDetails, UserPrefs userPrefs){
		String appUserInfo = userPrefs.getAppUserInfo();
		
		try {
			if (appUserInfo == null) 
				return true;

			JSONObject oldAppUserInfo = new JSONObject(appUserInfo);
			
			// A missing key gives "", which cannot be decrypted, so the matching JSON below starts
			// empty and every set field then counts as changed.
			String keyDeviceDeatils = decrypt(oldAppUserInfo.optString("keyuid"));
			String keyLocationInfo = decrypt(oldAppUserInfo.optString("keylid"));
			
			JSONObject deviceDetails;
			JSONObject locationInfo;
			
			if (!TextUtils.isEmpty(keyDeviceDeatils))
				deviceDetails = new JSONObject(keyDeviceDeatils);
			else 
				deviceDetails = new JSONObject();
			
			if (!TextUtils.isEmpty(keyLocationInfo))
				locationInfo = new JSONObject(keyLocationInfo);
			else 
				locationInfo = new JSONObject();
			
			boolean shouldUpdate = false;

			if ((userDetails.email != null && !deviceDetails.optString("EmailId").equals(userDetails.email)) 				// set new user email
					|| (userDetails.userName != null && !deviceDetails.optString("AppUserName").equals(userDetails.userName)) 	// set new username
					|| (userDetails.profileImage != null && !oldAppUserInfo.optString("ProfileImage").equals(userDetails.profileImage)) // set new image url
					|| (userDetails.appUserId != null && !oldAppUserInfo.optString("UserIdInstore").equals(userDetails.appUserId)) 	// set new user app id
					|| (userDetails.phone != null && !deviceDetails.optString("Phone").equals(userDetails.phone)) // set new phone number
					|| (userDetails.pushRegId != null && !oldAppUserInfo.optString("pushDeviceToken").equals(userDetails.pushRegId)) // set new push token
					|| (!TextUtils.isEmpty(userDetails.city) && !locationInfo.optString("city").equalsIgnoreCase(userDetails.city))
					|| (!TextUtils.isEmpty(userDetails.state) && !locationInfo.optString("state").equalsIgnoreCase(userDetails.state))
					|| (!TextUtils.isEmpty(userDetails.country) && !locationInfo.optString("country").equalsIgnoreCase(userDetails.country))) {
				shouldUpdate = true;
			}

			if (shouldUpdate)
				return true;
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * True when no dev_profile is saved or any of eight values differ: SDK version tag, network
	 * type, width, height, app version, OS release, device name or advertising id. Some sit inside
	 * the encrypted udls blob, the rest in plain fields. An exception raised while comparing, such
	 * as from a null app version or advertising id, gives false.
	 */
	protected final boolean hasDeviceInfoChanged(UserPrefs userPrefs){
		String devProfile = userPrefs.prefs.getString("dev_profile", null);

		if (devProfile == null) 
			return true;

		try {
			JSONObject oldDeviceProfile = new JSONObject(devProfile);
			String userDeviceLogsString = decrypt(oldDeviceProfile.optString("udls"));
			
			JSONObject userDeviceLogs;
			
			if (userDeviceLogsString != null)
				userDeviceLogs = new JSONObject(userDeviceLogsString);
			else 
				userDeviceLogs = new JSONObject();
			
			// optInt reads a missing number as 0, so a profile without devicewidth differs from
			// any real width.
			boolean shouldUpdate = !"V2.0.3".equalsIgnoreCase(oldDeviceProfile.optString("sdkversion")) 		// update sdk version
					|| !getNetworkType().equalsIgnoreCase(userDeviceLogs.optString("networktype")) 	// update network type
					|| getScreenWidth() != oldDeviceProfile.optInt("devicewidth") 							// update screen width
					|| getScreenHeight() != oldDeviceProfile.optInt("deviceheight") 							// update screen height
					|| !getAppVersion().equalsIgnoreCase(userDeviceLogs.optString("appversion")) 	// update app version
					|| !Build.VERSION.RELEASE.equalsIgnoreCase(userDeviceLogs.optString("osversion")) 			// update os version
					|| !getDeviceName().equalsIgnoreCase(userDeviceLogs.optString("devicename")) 	// update device name
					|| !userPrefs.getAdvertisingId().equalsIgnoreCase(oldDeviceProfile.optString("advid"));
					// update advertising id

			if (shouldUpdate)
				return true;
		} catch (Exception e) {
			return false;
		}

		return false;
	}
	
	/**
	 * Merges userInfo into the stored app_user_info: its keys overwrite, other keys stay, and each
	 * copied value is stored in string form. E.g. stored {a:1,b:2} plus {b:3} gives {a:"1",b:"3"}.
	 * With nothing stored, userInfo is saved as is; any failure leaves prefs unchanged.
	 */
	protected final static void saveAppUserInfo (JSONObject userInfo, UserPrefs userPrefs) {
		try {
			String prevAppUserInfo = userPrefs.getAppUserInfo();
			if (TextUtils.isEmpty(prevAppUserInfo)) {
				userPrefs.putString("app_user_info", userInfo.toString());
				return;
			}
			JSONObject appUserInfo = new JSONObject(prevAppUserInfo);
			
			Iterator<?> keys = userInfo.keys();
			while (keys.hasNext()) {
				String key = (String)keys.next();
				appUserInfo.put(key, userInfo.getString(key));
			}
			
			userPrefs.putString("app_user_info", appUserInfo.toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rebuilds failed_requests without the entry whose id matches and renumbers the rest by their
	 * new position: ids 0,1,2 with 1 removed leave the old 0 and 2 as ids 0 and 1. An empty result
	 * stores null.
	 */
	protected final static void removeFailedRequest(UserPrefs userPrefs, int id){
		int newId = 0;
		try {			
			String failedRequests = userPrefs.getFailedRequests();
			JSONArray requests = new JSONArray(failedRequests);
			JSONArray newRequest = new JSONArray();
			
			for (int i = 0; i < requests.length(); i++) {
				JSONObject request = requests.getJSONObject(i);
				if (request.getInt("id") != id) {
					newId = newRequest.length();
					newRequest.put(request.put("id", newId));
				}
			}
			
			if (newRequest.length() > 0)
				userPrefs.putString("failed_requests", newRequest.toString());
			else
				userPrefs.putString("failed_requests", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks AppInviteDialog, if the Facebook SDK class is present at run time, whether it can show;
	 * an absent class or failed call gives false.
	 */
	protected final static boolean canShowAppInviteDialog() {
		boolean canShow = false;
		Class AppInviteDialog;
		try {
			AppInviteDialog = Class.forName("com.facebook.share.widget.AppInviteDialog");
			canShow = (Boolean) AppInviteDialog.getMethod("canShow").invoke(null);
		} catch (Exception e) {
			return canShow;
		}	
		
		return canShow;
	}
	
	/**
	 * Returns the first action whose name matches ignoring case and whose shareMsgType fits the
	 * mode: 0 or 1 when isShare, 2 otherwise. A name match of the wrong type is skipped, so a
	 * later entry can still win; null if none fits.
	 */
	protected final static SocialAction findSocialAction (List<SocialAction> campaignSocialActions, String socialActionName, boolean isShare){
		SocialAction socialAction = null;
		for (int i = 0; i < campaignSocialActions.size(); i++) {
			SocialAction action = campaignSocialActions.get(i);
			if(socialActionName.equalsIgnoreCase(action.socialActionName)) {
				if(isShare && (action.shareMsgType == 0 || action.shareMsgType == 1)) {
					socialAction = campaignSocialActions.get(i);
					break;
				}
				else if(!isShare && action.shareMsgType == 2) {
					socialAction = campaignSocialActions.get(i);
					break;
				}
			}
		}
		
		return socialAction;
	}
	
	/**
	 * First entry whose packagename matches ignoring case, or null.
	 */
	protected final static String getAppName(ArrayList<Items> arrayList, String packageName) {
		String appName = null;
		for (int i = 0; i < arrayList.size(); i++) {
			if(packageName.equalsIgnoreCase(arrayList.get(i).packagename)) {
				appName = arrayList.get(i).appname;
				break;
			}
		}

		return appName;
	}
	
	/**
	 * Compares the enum constant's name with socialActionName ignoring case; the first match wins,
	 * null if none.
	 */
	protected final static String getSocialActionId (List<SocialAction> socialActions, Constants.SocialActionType socialActionType){
		for (int i = 0; i < socialActions.size(); i++) {
			if(socialActions.get(i).socialActionName.equalsIgnoreCase(socialActionType.name())) 
					return socialActions.get(i).socialActionId;					
		}
		
		return null;
	}
	
	/**
	 * Builds the invite content through its Builder and shows the dialog, all by reflection so the
	 * SDK is optional; any failure, including a missing class, is dropped silently. show is
	 * static, so the receiver passed to invoke is ignored.
	 */
	protected final static void showAppInviteDialog (String appLinkUrl, String previewImageUrl, Activity activity){
		try {
			Class AppInviteDialog = Class.forName("com.facebook.share.widget.AppInviteDialog");
			Class AppInviteContentBuilder = Class.forName("com.facebook.share.model.AppInviteContent$Builder");
			
			Object builderObject = AppInviteContentBuilder.newInstance();
			AppInviteContentBuilder.getMethod("setApplinkUrl", String.class).invoke(builderObject, appLinkUrl);
			AppInviteContentBuilder.getMethod("setPreviewImageUrl", String.class).invoke(builderObject, previewImageUrl);
			
			Object contentObject = AppInviteContentBuilder.getMethod("build").invoke(builderObject);			
			
			Class AppInviteContent = Class.forName("com.facebook.share.model.AppInviteContent");
			Method showMethod = AppInviteDialog.getMethod("show", Activity.class, AppInviteContent);
			showMethod.invoke(showMethod, activity, contentObject);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the named array, or a new empty one when it is missing or not an array, so callers
	 * can loop without a null check.
	 */
	protected final static JSONArray getJsonArray(JSONObject parentObject, String arrayName){
		JSONArray jsonArray = new JSONArray();
		
		try {
			jsonArray = parentObject.getJSONArray(arrayName);
		} catch (Exception e) {
		}		
		
		return jsonArray;		
	}
	
	/**
	 * Returns campaignId of the first entry whose growthHackType equals the enum name exactly
	 * (case-sensitive); a malformed entry ends the search with null.
	 */
	protected final static  String getCampaignIdByType(JSONArray campaignArray, Constants.GrowthHackType growthHackType){
		try {
			for (int i = 0; i < campaignArray.length(); i++) {
				if(campaignArray.getJSONObject(i).getString("growthHackType").equals(growthHackType.name()))
					return campaignArray.getJSONObject(i).getString("campaignId");
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}
	
	/**
	 * Treats parentItem as a comma-separated list: an empty list matches anything, otherwise one
	 * item must equal searchItem ignoring case. Items are not trimmed, so "a, b" does not contain
	 * "b"; a null parent gives false.
	 */
	protected final static boolean containsIgnoreCase(String parentItem, String searchItem){
		try {
			if(parentItem.equals(""))
				return true;

			List<String> itemsList = Arrays.asList(parentItem.split(","));
			for (String item : itemsList) {
				if (item.equalsIgnoreCase(searchItem))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}
	/**
	 * Compares enum constants by identity; first match or null.
	 */
	protected final static CampaignDetail findCampaignDetail(Constants.GrowthHackType growthHackType, ArrayList<CampaignDetail> campaignDetails){
		for (CampaignDetail campaignDetail: campaignDetails) {
			if(campaignDetail.growthHackType == growthHackType)
				return campaignDetail;
		}
		
		return null;
	}
	
	protected final static void doNothing(){
		
	}
	
	/**
	 * AES/CBC/PKCS5Padding with the same 16 bytes as key and IV, taken from androidId as the field
	 * describes; a 20-byte string uses its first 16. Output is URL-safe Base64 without line
	 * breaks, and equal inputs give equal outputs. Any failure, including a null value, gives
	 * null.
	 */
	protected final String encrypt(String value) {		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[16];
			byte[] ivBytes = androidId.getBytes("UTF-8");
			int length = ivBytes.length > iv.length ? iv.length : ivBytes.length;
			System.arraycopy(ivBytes, 0, iv, 0, length);

			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(iv, "AES"), new IvParameterSpec(iv));
			byte[] crypted = cipher.doFinal(value.getBytes("UTF-8"));

			return Base64.encodeToString(crypted, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reverses encrypt with the same key and IV; text not made that way, or empty, fails the
	 * padding check and gives null. The bytes are read in the platform default charset, UTF-8 on
	 * Android.
	 */
	private String decrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[16];

			byte[] ivBytes = androidId.getBytes("UTF-8");
			int length = ivBytes.length > iv.length ? iv.length : ivBytes.length;
			System.arraycopy(ivBytes, 0, iv, 0, length);

			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(iv, "AES"), new IvParameterSpec(iv));
			byte[] uncrypted = cipher.doFinal(Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP));
			return new String(uncrypted);
		} catch (Exception e) {
			return null;
		}
	}
}
