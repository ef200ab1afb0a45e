/*
 * Helpers used across the SDK: device, network and app facts read from Android system services and
 * the manifest, timestamps in one shared text format, storage of referral and user data into a
 * PreferenceStore, upkeep of the stored queue of failed requests, optional calls into libraries
 * reached by reflection, and lookups in lists of campaigns and share targets. Instance methods use
 * the Context held by the single instance from getInstance; static methods need none. Most helpers
 * catch their own exceptions and return null, 0, false or their input instead of throwing, so
 * callers must check those results.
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SdkUtils {

    /**
     * Created once by getInstance and kept for the life of the process, holding the first Context
     * passed in.
     */
    private static SdkUtils instance;
    Context context;
    /**
     * One formatter is shared by getCurrentTimestamp, formatDate and parseTimestamp, so text
     * written by one can be read back by another. The MMM part is a month abbreviation in the
     * default locale.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    /**
     * Indexed by the TelephonyManager network type code, so the order matters: code 13 gives "LTE"
     * and code 15 gives "HSPAP".
     */
    private static final String[] NETWORK_TYPES = {"UNKNOWN","GPRS","EDGE","UMTS",
            "CDMA","EVDO_0","EVDO_A","1xRTT","HSDPA","HSUPA","HSPA","IDEN","EVDO_B",
            "LTE","EHRPD","HSPAP"};

    private SdkUtils(Context context){
        this.context = context;
    }

    protected static SdkUtils getInstance(Context context) {
        // Later calls that pass a different Context still get the first instance and its original
        // Context.
        if(instance == null){
            instance = new SdkUtils(context);
        }
        return instance;
    }

    protected final boolean isNetworkConnected() {
        ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts as connected only when there is an active network and it reports itself
        // connected. No active network gives false.
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        return false;
    }

    protected final String getApiKey(){
        try {
            String apiKey = null;
            // Read from the application's manifest meta-data. A missing key, or no meta-data block
            // at all, gives null.
            String METADATA_KEY = "com.cyveria.sdk.CyveRiaApiKey";
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                apiKey = ai.metaData.getString(METADATA_KEY);
            }
            return apiKey;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected final String getAndroidId(){
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns true only when the permission is granted to the caller or to this app, and false
     * otherwise whatever canThrowException is. That flag only picks the wording of the message
     * text.
     */
    protected final boolean checkPermission(String requestedPermission, boolean canThrowException) {
        if (context.checkCallingOrSelfPermission(requestedPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        String msgFormat;
        if (canThrowException) {
            msgFormat = "Error executing request. Please add '%s' to the application manifest file.";
        } else {
            msgFormat = "Please add '%s' to the application manifest file.";
        }
        String msg = String.format(msgFormat, requestedPermission);
        return false;
    }

    protected final boolean isTestMode(){
        return readMetaDataBoolean("com.cyveria.sdk.TestMode");
    }

    private boolean readMetaDataBoolean(String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return false;
            }
            // Bundle.getBoolean gives false when the key is missing or does not hold a boolean.
            return ai.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model string already starts with it, and the check
        // is case-sensitive. Example: maker "acme" with model "X1" gives "Acme X1".
        if (model != null) {
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }
        return "";
    }

    private static String capitalize(String str) {
        // Strings of length 0 or 1 come back unchanged, so "a" stays lower case. Only the first
        // character is upper-cased and the rest are kept as they are.
        if (str == null || str.length() < 2) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    protected static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    protected static String getOsName() {
        return "Android";
    }

    protected static String getUserAgent() {
        // This is the JVM's http.agent system property, which is null when unset.
        return System.getProperties().getProperty("http.agent");
    }

    /**
     * getDeviceId needs READ_PHONE_STATE and is refused to apps on Android 10 and later; a
     * refusal (SecurityException) gives null.
     */
    protected final String getHardwareId() {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    protected final String getAppVersion() {
        try {
            PackageInfo packageInfo= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    protected final int getScreenWidth() {
        try {
            // Width and height both read the default display's metrics. Any failure, such as a
            // missing window service, gives 0.
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    protected final int getScreenHeight() {
        try {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    protected final String getNetworkType() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A code past the end of the table, or any other error, lands in the catch and gives
            // "UNKNOWN".
            return NETWORK_TYPES[telephonyManager.getNetworkType()];
        } catch (Exception e) {
            return NETWORK_TYPES[0];
        }
    }

    protected static String getIpAddress() {
        try {
            // Returns the first non-loopback address in interface enumeration order, which may be
            // IPv4 or IPv6. It returns null when none is found or when enumeration fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    protected final String getAdvertisingId() {
        String adsId = null;
        try {
            // The classes are loaded by reflection so the app compiles and runs without that
            // library. If the library is absent or the lookup fails, the catch leaves adsId null.
            String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
            String infoClassName = className + "$Info";
            Class<?> advertisingIdClientClass = Class.forName(className);
            Class<?> infoClass = Class.forName(infoClassName);
            Method getAdvertisingIdInfo = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, so the receiver passed to invoke is ignored; the
            // method is given the application Context. The library throws when this runs on the
            // main thread, which again ends in null.
            Object advertisingIdInfo = getAdvertisingIdInfo.invoke(advertisingIdClientClass, context.getApplicationContext());
            Method getId = infoClass.getMethod("getId");
            adsId = (String) getId.invoke(advertisingIdInfo);
        } catch (Exception exception) {
            String message = exception.getMessage();
        }
        return adsId;
    }

    protected final String getPhoneNumber() {
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike getHardwareId, no SecurityException is caught here, so a refused permission
        // reaches the caller.
        return tMgr.getLine1Number();
    }

    protected final boolean isAppUpdated() {
        // firstInstallTime and lastUpdateTime exist only from API 9, hence the version guard. On
        // older versions the answer is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Equal times mean there has been no update since install. Any lookup failure
                // counts as not updated.
                if (packageInfo.lastUpdateTime != packageInfo.firstInstallTime)
                    return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    protected static String getCurrentTimestamp() {
        Date lastSend = new Date();
        String dateString = null;
        try{
            // Uses the shared pattern, and a failure gives null.
            dateString = dateFormat.format(lastSend);
        } catch (Exception e){
            return dateString;
        }
        return dateString;
    }

    protected static String decodeUrl(String url)
    {
        try {
            // Any decoding failure, such as a malformed percent escape, returns the input
            // unchanged.
            return URLDecoder.decode(url, "UTF-8");
        } catch ( Exception e ) {
            return url;
        }
    }

    protected static String encodeUrl(String url) {
        try {
            // Null passes through as null. Otherwise reserved characters become percent escapes
            // and spaces become plus signs.
            if (url == null) return url;
            return URLEncoder.encode(url, "UTF-8");
        } catch ( Exception e ) {
            return url;
        }
    }

    protected static long currentTimeMillis() {
        // Starts at 0 so that a failure yields 0 rather than an exception.
        long currentTime = 0L;
        try {
            Date date = new Date();
            currentTime = date.getTime();
        } catch (Exception e) {

        }
        return currentTime;
    }

    protected static long parseTimestamp(String dateString) {
        try {
            // Expects text in the shared pattern, as written by getCurrentTimestamp or formatDate.
            // Text that cannot be parsed gives 0.
            Date date = dateFormat.parse(dateString);
            return date.getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    protected static String formatDate(Date date)
    {
        try{
            // Any failure gives null instead of an exception.
            return dateFormat.format(date);
        } catch (Exception e){
            return null;
        }
    }

    protected static void storeReferralInfo(PreferenceStore pref, JSONObject jsonObject) throws JSONException {
        // Each value is saved as soon as it is read. A missing key makes getString throw
        // JSONException, which stops the method with the earlier values already stored; customUrl
        // is required.
        pref.saveString("custom_url", jsonObject.getString("customUrl"));
        // Stored true only for the text "true" in any case, and false for any other text. A
        // missing or JSON-null value leaves the stored flag as it was.
        if (!jsonObject.isNull("isExistingUser"))
            pref.saveBoolean("is_existing_user", jsonObject.getString("isExistingUser").equalsIgnoreCase("true") ? true : false);
        // The referrer block runs only when referrerCode is non-empty and is not the literal text
        // "null". Inside it, texts shown to users are URL-decoded, while codes, colors and the
        // image URL are stored as received.
        if (!TextUtils.isEmpty(jsonObject.getString("referrerCode")) && !jsonObject.getString("referrerCode").equals("null")) {
            pref.saveString("referrer_name", SdkUtils.decodeUrl(jsonObject.getString("referrerName")));
            pref.saveString("referrer_desc", SdkUtils.decodeUrl(jsonObject.getString("Message")));
            pref.saveString("reward_type", jsonObject.getString("rewardType"));
            pref.saveString("friend_reward", jsonObject.getString("friendReward"));
            pref.saveString("friend_reward_unit", jsonObject.getString("friendRewardUnit"));
            pref.saveString("friend_incentive_desc", SdkUtils.decodeUrl(jsonObject.getString("friendIncentiveDesc")));
            pref.saveString("friend_reward_event", jsonObject.getString("friendRewardEvent"));
            pref.saveString("welcome_message", SdkUtils.decodeUrl(jsonObject.getString("welcomeMessage")));
            pref.saveString("offer_title_color", jsonObject.getString("offerTitleColor"));
            pref.saveString("offer_desc_color", jsonObject.getString("offerDescriptionColor"));
            pref.saveString("campaign_bg_color", jsonObject.getString("campaignBGColor"));
            pref.saveString("referrer_image_url", jsonObject.getString("profileImage"));
        }
    }

    /* Check whether user info has changed. */
    protected static boolean hasUserDetailsChanged(UserDetails userDetails, PreferenceStore pref) {
        // When no user info is stored yet, the call counts as a change, so the first call always
        // reports one.
        String appUserInfo = pref.getAppUserInfo();
        if(appUserInfo == null){
            return true;
        } else {
            try {
                JSONObject appUserObject = new JSONObject(appUserInfo);
                // Each field set on userDetails is compared exactly with the stored JSON.
                // optString gives "" for a missing key, so a non-empty field with no stored
                // counterpart counts as changed. City, state and country compare ignoring case,
                // and when the field is empty they fall back to the LocationHelper value. Example:
                // stored city "Paris", an empty city and a locality of "paris" give no change.
                if ((userDetails.userEmail != null && !appUserObject.optString("EmailId").equals(userDetails.userEmail)) ||
                    (userDetails.userName != null && !appUserObject.optString("AppUserName").equals(userDetails.userName)) ||
                    (userDetails.profileImage != null && !appUserObject.optString("ProfileImage").equals(userDetails.profileImage))||
                    (userDetails.appUserId != null && !appUserObject.optString("UserIdInstore").equals(userDetails.appUserId))||
                    (userDetails.mobileNo != null && !appUserObject.optString("Phone").equals(userDetails.mobileNo))||
                    (userDetails.pushRegId != null && !appUserObject.optString("pushDeviceToken").equals(userDetails.pushRegId))||
                    (!TextUtils.isEmpty(userDetails.city) ? !appUserObject.optString("city").equalsIgnoreCase(userDetails.city) : (!TextUtils.isEmpty(LocationHelper.locality) && !appUserObject.optString("city").equalsIgnoreCase(LocationHelper.locality)) )||
                    (!TextUtils.isEmpty(userDetails.state) ? !appUserObject.optString("state").equalsIgnoreCase(userDetails.state) : (!TextUtils.isEmpty(LocationHelper.adminArea) && !appUserObject.optString("state").equalsIgnoreCase(LocationHelper.adminArea)) )||
                    (!TextUtils.isEmpty(userDetails.country) ? !appUserObject.optString("country").equalsIgnoreCase(userDetails.country) : (!TextUtils.isEmpty(LocationHelper.countryName) && !appUserObject.optString("country").equalsIgnoreCase(LocationHelper.countryName)) )
                ) {
                    return true;
                }
            } catch (Exception e) {
                // A stored value that is not valid JSON reports no change.
                return false;
            }
        }
        return false;
    }

    protected static void mergeAppUserInfo(JSONObject newUserObject, PreferenceStore pref){
        try {
            String appUserInfo = pref.getAppUserInfo();
            // With nothing stored, the new object is saved as it is. Otherwise each of its keys
            // overwrites the stored value, and keys found only in the stored object survive.
            // Example: stored {a:"x",b:"y"} merged with {b:"z"} saves {a:"x",b:"z"}. An exception
            // before the save leaves the stored text unchanged.
            if (TextUtils.isEmpty(appUserInfo)){
                pref.saveString("app_user_info", newUserObject.toString());
            } else {
                JSONObject userObject = new JSONObject(appUserInfo);
                Iterator iterator = newUserObject.keys();
                while (iterator.hasNext()){
                    String key = (String) iterator.next();
                    userObject.put(key, newUserObject.getString(key));
                }
                pref.saveString("app_user_info", userObject.toString());
            }
        } catch (Exception e) {
        }
    }

    protected static UserDetails createDefaultUserDetails() {
        // Every field except referralCode is filled with a fixed label such as "Email", and
        // existingUser is set to false.
        UserDetails userDetails = new UserDetails();
        userDetails.setUserEmail("Email");
        userDetails.setPushRegId("Push reg id");
        userDetails.setAppUserId("App User id");
        userDetails.setExistingUser(false);
        userDetails.setMobileNo("Phone");
        userDetails.setProfileImage("Profile Image");
        userDetails.setUserName("User Name");
        userDetails.setCity("User City");
        userDetails.setState("User State");
        userDetails.setCountry("User Country");
        return userDetails;
    }

    protected static void removeFailedRequest(PreferenceStore pref, int id) {
        try {
            // Any failure, including stored text that does not parse as a JSON array, leaves the
            // stored queue unchanged.
            String strRequests = pref.getFailedRequests();
            org.json.JSONArray requestsArray = new org.json.JSONArray(strRequests);
            org.json.JSONArray newRequestsArray = new org.json.JSONArray();
            // Removes every entry whose id matches, then renumbers the rest 0, 1, 2 and so on in
            // their stored order, so ids kept elsewhere go stale after a call. Example: with ids
            // 0, 1 and 2, removing id 1 turns the old 2 into id 1.
            for (int i = 0; i < requestsArray.length(); i++) {
                JSONObject request = requestsArray.getJSONObject(i);
                if (request.getInt("id") != id) {
                    newRequestsArray.put(request.put("id", newRequestsArray.length()));
                }
            }
            // An emptied queue is stored as null rather than as "[]".
            if (newRequestsArray.length() > 0)
                pref.saveString("failed_requests", newRequestsArray.toString());
            else
                pref.saveString("failed_requests", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static boolean canShowAppInviteDialog() {
        try {
            // Returns false when the class is absent from the app or the static canShow call
            // fails.
            Class aClass = Class.forName("com.facebook.share.widget.AppInviteDialog");
            Method method = aClass.getMethod("canShow");
            return (Boolean) method.invoke(null);
        } catch (Exception ex) {
            return false;
        }
    }

    protected static SocialAction findSocialActionByName(List<SocialAction> socialActionList, String shortName) {
        // Returns the first entry whose socialActionName matches ignoring case, or null when none
        // does.
        for (int i = 0; i < socialActionList.size(); i++) {
            if (shortName.equalsIgnoreCase(socialActionList.get(i).socialActionName)) {
                return socialActionList.get(i);
            }
        }
        return null;
    }

    protected static String getAppNameByPackage(ArrayList<Items> apps, String packageName) {
        // Same first-match scan ignoring case, but over packagename; it returns that entry's
        // label, or null.
        for (int i = 0; i < apps.size(); i++) {
            if (packageName.equalsIgnoreCase(apps.get(i).packagename)) {
                return apps.get(i).appname;
            }
        }
        return null;
    }

    protected static String getSocialActionIdByType(List<SocialAction> socialActionList, Constants.SocialApp shortName) {
        for (int i = 0; i < socialActionList.size(); i++) {
            // Compares against the enum constant's name, not its package name, so CustomLink
            // matches an action named "customlink".
            if (socialActionList.get(i).socialActionName.equalsIgnoreCase(shortName.name())) {
                return socialActionList.get(i).socialActionId;
            }
        }
        return null;
    }

    /**
     * Any failure is swallowed and no dialog is shown.
     */
    protected static void showAppInviteDialog(String appLinkUrl, String previewImageUrl, Activity context) {
        // Every class and method is reached by reflection, so the app needs no compile-time
        // dependency on the share library. show is static, so the first argument to its invoke is
        // ignored.
        try {
            Class<?> dialog = Class.forName("com.facebook.share.widget.AppInviteDialog");
            // load
            Class<?> builderClazz = Class.forName("com.facebook.share.model.AppInviteContent$Builder");
            // init builder
            Object contentBuilder = builderClazz.newInstance();
            // set app link url and preview image url
            Method setApplinkUrl = builderClazz.getMethod("setApplinkUrl", String .class);
            setApplinkUrl.invoke(contentBuilder, appLinkUrl);
            Method setPreivewImageUrl = builderClazz.getMethod("setPreviewImageUrl", String .class);
            setPreivewImageUrl.invoke(contentBuilder, previewImageUrl);
            // build
            Method build = builderClazz.getMethod("build");
            Object content = build.invoke(contentBuilder);
            // invoke show
            Class<?> contentClazz = Class.forName("com.facebook.share.model.AppInviteContent");
            Method show = dialog.getMethod("show", Activity.class, contentClazz);
            show.invoke(show, context, content);

        } catch( Exception e ) {
        }
    }

    protected static JSONArray getJsonArraySafe(JSONObject jsonObject, String key) {
        JSONArray jsonArray;
        try {
            // A missing key, or a value that is not an array, gives an empty array, so the result
            // is never null.
            jsonArray = jsonObject.getJSONArray(key);
        } catch (Exception e) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    protected static CampaignDetail findCampaignByGrowthHackType(Constants.GrowthHackType growthHackType, ArrayList<CampaignDetail> campaignDetails) {
        for (CampaignDetail campaignDetail : campaignDetails) {
            // Needs an exact enum match and the first match wins. All is not treated as a
            // wildcard, and no match gives null.
            if (campaignDetail.growthHackType == growthHackType) {
                return campaignDetail;
            }
        }
        return null;
    }

    protected static void noOp(){

    }
}
