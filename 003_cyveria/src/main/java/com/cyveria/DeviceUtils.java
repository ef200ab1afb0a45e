/*
 * Gathers device and app facts for an SDK: screen size, IDs, version and install state, manifest
 * meta-data, and two fixed-order digit strings that flag emulator and root traits. It also parses
 * referrer URLs, stores server responses, attribution results, pending requests and user profiles
 * in UserPrefs as JSON strings, and encrypts or decrypts strings with AES. Instance methods read
 * through the Context fixed at construction, which getInstance sets to the application context;
 * static helpers need only their arguments. Most methods catch their own failures and return null,
 * 0, false or a '0' digit instead of throwing. In the pending-request, attribution and profile
 * writers, a failure before the final save leaves the stored value unchanged.
 */
package com.cyveria;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceUtils {
    /**
     * Set once by getInstance and then kept; later calls ignore the context they are given.
     */
    public static DeviceUtils instance;
    public final Context context;
    /**
     * Shared by parseTimestamp: four-digit year, abbreviated month name, day, then 24-hour time.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    public static final String[] networkTypes = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP" };

    /**
     * Compared case-insensitively with the device's line-1 number in getEmulatorSignals.
     */
    public static final String[] fakePhoneNumbers = { "15555215554", "15555215556", "15555215558", "15555215560", "15555215562", "15555215564", "15555215566", "15555215568", "15555215570", "15555215572", "15555215574", "15555215576", "15555215578", "15555215580", "15555215582", "15555215584" };

    /**
     * Probed with anyFileExists; one existing path is enough to set its digit to 1.
     */
    public static final String[] emulatorSockets = { "/dev/socket/genyd", "/dev/socket/baseband_genyd" };
    public static final String[] emulatorFiles = { "fstab.andy", "ueventd.andy.rc" };
    /**
     * These names count only together with at least five matching system properties, in the last
     * emulator digit.
     */
    public static final String[] x86EmulatorFiles = { "ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc", "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc" };

    /**
     * Each pair is a property key and an expected substring; a null value means the property only
     * has to be non-empty to count as a match.
     */
    public final KeyValuePair[] systemProperties = new KeyValuePair[] { new KeyValuePair("init.svc.qemud", null), new KeyValuePair("init.svc.qemu-props", null), new KeyValuePair("qemu.hw.mainkeys", null), new KeyValuePair("qemu.sf.fake_camera", null), new KeyValuePair("qemu.sf.lcd_density", null), new KeyValuePair("ro.bootloader", "unknown"), new KeyValuePair("ro.bootmode", "unknown"), new KeyValuePair("ro.hardware", "goldfish"), new KeyValuePair("ro.kernel.android.qemud", null), new KeyValuePair("ro.kernel.qemu.gles", null), new KeyValuePair("ro.kernel.qemu", "1"), new KeyValuePair("ro.product.device", "generic"), new KeyValuePair("ro.product.model", "sdk"), new KeyValuePair("ro.product.name", "sdk"), new KeyValuePair("ro.serialno", null) };

    /**
     * Returns true at the first path that exists and stops checking; an empty array gives false.
     */
    public static boolean anyFileExists(String[] theFiles) {
        for (String file : theFiles) {
            if (new File(file).exists()) return true;
        }
        return false;
    }

    /**
     * Stores the Context as given; getInstance passes the application context, so no Activity is
     * held.
     */
    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * The shared instance, created on first use.
     */
    public static DeviceUtils getInstance(Context context) {
        if (instance == null)
            instance = new DeviceUtils(context.getApplicationContext());
        return instance;
    }

    /**
     * If the model begins with the manufacturer string, only the model is returned; otherwise
     * "Manufacturer model". Example: manufacturer "google", model "Pixel" gives "Google Pixel".
     * The first letter is uppercased only when the string has two or more characters.
     */
    public static String getDeviceName() {
    	  String manufacturer = Build.MANUFACTURER;
          String model = Build.MODEL;
          if (model == null) {
              return "";
          }
          
          if (model.startsWith(manufacturer)) {
              if (model.length() >= 2) {
                  model = model.substring(0, 1).toUpperCase() + model.substring(1);
              }
              return model;
          } else {
              if (manufacturer != null && manufacturer.length() >= 2) {
                  manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
              }
              return manufacturer + " " + model;
          }
    }

	/**
	 * A non-empty config value wins; otherwise the value comes from the app's own manifest
	 * meta-data under the key below, or null if that is absent too.
	 */
	public String getApiKey() {
        if (!TextUtils.isEmpty(CyveRia.config.apiKey)) {
            return CyveRia.config.apiKey;
        } else {
            try {
                String key = "com.cyveria.sdk.CyveRiaApiKey";
                Bundle b = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                return b != null ? b.getString(key) : null;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads versionName from this app's package info; any failure gives null.
     */
    public String getAppVersionName() {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Width in pixels from the default display's metrics; 0 if the service or display can't be
     * read.
     */
    public int getScreenWidth() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Height counterpart of getScreenWidth, with the same 0 on failure.
     */
    public int getScreenHeight() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null if the settings read throws.
     */
    public String getAndroidId() {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Play services classes are looked up by name, so the SDK runs without that library; if they
     * are missing or the call fails, null is returned.
     */
    public String getAdvertisingId() {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Class<?> info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

            Method getInfo = client.getMethod("getAdvertisingIdInfo", Context.class);
            Context ctx = context.getApplicationContext();
            // getAdvertisingIdInfo is static, so the first argument to invoke is not used as a
            // receiver.
            Object infoObject = getInfo.invoke(client, ctx);
            Method getAdvertisingId = info.getMethod("getId");
            return (String) getAdvertisingId.invoke(infoObject);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * A fresh install has equal first-install and last-update times, giving false; installing a
     * new version moves lastUpdateTime. Below API 9 these fields don't exist, so the answer is
     * false.
     */
    public boolean isAppUpdated() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)){
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                long updateTime = pinfo.lastUpdateTime;
                long installTime = pinfo.firstInstallTime;
                return updateTime != installTime;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * True only when the manifest meta-data holds a true boolean under this key; missing meta-data
     * or key gives false.
     */
    public boolean isTestMode() {
        try {
            String key = "com.cyveria.sdk.TestMode";
            Bundle b = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return b != null && b.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Milliseconds since the Unix epoch.
     */
    public static long getCurrentTime() {
        try {
            Date currentDate = new Date();
            return currentDate.getTime();
        } catch (Exception ignored) {
        }
        return 0;
    }


    /**
     * Null is passed through unchanged, and an encoding failure also returns the input.
     */
    public static String urlEncode(String s) {
        try {
            if (s != null) {
                return URLEncoder.encode(s, "UTF-8");
            }
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Returns the input unchanged when decoding throws, for example on a malformed percent escape.
     */
    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Reads only the first &-separated pair, which must be keyed exactly "avclk". Its value is
     * split on '-'; noReferrer picks part 0, otherwise part 1. Example: "avclk=abc-xyz&pcode=p1"
     * gives "xyz", or "abc" when noReferrer is true.
     */
    public static String parseReferrerKey(boolean noReferrer, String url) {
        try {
            int pos = (noReferrer ? 0 : 1);
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            Log.i("CyveRiaSDK", "getClickIdOrRefCode:" + decodedUrl);

            String[] array = decodedUrl.split("&")[0].split("=");
            if (array.length > 1) {
                if (array[0].equals("avclk")) {
                    if (TextUtils.isEmpty(array[1])) {
                        return null;
                    } else {
                        String[] codes = array[1].trim().split("-");
                        if (codes.length > 0) {
                            // With no '-' in the value only part 0 exists, so asking for part 1
                            // throws; the exception is caught and null is returned.
                            String newCode = codes[pos];
                            return TextUtils.isEmpty(newCode) ? null : newCode;
                        } else {
                            return null;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same decoding as parseReferrerKey, but reads the second &-pair, which must be keyed "pcode",
     * and always returns part 0. Example: "avclk=abc-xyz&pcode=p1-q" gives "p1".
     */
    public static String getProductCode(String url) {
        try {
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            // A URL with no '&' throws here and the method returns null.
            String[] array = decodedUrl.split("&")[1].split("=");
            if (array.length > 1) {
                if (array[0].equals("pcode")) {
                    if (TextUtils.isEmpty(array[1])) {
                        return null;
                    } else {
                        String[] codes = array[1].trim().split("-");
                        if (codes.length > 0) {
                            String newCode = codes[0];
                            return TextUtils.isEmpty(newCode) ? null : newCode;
                        } else {
                            return null;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the server's session flags. The referral and offer fields are written only when
     * referrerCode is non-empty, so otherwise they keep their previous values. Three text fields
     * are URL-decoded before they are stored.
     */
    public static void saveUserSession(UserPrefs userPrefs, JSONObject response) {
        userPrefs.saveBoolean(response.optBoolean("hasReferrer"), "is_referred_user");
        // Once stored as true, is_existing_user is never set back to false here.
        if (!userPrefs.preferences.getBoolean("is_existing_user", false)) {
            userPrefs.saveBoolean(response.optBoolean("isExistingUser"), "is_existing_user");
        }
        userPrefs.saveString("attribution_setting", response.optString("attributionSetting"));
        userPrefs.saveBoolean(response.optBoolean("isReferrerConfirmed"), "is_attribution_confirmed");
        String referrerCode = response.optString("referrerCode");
        if (!TextUtils.isEmpty(referrerCode)) {
            userPrefs.saveString("referrer_name", urlDecode(response.optString("referrerName")));
            userPrefs.saveString("reward_type", response.optString("rewardType"));
            userPrefs.saveString("friend_reward", response.optString("friendReward"));
            userPrefs.saveString("friend_reward_unit", response.optString("friendRewardUnit"));
            userPrefs.saveString("friend_incentive_desc", urlDecode(response.optString("friendIncentiveDesc")));
            userPrefs.saveString("friend_reward_event", response.optString("friendRewardEvent"));
            userPrefs.saveString("welcome_message", urlDecode(response.optString("welcomeMessage")));
            userPrefs.saveString("offer_title_color", response.optString("offerTitleColor"));
            userPrefs.saveString("offer_desc_color", response.optString("offerDescriptionColor"));
            userPrefs.saveString("campaign_bg_color", response.optString("campaignBGColor"));
            userPrefs.saveString("referrer_image_url", response.optString("profileImage"));
            userPrefs.saveString("growth_hack_type", response.optString("growthhack"));
        }
    }

    /**
     * The stored value is a JSON array of objects that carry "id". Every entry with the given id
     * is dropped, and the survivors are renumbered to their new positions. Example: ids 0,1,2 with
     * id 1 removed leave the old 0 as 0 and the old 2 as 1. An empty result stores null.
     */
    public static void removePendingRequest(UserPrefs userPrefs, int id) {
        try {
            String data = userPrefs.preferences.getString("failed_requests", null);
            JSONArray array = new JSONArray(data);
            JSONArray newArray = new JSONArray();
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                if (object.getInt("id") != id) {
                    // put changes the object in place and returns it, so the renumbered object is
                    // what gets added.
                    newArray.put(object.put("id", newArray.length()));
                }
            }
            if (newArray.length() > 0) {
                userPrefs.saveString("failed_requests", newArray.toString());
            } else {
                userPrefs.saveString("failed_requests", null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized on this instance, so calls made through the shared instance don't interleave
     * their read and write. The list is kept newest first, and an existing entry with the same
     * productCode (compared case-insensitively) is replaced, not duplicated.
     */
    public synchronized void saveAttributionResult(UserPrefs userPrefs, JSONObject obj) {
    	try {
    		String data = userPrefs.preferences.getString("ps_attribution_list", null);
    		if (TextUtils.isEmpty(data) || data.equalsIgnoreCase("[]")) {
    			JSONArray limitedList = new JSONArray();
    			userPrefs.saveString("ps_attribution_list", limitedList.put(obj).toString());
    			return;
	    	}	        
	        JSONArray array = new JSONArray(data);
	        JSONArray limitedList = new JSONArray();   	        
	        JSONObject object;
	        for (int i = 0; i < array.length(); i++) {	        	
	        	object = array.getJSONObject(i);
	        	// Trace: the first kept entry goes to index 1, leaving length 2; the next entries
	        	// take indexes 2 to 8. When length reaches 9, the check stops further copies, so
	        	// at most 8 old entries remain and the list holds 9 with obj.
	        	if (!object.getString("productCode").equalsIgnoreCase(obj.getString("productCode")) && limitedList.length() < 9) {
	        		// Slot 0 is kept for obj, so the saved ones follow from slot 1 without gaps.
	        		limitedList.put(Math.max(limitedList.length(), 1), array.getJSONObject(i));
	        	}
            }
	        // Fills slot 0; when nothing was kept, the list is just [obj].
	        limitedList.put(0, obj);
	        userPrefs.saveString("ps_attribution_list", limitedList.toString());
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Merges new profile fields into the stored JSON object. The values under keyuid and keylid
     * are decrypted, and their fields are merged at top level, not nested. Empty values never
     * overwrite, and unchanged values are skipped.
     */
    public static void saveUserProfile(UserPrefs userPrefs, JSONObject appUserInfo) {
    	try {
    		String data = userPrefs.preferences.getString("app_user_info", null);
    		if (!TextUtils.isEmpty(data)) {
    			JSONObject obj = new JSONObject(data);
    			for (Iterator<?> iterator = appUserInfo.keys();iterator.hasNext();) {
    				String key = (String)iterator.next();
    				String value = appUserInfo.getString(key);
					if (key.equalsIgnoreCase("keyuid") || key.equalsIgnoreCase("keylid")) {
						// If decryption or parsing throws, the catch below skips the final save,
						// so the stored profile stays as it was.
						JSONObject decryptedObj=new JSONObject(decrypt(value));
	    		        for (Iterator<?> eventIterator = decryptedObj.keys();eventIterator.hasNext();) {
	    		        	String eventkey = (String)eventIterator.next();
	    		        	String eventvalue = decryptedObj.getString(eventkey);
	    		        	if (!TextUtils.isEmpty(eventvalue) && !obj.optString(eventkey).equals(eventvalue)) {
								obj.put(eventkey, eventvalue);
							}
	    		        }
					} else {					
    		        	if (!TextUtils.isEmpty(value) && !obj.optString(key).equals(value)) {
    		        		obj.put(key, value);
    		        	}
					}
				}
    			userPrefs.saveString("app_user_info", obj.toString());
    		} else {
    			// On the first save the object is stored as given, so the keyuid and keylid values
    			// stay encrypted, unlike in the merge path.
    			userPrefs.saveString("app_user_info", appUserInfo.toString());
    		}
    	}
    	catch (Exception ignored) {
        }
    }

    /**
     * Builds the invite content through reflection so there is no compile-time dependency on the
     * Facebook SDK: builder, set app link and preview image, build, then the static show. Missing
     * classes or any call failure are silently ignored.
     */
    public static void openFacebookInvite(String url, String imageUrl, Activity activity) {
        String appInviteDialogClazz = "com.facebook.share.widget.AppInviteDialog";
        String appInviteContentClazz = "com.facebook.share.model.AppInviteContent";
        String appInviteContentBuilderClazz = appInviteContentClazz + "$Builder";
        String showMethod = "show";
        String builderMethod = "build";

        try {
            Class dialogCls = Class.forName(appInviteDialogClazz);

            Class builderCls = Class.forName(appInviteContentBuilderClazz);
            Object builder = builderCls.newInstance();

            Method setApplink = builderCls.getMethod("setApplinkUrl", String.class);
            setApplink.invoke(builder, url);

            Method setPreviewImage = builderCls.getMethod("setPreviewImageUrl", String.class);
            setPreviewImage.invoke(builder, imageUrl);

            Method build = builderCls.getMethod(builderMethod);
            Object appInvite = build.invoke(builder);

            Class contentCls = Class.forName(appInviteContentClazz);
            Method show = dialogCls.getMethod(showMethod, Activity.class, contentCls);
            // show is static, so the receiver passed to invoke is ignored.
            show.invoke(show, activity, appInvite);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first campaign whose type is the same enum constant; a null list throws inside
     * the loop, which is caught, and null is returned.
     */
    public static CampaignDetail findCampaignByGrowthHack(Constants.GrowthHackType ghType, ArrayList<CampaignDetail> campaignList) {
        try {
            for (CampaignDetail campaignDetail : campaignList) {
                if (campaignDetail.growthHackType == ghType) {
                    return campaignDetail;
                }
            }
        } catch (NullPointerException ignored) {
        }
        return null;
    }
    
    /**
     * Logs only when printLogs is set; if reading the config throws, nothing is logged.
     */
    public static void log(String msg) {
    	String tag="CyveRiaSDK";
    	try {
    		if (CyveRia.config.printLogs) {        		
    			Log.i(tag, msg);
    		}
		} catch (Exception ignored) {
		}
    }

    /**
     * Milliseconds since the epoch, or 0 for null or unparsable text.
     */
    public static long parseTimestamp(String timeString) {
        try {
            Date date = dateFormat.parse(timeString);
            return date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * AES in CBC mode with PKCS5 padding, and URL-safe Base64 output without line breaks. The same
     * 16 bytes serve as both key and IV, so decrypt must build them the same way. Any failure
     * gives null.
     */
    public static String encrypt(String plainText) {
        try {
            String cipherKey = "REPLACE_WITH_KEY";
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = new byte[16];
            byte[] skey = cipherKey.getBytes("UTF-8");
            // Copies at most 16 bytes: a longer key string is cut, and a shorter one leaves zero
            // bytes at the end.
            System.arraycopy(skey, 0, key, 0, (skey.length > key.length ? key.length : skey.length));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reverses encrypt; the input must be URL-safe, unwrapped Base64, or decoding throws and null
     * is returned.
     */
    public static String decrypt(String encrypted) {
        try {
        	String cipherKey = "REPLACE_WITH_KEY";
        	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = new byte[16];
            byte[] skey = cipherKey.getBytes("UTF-8");
            System.arraycopy(skey, 0, key, 0, (skey.length > key.length ? key.length : skey.length));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] raw = Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(raw);
            // Turns the bytes into text with the platform's default charset.
            return new String(decrypted);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns one '1' or '0' digit per emulator check, in a fixed order.
     */
    public String getEmulatorSignals() {
    	// Fourteen digits in this order: product, manufacturer, brand, device, model, hardware,
    	// fingerprint, shared folder, Bluetooth, phone, sockets, files, network, properties. A
    	// check that can't run appends 0, so every position keeps its meaning.
    	StringBuilder buffer = new StringBuilder();
    	
    	String propertyAllTest = Build.PRODUCT;
    	if(propertyAllTest.contains("sdk") || propertyAllTest.contains("Andy") || propertyAllTest.contains("ttVM_Hdragon") || propertyAllTest.contains("google_sdk") || propertyAllTest.contains("Droid4X") || propertyAllTest.contains("sdk_x86") || propertyAllTest.contains("sdk_google") || propertyAllTest.contains("vbox86p"))
    		buffer.append(1);
        else
        	buffer.append(0);
    	
    	String propertyManufacturerTest = Build.MANUFACTURER;
    	if (propertyManufacturerTest.equals("unknown") || propertyManufacturerTest.equals("Genymotion") || propertyManufacturerTest.contains("Andy") || propertyManufacturerTest.contains("TiantianVM"))
    		buffer.append(1);
    	else
    		buffer.append(0);
    	
    	String propertyBrandTest = Build.BRAND;
    	if(propertyBrandTest.equals("generic") || propertyBrandTest.equals("generic_x86") || propertyBrandTest.equals("TTVM") || propertyBrandTest.contains("Andy"))
    		buffer.append(1);
    	else
    		buffer.append(0);
    	
    	String propertyDeviceTest = Build.DEVICE;
        if (propertyDeviceTest.contains("generic") || propertyDeviceTest.contains("generic_x86") || propertyDeviceTest.contains("Andy") || propertyDeviceTest.contains("ttVM_Hdragon") || propertyDeviceTest.contains("Droid4X") || propertyDeviceTest.contains("generic_x86_64") || propertyDeviceTest.contains("vbox86p"))
        	buffer.append(1);
        else
        	buffer.append(0);
    	
        String phoneModelTest = Build.MODEL;
        if (phoneModelTest.equals("sdk") || phoneModelTest.equals("google_sdk") || phoneModelTest.contains("Droid4X") || phoneModelTest.contains("TiantianVM") || phoneModelTest.contains("Andy") || phoneModelTest.equals("Android SDK built for x86_64") || phoneModelTest.equals("Android SDK built for x86"))
        	buffer.append(1);
    	else
        	buffer.append(0);
        
        String hardwareTest = Build.HARDWARE;
        if (hardwareTest.equals("goldfish") || hardwareTest.equals("vbox86") || hardwareTest.contains("ttVM_x86"))
        	buffer.append(1);
        else
        	buffer.append(0);
        
        String fingerprintTest = Build.FINGERPRINT;
        if (fingerprintTest.contains("generic/sdk/generic") || fingerprintTest.contains("generic_x86/sdk_x86/generic_x86") || fingerprintTest.contains("Andy") || fingerprintTest.contains("ttVM_Hdragon") || fingerprintTest.contains("generic_x86_64") || fingerprintTest.contains("generic/google_sdk/generic") || fingerprintTest.contains("vbox86p") || fingerprintTest.contains("generic/vbox86p/vbox86p"))
        	buffer.append(1);
        else
        	buffer.append(0);
        
        try {
        	// Looks for the windows/BstSharedFolder path under external storage; if storage access
        	// throws, the digit is 0.
        	if(new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder").exists())
        		buffer.append(1);
        	else
        		buffer.append(0);
        }
        catch(Exception e) {
        	buffer.append(0);
        }
        
        if(context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) { 
        	try {
        		// A device without Bluetooth returns a null adapter; the NullPointerException is
        		// caught and the digit is 0.
        		if(BluetoothAdapter.getDefaultAdapter().getAddress() == null){
        			buffer.append(1);
        		}
        		else {
        			buffer.append(0);
        		}
        	}
        	catch(Exception e) {
        		buffer.append(0);
        	}
        }
        else {
        	buffer.append(0);
        }
        
        boolean vmImeiTest = false;	
        // The digit is 1 if the line-1 number is in fakePhoneNumbers, or else if the network
        // operator name equals "android", ignoring case.
        if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {	
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String phoneNumber = telephonyManager.getLine1Number();
            for (String number : fakePhoneNumbers) {	
                if (number.equalsIgnoreCase(phoneNumber)) {
                	vmImeiTest = true;
                	break;
                }
            }
            
            if (!vmImeiTest) {    		
            	telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));    		
                vmImeiTest = "android".equalsIgnoreCase(telephonyManager.getNetworkOperatorName());
            }
            
            if (vmImeiTest)
            	buffer.append(1);
            else 
            	buffer.append(0);
        }
        else {
        	buffer.append(0);
        }
                
        if (anyFileExists(emulatorSockets))
        	buffer.append(1);
        else
        	buffer.append(0); 
        
        if (anyFileExists(emulatorFiles))
        	buffer.append(1);
        else 
        	buffer.append(0);
                
        // Runs netcfg and scans its output line by line. The digit is 1 only when a line names
        // wlan0, tunl0 or eth0 and also contains the address below.
        if(context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            String [] args = { "/system/bin/netcfg" };
            String output = "";
            StringBuilder is = new StringBuilder();
            // Set when an interface carries the default emulator address
            boolean emulatorIpFound = false;
            try {
            	ProcessBuilder process = new ProcessBuilder(args);
                process.directory(new File("/system/bin/"));
                // Error output is merged into the same stream, so error text is scanned as well.
                process.redirectErrorStream(true);
                InputStream in = process.start().getInputStream();
                byte[] reBuffer = new byte[1024];
                int read;
                while ((read = in.read(reBuffer)) != -1) {
                	is.append(new String(reBuffer, 0, read));
                }
                in.close();
                output = is.toString();
                if(!TextUtils.isEmpty(output)) {
                	String[] networks = output.split("\n");
                	for(String network : networks) {
                		if((network.contains("wlan0") || network.contains("tunl0") || network.contains("eth0")) && (network.contains("10.0.2.15"))) {
                			emulatorIpFound = true;
                			break;
                		}
                	}
                }
            }
            catch(Exception e) {		
            	// A missing binary or a failed launch counts as not found.
            	emulatorIpFound = false;
            }
            if (emulatorIpFound)
            	buffer.append(1);
            else
            	buffer.append(0);
        }
        else {
        	buffer.append(0);
        }
        
        // Counts matching properties from systemProperties; the hidden SystemProperties class is
        // reached through reflection.
        int foundProps = 0;
    	for (KeyValuePair property : systemProperties) {
    		String stringFromReflection = null;
            try {
                Class<?> systemPropertyClazz = context.getClassLoader().loadClass("android.os.SystemProperties");
                stringFromReflection = (String) systemPropertyClazz.getMethod("get", String.class).invoke(systemPropertyClazz, property.key);
            }
            catch (Exception ignored) {
            }
            // A key with no expected value counts if it reads non-empty; a key with a value counts
            // if the reading contains it.
            if(property.value == null && !TextUtils.isEmpty(stringFromReflection)) {
            	foundProps++;
            }
            if(property.value != null && stringFromReflection.indexOf(property.value) != -1) {
            	foundProps++;
            }
    	}
    	// Both must hold: at least five matches and at least one x86 file. Example: five matches
    	// with no x86 file gives 0.
    	if(foundProps >= 5 && anyFileExists(x86EmulatorFiles)) {
    		buffer.append(1);
    	}
    	else {
    		buffer.append(0); 
    	}
        
        return buffer.toString();
    }

    /**
     * Returns one '1' or '0' digit per root check, in a fixed order.
     */
    public String getRootSignals() {
    	// Five digits in this order: test-keys build tag, Superuser.apk present, su on PATH, su
    	// launchable, and one named package installed.
    	StringBuilder buffer = new StringBuilder();  	
    	
    	if(Build.TAGS != null && Build.TAGS.contains("test-keys"))
    		buffer.append(1);
    	else
    		buffer.append(0);     		
    	
    	if(new File("/system/app/Superuser.apk").exists())
    		buffer.append(1);
    	else
    		buffer.append(0);    	
    		
    	// Checks every PATH directory for an entry named su and stops at the first one found.
    	String[] paths = System.getenv("PATH").split(":");    	
    	boolean suFound = false;
		for(String path : paths) {
    		if (new File(path, "su").exists()) {
                suFound = true;
                break;
            }
    	}    	
		if (suFound)
			buffer.append(1);
		else
			buffer.append(0);
    	
		Process process = null;
		try {
			// A successful launch counts as 1; the process is destroyed in finally so it isn't
			// left running.
			process = Runtime.getRuntime().exec(new String[] { "su" });
			buffer.append(1);
		}
		catch (Exception e) {
			// Only an exception whose top frame is in a java.lang class counts as su missing; any
			// other top frame counts as 1.
			StackTraceElement[] elements = e.getStackTrace();
			if(elements.length > 0) {
				// Thrown by the platform's process launcher (java.lang.ProcessManager, UNIXProcess
				// or ProcessImpl, by version) when su can't be started.
				if(!elements[0].getClassName().startsWith("java.lang.")) {
					buffer.append(1);
				}
				else {
					buffer.append(0);
				}
			}
			else {
				buffer.append(0);
			}
		}
		finally {
			if (process != null) {
		        process.destroy();
			}
		}
		
    	// Lookup succeeds → 1; NameNotFoundException → 0.
    	PackageManager packageManager = context.getPackageManager();
    	try {
			packageManager.getPackageInfo("com.amphoras.hidemyroot", PackageManager.GET_ACTIVITIES);			
			buffer.append(1);
		}
    	catch (NameNotFoundException e) {
    		buffer.append(0);
		}
    	
    	return buffer.toString();
    }

}
