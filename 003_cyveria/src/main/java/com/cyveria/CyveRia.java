/*
 * Runs a referral and campaign client as one shared instance: the public methods check their
 * input, keep the caller's listener in a single field and build JSON payloads from saved
 * preferences. They then add an ApiRequest to a queue that holds at most 25 entries.
 * processRequestQueue starts one request at a time through RequestTask and marks it in
 * currentRequest; the deliver methods hand results to the matching listener and then clear that
 * field. Campaigns are saved in preferences, loaded into the campaigns list, and turned into share
 * options and share intents. State is shared through static fields (instance, config, loggingOut,
 * productCodeSet, executor) and the preferences, so getInstance must have run with a non-null
 * context before any member is used.
 */
package com.cyveria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.installreferrer.api.InstallReferrerClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CyveRia.java - Handles the API requests
 */
public class CyveRia {

    /**
     * A reference to this instance
     */
    public static CyveRia instance;

    /**
     * Set to <code>true</code> while the user is being logged out
     */
    public static boolean loggingOut;

    /**
     * If referrer key is a product sharing one, this will be set to <code>true</code>
     */
    public static boolean productCodeSet;

    /**
     * Executor that runs the device profile task
     */
    public static ExecutorService executor;

    /**
     * The configuration for the CyveRia SDK
     */
    public static Config config;

    /**
     * The Context to get/modify the app's state
     */
    public final Context appContext;

    /**
     * The class that manages all device related stuff
     */
    public final DeviceUtils utils;

    /**
     * The preferences where info is saved
     */
    public final UserPrefs prefs;

    /**
     * Executes requests. deliverSharedProductData reads its requestCode field and holds back
     * shared-product delivery while that code matches 23.
     */
    public final RequestExecutor requestExecutor;

    /**
     * The queue that holds the requests to be sent
     */
    public final RequestQueue requestQueue;

    /**
     * Each public API method keeps its caller's listener in one of these single slots. A second
     * call of the same kind before the result arrives replaces the first listener, so only the
     * latest caller hears back. The deliver methods and early-error paths shown here call the
     * listener once and then set the slot back to null.
     */
    public CheckAttributionListener checkAttributionListener;
    public CyveRiaSessionInitListener sessionInitListener;
    public ReferrerDetailsReadyListener referrerDetailsListener;
    public ProductAttributionDataListener productAttributionDataListener;
    public CampaignDetailsListener campaignDetailsListener;
    public SubmitReferralCodeListener submitReferralCodeListener;
    public UpdateUserInfoListener updateUserInfoListener;
    public ConversionEventListener conversionEventListener;
    public CampaignTermsListener campaignTermsListener;
    public CustomizeRefCodeListener customizeRefCodeListener;
    public UserBalanceListener userBalanceListener;
    public UserCouponsListener userCouponsListener;
    public UserRewardsListener userRewardsListener;
    public CouponPoolsListener couponPoolsListener;
    public CouponRedeemListener couponRedeemListener;
    public GetFriendsListener getFriendsListener;
    public ProductAttributionListener productAttributionListener;
    public GetAllUrlListener getAllUrlListener;
    public SubmitUrlListener submitUrlListener;

    /**
     * Refreshed by getReferrerDetails from whether a user key is saved, and reset to false by
     * logout.
     */
    public boolean hasUserKey = false;

    /**
     * The unified list of all campaigns extracted from the campaigns list.
     */
    public final ArrayList<CampaignDetail> campaigns = new ArrayList<>();

    /**
     * Callbacks waiting for campaign data, mostly the QR code callbacks added by getQRCodeBitmap.
     * They are guarded by lock together with campaignsLoading, and notifyCampaignsReady drains
     * them all at once.
     */
    public final ArrayList<CampaignsReadyCallback> pendingCampaignCallbacks = new ArrayList<>();
    /**
     * Raised by the first getQRCodeBitmap caller that finds no campaigns and no load running;
     * cleared by notifyCampaignsReady. While it is true, later callers only register a callback
     * instead of starting a second load.
     */
    public boolean campaignsLoading = false;
    /**
     * Monitor only for pendingCampaignCallbacks and campaignsLoading; the callbacks themselves run
     * after it is released.
     */
    public final Object lock = new Object();

    /**
     * Stats id sent along with the next click event
     */
    public String campaignStatsId;

    /**
     * The user details passed to init
     */
    public UserDetails userDetails;

    /**
     * This will be <code>true</code> only when init call is in progress
     */
    public boolean sessionInitInProgress = false;

    /**
     * Temporarily saves the growth hack type of the currently looked up campaign
     */
    public Constants.GrowthHackType growthHackType;

    /**
     * Temporarily saves the product code of the shared product
     */
    public String productCode;

    /**
     * Last tskey sent with a conversion event
     */
    public long lastTimestamp;

    /**
     * Set to <code>true</code> once init has been called
     */
    public boolean sessionInitRequested;

    /**
     * Set while all queued requests are being failed
     */
    public boolean dispatching;

    /**
     * The request that is currently being processed
     */
    public ApiRequest currentRequest;

    /**
     * Reached through getInstance, which stores the result in the static instance. Every helper
     * below receives the application context rather than the context passed in.
     */
    public CyveRia(Context context) {
        this.appContext = context.getApplicationContext();

        // DeviceUtils.instance is a shared static, so an existing helper is reused and only a
        // missing one is created here.
        if (DeviceUtils.instance == null) {
            DeviceUtils.instance = new DeviceUtils(appContext);
        }
        this.utils = DeviceUtils.instance;

        // Every saved value read elsewhere goes through prefs.preferences, and every write goes
        // through the prefs save helpers.
        this.prefs = UserPrefs.getInstance(appContext);
        // The queue is built while holding the RequestQueue class monitor, so its construction
        // cannot overlap with other code that locks the same class.
        synchronized (RequestQueue.class) {
            this.requestQueue = new RequestQueue(appContext);
        }
        this.requestExecutor = new RequestExecutor(appContext);
    }

    /**
     * Passes a null config, so an existing config is kept; if this call creates the instance, a
     * default Config is used.
     */
    public static CyveRia getInstance(Context context){
        return getInstance(context, null);
    }

    /**
     * Returns the current instance to be used to request API calls. If one is not created, a new instance will be created.
     *
     * @param context The application context
     * @param newConfig The configuration for the CyveRia SDK
     * @return The current instance
     */
    public static CyveRia getInstance(Context context, Config newConfig) {
        // An instance is created only when none exists and the context is non-null. With a null
        // context and no instance the method returns null. When an instance exists, a non-null
        // config only replaces the static config and the instance stays as it is.
        if (context != null && instance == null) {
            // The config assignment and the construction both happen while holding the class
            // monitor.
            synchronized (CyveRia.class) {
                // After the first creation config is never null, because a missing config becomes
                // a default one.
                if (newConfig == null)
                    newConfig = new Config();
                config = newConfig;
                instance = new CyveRia(context);
            }
        } else if (newConfig != null)
            config = newConfig;

        // Null only when no instance was ever created and the context given was null.
        return instance;
    }

    /**
     * Sets the referrer key to parse in order to attribute.
     *
     * @param referrerKey The referrer key. Value can either be a click id, a product sharing code or a referral code.
     */
    public static void setReferrerKey(Context context, String referrerKey) {
        // Any exception, including one from a null instance, is printed and swallowed, so the
        // caller gets no signal of failure.
        try {
            // Creates the instance if needed before the static instance field is used below. With
            // a null context and no instance, the following uses throw and end in the catch.
            getInstance(context);
            // The same raw key is parsed twice. With true, the click-id form is saved as
            // referrer_key; with false, the referral-code form is saved as referrer_ref_code. An
            // empty result leaves the earlier saved value untouched.
            String key = DeviceUtils.parseReferrerKey(true, referrerKey);
            if (!TextUtils.isEmpty(key))
                instance.prefs.saveString("referrer_key", key);
            key = DeviceUtils.parseReferrerKey(false, referrerKey);
            if (!TextUtils.isEmpty(key))
                instance.prefs.saveString("referrer_ref_code", key);
            // productCodeSet is static and only raised here; logout clears it.
            // recordProductAttribution uses it to send the saved referrer key as the click id when
            // no click id is given.
            if (!TextUtils.isEmpty(DeviceUtils.getProductCode(referrerKey)))
                productCodeSet = true;

            // A click-id request is sent right away only when a user key exists, attribution is
            // not yet confirmed and a referrer key is saved. Otherwise the key is only stored for
            // later use.
            if (instance.prefs.preferences.getString("user_key", null) != null
                    && (!instance.prefs.preferences.getBoolean("is_attribution_confirmed", false)
                    && instance.prefs.preferences.getString("referrer_key", null) != null)) {
                // The request is queued and dispatch is attempted at once; processRequestQueue
                // leaves it waiting if another request is in flight.
                instance.enqueueRequest(new ClickIdRequest(instance.appContext, null));
                instance.processRequestQueue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the campaign targeting array response of a campaign
     *
     * @param targetingArray JSONArray object with the user targeting for a campaign
     * @return The campaign details object with added targeting
     */
    public static CampaignDetail applyCampaignTargeting(JSONArray targetingArray, CampaignDetail campaignObject) {
        // A malformed entry throws and ends the loop; the campaign keeps whatever fields were set
        // before it.
        try {
            // Names are compared without regard to case, and unknown names are ignored. If a name
            // appears twice, the later value wins. The values stay strings, and checkUserTargeting
            // parses them to numbers when it uses them.
            for (int j = 0; j < targetingArray.length(); j++) {
                JSONObject campaignTargetting = targetingArray.getJSONObject(j);
                String targetName = campaignTargetting.getString("targetName");
                String targetValue = campaignTargetting.getString("targetValue");
                if (targetName.equalsIgnoreCase("Days_After_launch"))
                    campaignObject.daysAfterLaunch = targetValue;
                if (targetName.equalsIgnoreCase("Number_of_Launches"))
                    campaignObject.noOfLaunches = targetValue;
                if (targetName.equalsIgnoreCase("For_Every_NDays"))
                    campaignObject.forEveryNDays = targetValue;
                if (targetName.equalsIgnoreCase("On_RemindMeLater"))
                    campaignObject.onRemindMeLater = targetValue;
                if (targetName.equalsIgnoreCase("Show_Campaign_For"))
                    campaignObject.showCampaignFor = targetValue;
            }
        } catch (Exception ignored) {}
        // The same object that was passed in is returned, changed in place.
        return campaignObject;
    }

    /**
     * Fetches the display order of the social action matching a package
     *
     * @param socialActions The list of social actions received from response
     * @param sharePlatform The package name to search for
     *
     * @return The order value taken from the response, 1000 if not found
     */
    public static int getSocialActionOrder(ArrayList<SocialAction> socialActions, String sharePlatform) {
        // A null platform throws at the first comparison and ends in the catch, so it yields 1000.
        // buildSocialItems relies on this when it passes null for custom items.
        try {
            // Map share types for Messaging
            if (sharePlatform.equals("com.google.android.apps.messaging"))
                sharePlatform = "com.android.mms";
            // The package is turned into a platform id and then into a display name, which is
            // compared case-insensitively with each action's socialActionName. The first match
            // gives the order.
            for (int k = 0; k < socialActions.size(); k++) {
                SocialAction action = socialActions.get(k);
                if (action.socialActionName.equalsIgnoreCase(SharePlatform.getDisplayName(SharePlatform.fromName(sharePlatform))))
                    return action.displayOrder;
            }
            // 1000 is the same fallback order buildSocialItems gives apps that are not in the
            // campaign.
            return 1000;
        } catch (Exception ignored) {
            return 1000;
        }
    }

    /**
     * Creates the payload for the {@link ConversionEventRequest}.
     */
    public final JSONObject buildConversionPayload(String eventName, Constants.GrowthHackType growthHackType, String transactionValue, String transactionUnit, JSONObject extraInfo) {
        // If any put throws, the remaining keys are left out, but the object built so far is still
        // returned.
        JSONObject postObject = new JSONObject();
        try {
            // The user key is read fresh from preferences. Before init it is null, and org.json's
            // put with a null value leaves the key out.
            postObject.put("userkey", prefs.preferences.getString("user_key", null));
            // A null type leaves growthHack out of the payload for the same reason.
            postObject.put("growthHack", growthHackType != null ? growthHackType.name() : null); //can be null
            postObject.put("eventName", eventName);
            postObject.put("transactionValue", transactionValue);
            postObject.put("transactionUnit", transactionUnit);
            // extraInfo is sent as a JSON string, not as a nested object.
            postObject.put("extraInfo", extraInfo != null ? extraInfo.toString() : null);
            // Events in the same millisecond get distinct keys. For example, a last key of 1700
            // or 1701 and a clock of 1700 gives 1701 or 1702.
            long timestamp = System.currentTimeMillis();
            //Make sure the next timestamp is a higher value, even in the same milli second
            if (lastTimestamp >= timestamp)
                timestamp = lastTimestamp + 1;
            // The key is stored back into lastTimestamp in the same expression, so the next call
            // compares against it. logout resets it to 0.
            postObject.put("tskey", lastTimestamp = timestamp);

            // An Install event whose value is "onlyref" (in any case) also gets an onlyref flag of
            // "1". The value itself is still sent in transactionValue.
            if (eventName.equalsIgnoreCase("Install") && transactionValue != null && transactionValue.equalsIgnoreCase("onlyref"))
                postObject.put("onlyref", "1");
        } catch (Exception ignored) {}
        return postObject;
    }

    /**
     * Creates the payload for the {@link ShareRequest}.
     */
    public final JSONObject buildSocialActionPayload(String socialActionId, String campaignId, String shortCode, String shareMessage) {
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("userkey", prefs.preferences.getString("user_key", null));
            postObject.put("socialActionId", socialActionId);
            postObject.put("campaignid", campaignId);
            postObject.put("shortcode", shortCode);
            // The message is url-encoded here. recordSocialAction encodes the message the same way
            // when it builds the identifier it looks for in the queue.
            postObject.put("shareMessage", DeviceUtils.urlEncode(shareMessage));
        } catch (Exception ignored) {}
        return postObject;
    }

    /**
     * Creates the payload for the {@link ImpressionRequest}.
     */
    public final JSONObject buildImpressionPayload(String campaignId, boolean impressionFlag, boolean clickFlag) {
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("userkey", prefs.preferences.getString("user_key", null));
            postObject.put("CampaignId", campaignId);
            postObject.put("impression", impressionFlag);
            // The stats id goes out only with a click and is then cleared, so one saved id goes
            // with at most one click. An event that is only an impression leaves the id for the
            // next click.
            if (clickFlag) {
                postObject.put("CampaignStatsId", campaignStatsId);
                campaignStatsId = null;
            }
            postObject.put("click", clickFlag);
        } catch (Exception ignored) {}
        return postObject;
    }

    /**
     * Queues a {@link ClickRequest} for a product share.
     */
    public final void queueSocialAction(String referralCode, ProductDetails products, String campaignId, String socialActionId, String shareMessage, boolean isRewardShare) {
        // The keys here differ in case from buildSocialActionPayload (campaignId here, campaignid
        // there), so each request type keeps its own spelling.
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("userkey", prefs.preferences.getString("user_key", null));
            postObject.put("referrerCode", referralCode);
            postObject.put("campaignId", campaignId);
            postObject.put("socialActionId", socialActionId);
            postObject.put("shareMessage", shareMessage);
            // 1 for a reward share, otherwise 2. This matches shareWithApp, where a custom action
            // of type 2 is chosen when there is no friend reward.
            postObject.put("shareMessageType", isRewardShare ? 1 : 2);
            // Without product details the product keys are simply absent.
            if (products != null) {
                postObject.put("productCode", products.productCode);
                postObject.put("productName", products.productName);
                postObject.put("productImageURL", products.productImgUrl);
                postObject.put("productCategory", products.productCategory);
                postObject.put("extraInfo", products.extraInfo != null ? products.extraInfo.toString() : null);
            }
        } catch (Exception ignored) {
        }
        // Queued even if building the payload failed partway, and it is not checked against the
        // queue for duplicates.
        enqueueRequest(new ClickRequest(appContext, postObject));
        processRequestQueue();
    }

    /**
     * Puts an {@link ApiRequest} object in the {@link RequestQueue} to be dispatched later.
     */
    public final void enqueueRequest(ApiRequest request) {
        /* While the SDK is disabled only the request type 1 may pass, and only 30 days after disabling */
        if (prefs.preferences.getBoolean("is_sdk_disabled", false)) {
            // While the SDK is disabled, any request whose type does not match 1 fails at once
            // with code 103 through its own failure handler and is never queued.
            if (!RequestIds.matches(request.requestType, 1)) {
                request.handleFailure(103, null, instance);
                return;
            }
            // Example: if the SDK was disabled 10 days ago, 864000000 ms ≤ 2592000000 ms, so type
            // 1 fails too. With no date saved, the default 0 makes the elapsed time huge, so the
            // request passes.
            if (System.currentTimeMillis() - prefs.preferences.getLong("sdk_disable_date", 0L) <= 2592000000L) {
                request.handleFailure(103, null, instance);
                return;
            }
        }

        /* The queue keeps at most 25 requests, the oldest one is dropped */
        try {
            // Example: with 25 requests queued, the oldest at the head is dropped and the new one
            // is appended, so 25 remain.
            if (requestQueue.requests.size() >= 25)
                requestQueue.requests.remove(0);
            requestQueue.requests.add(request);
        } catch (IndexOutOfBoundsException ignored) {}
    }

    /**
     *  Dispatches the next request of the queue, if no request is being processed.
     * */
    public final void processRequestQueue() {
        // Nothing is dispatched while a request is in flight or a logout is running. The queue
        // moves on only after currentRequest is set back to null.
        if (requestQueue.requests.size() > 0 && currentRequest == null && !loggingOut) {

            //Init session first if a request is queued without a user key
            if (prefs.preferences.getString("user_key", null) == null && sessionInitRequested && !sessionInitInProgress
                    && !(requestQueue.getFirstRequest() instanceof InitRequest) && !(requestQueue.getFirstRequest() instanceof CheckAttributionRequest))
                initSession(false);

            //Move InitRequest to first place
            if (!(requestQueue.getFirstRequest() instanceof InitRequest) && requestQueue.containsType(InitRequest.class))
                requestQueue.moveToFront(InitRequest.class);
            //Otherwise move RegisterUserRequest to first place
            else if (!(requestQueue.getFirstRequest() instanceof InitRequest) && !(requestQueue.getFirstRequest() instanceof RegisterUserRequest) && requestQueue.containsType(RegisterUserRequest.class))
                requestQueue.moveToFront(RegisterUserRequest.class);

            ApiRequest request;
            // currentRequest is set before the task starts, so a call that comes back in while the
            // task runs finds the slot taken and dispatches nothing.
            if ((request = requestQueue.getFirstRequest()) != null && currentRequest == null) {
                currentRequest = request;
                // The task gets the request before it leaves the queue. isRequestQueued checks
                // currentRequest separately, so the request still counts as pending once it has
                // left the queue.
                new RequestTask(this, request).execute();
                try {
                    // Errors from an unmodifiable or already empty list are ignored.
                    requestQueue.requests.remove(0);
                } catch (UnsupportedOperationException | IndexOutOfBoundsException ignored) {}
            } else if (requestQueue.requests.contains(null)) //Remove any null requests that may exist
                requestQueue.requests.remove(null);
        }
    }

    /**
     * Delivers the campaigns to all callbacks waiting for them.
     */
    public final void notifyCampaignsReady(String error) {
        // The callbacks are copied and the list cleared under the lock, then run outside it. A
        // callback that registers again lands in a fresh list and does not block on the lock.
        ArrayList<CampaignsReadyCallback> callbacks;
        synchronized (lock) {
            // Cleared even when nobody is waiting, so the next getQRCodeBitmap call can start a
            // new load.
            campaignsLoading = false;
            if (pendingCampaignCallbacks.isEmpty())
                return;
            callbacks = new ArrayList<>(pendingCampaignCallbacks);
            pendingCampaignCallbacks.clear();
        }
        for (CampaignsReadyCallback callback : callbacks) {
            // Every waiter gets the same error, which is null on success.
            callback.onCampaignsReady(error);
        }
    }

    /**
     * Parses the social actions response of a campaign
     *
     * @param campaignObject The current campaign object
     * @param socialActionsArray The social actions to parse
     * @param shortCode The campaign's short code
     * @param campaignBaseUrl The campaign base url
     * @return The campaign object with the added social actions
     */
    public final CampaignDetail parseSocialActions(CampaignDetail campaignObject, JSONArray socialActionsArray, String shortCode, String campaignBaseUrl) {
        SocialAction tempSocialActionObject;
        ArrayList<SocialAction> campaignSocialActions = new ArrayList<>();
        // A missing key or a non-numeric order throws and ends parsing. The partial list is then
        // dropped, and the campaign keeps whatever campaignSocialActions it had before.
        try {

            JSONObject cObject;
            for (int i = 0; i < socialActionsArray.length(); i++) {

                // Each field is read with getString or getInt, which throw when the key is absent,
                // so every action must carry all of them.
                cObject = socialActionsArray.getJSONObject(i);
                tempSocialActionObject = new SocialAction();
                tempSocialActionObject.socialActionId = cObject.getString("socialActionId");
                // The message and the title are url-decoded; the image url is kept as received.
                tempSocialActionObject.shareMessage = DeviceUtils.urlDecode(cObject.getString("shareMessage"));
                tempSocialActionObject.socialActionName = cObject.getString("socialActionName");
                tempSocialActionObject.displayName = cObject.getString("displayName");
                tempSocialActionObject.shareTitle = DeviceUtils.urlDecode(cObject.getString("shareTitle"));
                tempSocialActionObject.shareImageUrl = cObject.getString("shareImageUrl");
                // displayOrder comes as a string and is parsed here; a non-numeric value aborts
                // the whole parse.
                tempSocialActionObject.displayOrder = Integer.parseInt(cObject.getString("displayOrder"));
                // Per-action share url: the base url, then the short code, "/" and the action id.
                // loadCampaignsFromCache gives base urls that end in "/".
                tempSocialActionObject.shareUrl = campaignBaseUrl + shortCode + "/" + tempSocialActionObject.socialActionId;
                tempSocialActionObject.shareMsgType = cObject.getInt("shareMessageType");

                // No share image set
                if (tempSocialActionObject.shareImageUrl == null || tempSocialActionObject.shareImageUrl.equals("null") || tempSocialActionObject.shareImageUrl.equals("No-Image.png"))
                    tempSocialActionObject.shareImageUrl = null;
                // Ids above 1000 are custom social actions
                if (!TextUtils.isEmpty(tempSocialActionObject.socialActionId) && Integer.parseInt(tempSocialActionObject.socialActionId) > 1000)
                    tempSocialActionObject.isCustom = true;
                // The original action is added first, so any mail copy created below comes right
                // after it.
                campaignSocialActions.add(tempSocialActionObject);
                // A "Mail" action yields two entries: the original, whose displayName is renamed,
                // and a new copy under the alternate mail name. The copy keeps the id, texts,
                // order, url and message type, but not displayName or isCustom.
                if (tempSocialActionObject.socialActionName.equalsIgnoreCase("Mail")) {
                    SocialAction gmailSocialAction = new SocialAction();
                    // The rename happens after the add but on the same object, so the entry
                    // already in the list changes too.
                    tempSocialActionObject.displayName = "GMail";
                    gmailSocialAction.socialActionName = "GMail";
                    gmailSocialAction.socialActionId = tempSocialActionObject.socialActionId;
                    gmailSocialAction.shareMessage = tempSocialActionObject.shareMessage;
                    gmailSocialAction.shareTitle = tempSocialActionObject.shareTitle;
                    gmailSocialAction.shareImageUrl = tempSocialActionObject.shareImageUrl;
                    gmailSocialAction.displayOrder = tempSocialActionObject.displayOrder;
                    gmailSocialAction.shareUrl = tempSocialActionObject.shareUrl;
                    gmailSocialAction.shareMsgType = tempSocialActionObject.shareMsgType;
                    campaignSocialActions.add(gmailSocialAction);
                }
                // Any CustomLink action with an id turns on showCustomLink, which makes
                // buildSocialItems list all apps except known platforms outside the campaign.
                if (tempSocialActionObject.socialActionName.equalsIgnoreCase("CustomLink") && tempSocialActionObject.socialActionId != null)
                    campaignObject.showCustomLink = true;
            }

            // Assigned only after the whole array has parsed.
            campaignObject.campaignSocialActions = campaignSocialActions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return campaignObject;
    }

    /**
     * Handles the social action when the share option is selected.
     *
     * @param campaignObject The campaign object
     * @param socialItem The social sharing platform item
     * @param hasFriendRewardOnApp Selects the share message type of custom social actions
     * @param productDetail The details of any product to be shared
     */
    public final void shareWithApp(CampaignDetail campaignObject, SocialItem socialItem, boolean hasFriendRewardOnApp, ProductDetails productDetail, JSONObject templateData, ArrayList<String> phonenumbers, ArrayList<String> emails) {
        // Any exception here, from a missing action to a failed activity start, is printed and the
        // share is abandoned without a result.
        try {
            // The package name picks the path. "copyclicked" means copy to clipboard: no intent
            // starts, but the share is still recorded. The special invite value opens an invite
            // dialog, and the contacts package sends to the given phone numbers or emails.
            String shareType = socialItem.packagename;
            // No component is set for copy or contacts, so the system picks the handler.
            ComponentName currentSocialApp = shareType.equals("copyclicked") || socialItem.appname.equalsIgnoreCase("InviteContacts") ? null : new ComponentName(shareType, socialItem.classname);
            Intent shareIntent = new Intent();
            shareIntent.setComponent(currentSocialApp);
            shareIntent.setAction(Intent.ACTION_SEND);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("text/plain");

            String socialHackType,
                campaignBaseUrl,
                shareMessage = null,
                actionId = null;

            // 0 means the package is not one of the known platforms.
            int socialTypeOfIntent = SharePlatform.fromName(shareType);
            SocialAction socialAction = new SocialAction();
            // A custom item matches an action by id and message type. With a friend reward, types
            // 0 or 1 qualify; without one, only type 2 does. Example: no friend reward and an
            // action of type 1 means that action is skipped.
            if (socialItem.isCustom) {
                // Cleared before the search, so a failed search leads to the fallback branch
                // below.
                socialAction = null;
                for (int k = 0; k < campaignObject.campaignSocialActions.size(); k++) {
                    SocialAction action = campaignObject.campaignSocialActions.get(k);
                    if (socialItem.socialActionId.equalsIgnoreCase(action.socialActionId) && (hasFriendRewardOnApp && (action.shareMsgType == 0 || action.shareMsgType == 1)
                        || !hasFriendRewardOnApp && action.shareMsgType == 2)) {
                        socialAction = campaignObject.campaignSocialActions.get(k);
                        break;
                    }
                }
            } else if (socialTypeOfIntent != 0) {
                // A known platform takes the first action whose name equals the platform's display
                // name.
                socialAction = null;
                String platformName = SharePlatform.getDisplayName(socialTypeOfIntent);
                for (int k = 0; k < campaignObject.campaignSocialActions.size(); k++) {
                    SocialAction action = campaignObject.campaignSocialActions.get(k);
                    if (platformName.equalsIgnoreCase(action.socialActionName)) {
                        socialAction = campaignObject.campaignSocialActions.get(k);
                        break;
                    }
                }
            }
            // A matched action supplies its own per-action share url. Otherwise the campaign-wide
            // url is used, with the texts of the first action.
            if ((socialTypeOfIntent != 0 || socialItem.isCustom) && socialAction != null) {
                socialHackType = socialTypeOfIntent != 0 ? SharePlatform.getDisplayName(socialTypeOfIntent) : socialItem.appname;
                actionId = socialAction.socialActionId;
                campaignBaseUrl = socialAction.shareUrl;
            } else {
                // Outside the campaign the hack type is the app name listed for the package in
                // allSocialItems, or null if it is not listed.
                socialHackType = null;
                for (int k = 0; k < campaignObject.allSocialItems.size(); k++) {
                    SocialItem listedItem = campaignObject.allSocialItems.get(k);
                    if (shareType.equalsIgnoreCase(listedItem.packagename)) {
                        socialHackType = listedItem.appname;
                        break;
                    }
                }
                // The fallback takes its texts from the first action. An empty action list throws
                // here, and the share is abandoned in the catch.
                socialAction = campaignObject.campaignSocialActions.get(0);
                // actionId comes from the campaign's CustomLink action, or stays null if there is
                // none.
                for (int k = 0; k < campaignObject.campaignSocialActions.size(); k++) {
                    SocialAction option = campaignObject.campaignSocialActions.get(k);
                    if (option.socialActionName.equalsIgnoreCase("CustomLink")) {
                        actionId = option.socialActionId;
                        break;
                    }
                }
                campaignBaseUrl = campaignObject.shareUrl;
            }

            String referralCode = campaignObject.referralCode;

            // Example: short code "ab12" and product code "P9" turn "…/ab12/5" into "…/ab12-P9/5".
            // A null productDetail throws here for product campaigns.
            if (campaignObject.growthHackType == Constants.GrowthHackType.Product_Sharing)
                campaignBaseUrl = campaignBaseUrl.replace(campaignObject.shortCode, campaignObject.shortCode + "-" + productDetail.productCode);
            // This value opens the invite dialog through DeviceUtils instead of starting an
            // intent, and the appContext is cast to Activity for it.
            if (shareType.equals("com.facebook.invite")) {
                DeviceUtils.openFacebookInvite(campaignBaseUrl, socialAction.shareImageUrl, (Activity) appContext);
            } else {
                // Replace share message with campaign url
                if (socialAction.shareMessage != null && socialAction.shareMessage.contains("SHARE_URL")) {
                    // SHARE_URL and SHARE_CODE are replaced with the url and the referral code,
                    // each padded with a space on both sides, and then the template keys are
                    // filled in.
                    shareMessage = buildMessageFromTemplate(templateData, socialAction.shareMessage.replaceAll("SHARE_URL", " " + campaignBaseUrl + " ")
                            .replaceAll("SHARE_CODE", " " + referralCode + " "));
                } else shareMessage = socialAction.shareMessage + " " + campaignBaseUrl;
                // Removes the doubled spaces the padding adds. Matches do not overlap, so three
                // spaces in a row become two.
                shareMessage = shareMessage.replaceAll("  ", " ");

                // In the contacts path an sms intent is set up for phone numbers and an email
                // intent for addresses. If both lists are given, the email settings overwrite the
                // action and the data, so only the email is sent.
                if (shareType.equalsIgnoreCase("com.android.contacts")) {
                    if (phonenumbers != null && phonenumbers.size() > 0) {
                        // Phone numbers are separated by "; ", but by ", " on devices whose
                        // Build.MANUFACTURER matches one specific name.
                        String smsSeparator = "; ";
                        if ((Build.MANUFACTURER).equalsIgnoreCase("Samsung"))
                            smsSeparator = ", ";
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        // Example: numbers "111" and "222" give "sms:111; 222".
                        shareIntent.setData(Uri.parse("sms:" + TextUtils.join(smsSeparator, phonenumbers)));
                        shareIntent.putExtra("sms_body", shareMessage);
                    }
                    if (emails != null && emails.size() > 0) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                        // Joining with ":" and splitting again turns the list into the String
                        // array that EXTRA_EMAIL expects.
                        shareIntent.putExtra(Intent.EXTRA_EMAIL, TextUtils.join(":", emails).split(":"));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, socialAction.shareTitle);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    // Started even when both lists are empty; the intent is then a plain
                    // text/plain send with no extras.
                    appContext.startActivity(shareIntent);
                } else if (!shareType.equals("copyclicked")) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    // Mail targets also get the subject and the message/rfc822 type.
                    if (socialHackType.equalsIgnoreCase("Mail") || socialHackType.equalsIgnoreCase("GMail")) {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, socialAction.shareTitle);
                        shareIntent.setType("message/rfc822");
                    }
                    // An image is attached only when the chosen action has an image url, and only
                    // for the three platforms named below. Each platform's path comes from its own
                    // preference slot, read through getImagePath.
                    if (!TextUtils.isEmpty(socialAction.shareImageUrl)) {
                        // Grants the receiver read access to the content uri that is attached.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        String fileProviderPackage = appContext.getApplicationContext().getPackageName() + ".provider";
                        if (socialHackType.equalsIgnoreCase("Instagram")) {
                            shareIntent.setType("image/*");
                            Uri instagramUri = getFileProviderUri(prefs.getImagePath(8), fileProviderPackage);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, instagramUri != null ? instagramUri : Uri.parse("file://" + prefs.getImagePath(8)));
                        }
                        if (socialHackType.equalsIgnoreCase("Pinterest")) {
                            shareIntent.setType("image/*");
                            Uri pinterestUri = getFileProviderUri(prefs.getImagePath(12), fileProviderPackage);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, pinterestUri != null ? pinterestUri : Uri.parse("file://" + prefs.getImagePath(12)));
                        }
                        // Only this platform checks that a path is saved before attaching it; the
                        // two above attach whatever path getImagePath returns.
                        String twitterImagePath = prefs.getImagePath(3);
                        if (socialHackType.equalsIgnoreCase("Twitter") && !TextUtils.isEmpty(twitterImagePath)) {
                            shareIntent.setType("image/*");
                            Uri twitterUri = getFileProviderUri(twitterImagePath, fileProviderPackage);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, twitterUri != null ? twitterUri : Uri.parse("file://" + twitterImagePath));
                        }
                    }
                    appContext.startActivity(shareIntent);
                }
            }
            // Recording happens after the intent is started. Word_of_Mouth goes through
            // recordSocialAction, which skips duplicates, and Product_Sharing through
            // queueSocialAction, which does not. Other types record nothing, and a null type
            // throws and ends in the catch.
            switch (campaignObject.growthHackType) {
                case Word_of_Mouth:
                    recordSocialAction(actionId, campaignObject.growthHackType, campaignObject.shortCode, shareMessage);
                    break;
                case Product_Sharing:
                    queueSocialAction(campaignObject.referralCode, productDetail, campaignObject.campaignId, actionId, shareMessage, hasFriendRewardOnApp);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a content uri for the file through androidx FileProvider, looked up by reflection.
     *
     * @return The uri, or <code>null</code> if it could not be created
     */
    public final Uri getFileProviderUri(String path, String authority) {
        // Looking up FileProvider by name lets this run without androidx at compile time. If the
        // class or the authority is missing, the exception ends in the catch and null is returned.
        try {
            File file = new File(path);
            Method getUriMethod = Class.forName("androidx.core.content.FileProvider")
                    .getMethod("getUriForFile", Context.class, String.class, File.class);
            // getUriForFile is static, so it is invoked with a null receiver.
            return (Uri) getUriMethod.invoke(null, appContext, authority, file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks if a similar request is queued or being processed.
     *
     * @param type The type of request to check for.
     * @param identifier The value of the request's <code>toString()</code>, or <code>null</code> to match any request of the type.
     * @return Returns <code>true</code> if exists, <code>false</code> otherwise.
     */
    public final boolean isRequestQueued(Class type, String identifier) {
        // The requests list is locked while it is iterated.
        synchronized (requestQueue.requests) {
            for (ApiRequest request : requestQueue.requests) {
                if (request != null && type.isInstance(request)) {
                    // Each caller builds the identifier as the request class name followed by its
                    // arguments, for example CampaignTermsRequest's name plus the campaign id,
                    // matching that request's toString. A null identifier matches any queued
                    // request of the type.
                    if (identifier == null || identifier.equals(request.toString()))
                        return true;
                }
            }
        }
        // The request in flight is compared by identifier only, not by type. With a null
        // identifier it never matches.
        return currentRequest != null && currentRequest.toString().equals(identifier);
    }

    /**
     * Tries to check if a referrer key exists for new installs and attribute the click.
     *
     * @param listener Callback invoked upon receiving response.
     */
    public void checkAttribution(String referralCode, CheckAttributionListener listener) {
        checkAttributionListener = listener;
        // With no user key, a saved response is reused only when the saved request still matches
        // the device and referrer data. With a user key, referrer details are built from
        // preferences and delivered at once.
        if (prefs.preferences.getString("user_key", null) == null) {
            boolean useCachedResponse = false;
            if (prefs.preferences.getString("check_attribution_response", null) != null) {
                try {
                    // If the saved request is missing or unreadable, parsing throws and the catch
                    // below reuses the saved response.
                    JSONObject postObject = new JSONObject(prefs.preferences.getString("check_attribution_request", null));
                    boolean changed;
                    // Each check compares a current value with the field kept in the saved
                    // request, and an empty current value skips its check. The first difference
                    // marks the data as changed. The referral code is compared with the one given,
                    // or else the saved one, or else "".
                    if (!TextUtils.isEmpty(utils.getAndroidId()) && !utils.getAndroidId().equals(postObject.optString("deviceId")))
                        changed = true;
                    else if (!TextUtils.isEmpty(DeviceUtils.getDeviceName()) && !DeviceUtils.getDeviceName().equals(postObject.optString("DeviceModel")))
                        changed = true;
                    else if (!TextUtils.isEmpty(Build.VERSION.RELEASE) && !Build.VERSION.RELEASE.equals(postObject.optString("OSVersion")))
                        changed = true;
                    else if (!TextUtils.isEmpty("Android") && !"Android".equals(postObject.optString("DeviceOSName")))
                        changed = true;
                    else if (!TextUtils.isEmpty(System.getProperties().getProperty("http.agent"))
                            && !System.getProperties().getProperty("http.agent").equals(postObject.optString("UserAgent")))
                        changed = true;
                    else if (!TextUtils.isEmpty(prefs.preferences.getString("referrer_key", null))
                            && !prefs.preferences.getString("referrer_key", null).equals(postObject.optString("referrerKey")))
                        changed = true;
                    else
                        changed = !postObject.optString("referrerCode").equals(TextUtils.isEmpty(referralCode) ? (prefs.preferences.getString("referrer_ref_code", null) == null ? "" : prefs.preferences.getString("referrer_ref_code", null)) : referralCode);

                    //Reuse the saved response only if nothing changed since it was requested
                    useCachedResponse = !changed;
                } catch (Exception e) {
                    e.printStackTrace();
                    // When the saved request cannot be read, the saved response is reused rather
                    // than asking again.
                    useCachedResponse = true;
                }
            }
            // A new check is queued as InitRequest mode 2 unless a matching request is already
            // pending. When one is pending, control falls through to the saved response; with none
            // saved, parsing fails and the listener gets the error message.
            if (!useCachedResponse && !isRequestQueued(CheckAttributionRequest.class, CheckAttributionRequest.class.getName() + referralCode)) {
                // The first argument is the init mode: initSession passes 1 and
                // recordProductAttribution passes 3.
                enqueueRequest(new InitRequest(2, appContext, referralCode));
                processRequestQueue();
                return;
            }
            try {
                // The saved response string is delivered as it is; a parse failure sends the fixed
                // error text instead.
                deliverCheckAttributionResult(new JSONObject(prefs.preferences.getString("check_attribution_response", null)), null);
            } catch (Exception e) {
                deliverCheckAttributionResult(null, "Error getting 'checkAttribution' response");
            }
        } else
            deliverCheckAttributionResult(buildReferrerDetails(), null);
    }

    /**
     * Initialize the CyveRia Session.
     *
     * @param senderUser The user details.
     */
    public void init(UserDetails senderUser, CyveRiaSessionInitListener listener) {
        // The listener and user details are kept for the request that InitRequest starts.
        sessionInitListener = listener;
        userDetails = senderUser;
        // Clearing loggingOut lets processRequestQueue dispatch again after a logout.
        loggingOut = false;
        // With this set, processRequestQueue calls initSession itself whenever requests are
        // waiting without a user key.
        sessionInitRequested = true;
        initSession(true);
    }

    /**
     * Does nothing while an init is in progress; deliverSessionInitResult clears that flag.
     * processNow is false when processRequestQueue calls this, because that method goes on to
     * dispatch by itself.
     */
    public void initSession(boolean processNow) {
        // With no API key, the init listener gets the error at once and nothing is queued.
        if (TextUtils.isEmpty(utils.getApiKey())) {
            deliverSessionInitResult(false, null, "CyveRia API Key cannot be null. Make sure you have provided the API Key in the Manifest");
        } else if (!sessionInitInProgress) {
            // The saved API key records which key the saved user belongs to.
            String savedApiKey = prefs.preferences.getString("api_key", null);
            String apiKey = utils.getApiKey();
            if (TextUtils.isEmpty(savedApiKey))
                prefs.saveString("api_key", apiKey);
            else if (!apiKey.equalsIgnoreCase(savedApiKey)) { //API key changed, log out the previous user
                // A changed key logs the old user out. logout clears all preferences and
                // userDetails, so userDetails is held and restored around it, and the new key is
                // saved after the clear so it survives.
                UserDetails tempUserDetails = userDetails;
                // logout also empties the queue and resets sessionInitRequested, so requests
                // queued before this point are dropped.
                logout();
                prefs.saveString("api_key", apiKey);
                userDetails = tempUserDetails;
            }

            // Raised before queueing, so the auto-init check in processRequestQueue does not queue
            // a second init.
            sessionInitInProgress = true;
            enqueueRequest(new InitRequest(1, appContext, null));
            // When called from processRequestQueue, that method then moves this InitRequest to the
            // front of the queue and dispatches it.
            if (processNow)
                processRequestQueue();

            // first_launch_date marks that first-launch work is done. If formatting fails, null is
            // saved and this block runs again on the next init.
            if (prefs.preferences.getString("first_launch_date", null) == null) {
                // The install referrer is asked for only when no referrer key is saved. The
                // connection is asynchronous, and ReferrerListener gets the client to handle the
                // reply.
                if (TextUtils.isEmpty(prefs.preferences.getString("referrer_key", null))) {
                    try {
                        InstallReferrerClient client = InstallReferrerClient.newBuilder(appContext).build();
                        client.startConnection(new ReferrerListener(client, appContext));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String firstLaunchDate;
                try {
                    firstLaunchDate = DeviceUtils.dateFormat.format(new Date());
                } catch (Exception e) {
                    firstLaunchDate = null;
                }
                prefs.saveString("first_launch_date", firstLaunchDate);
            }
            // Counts each initSession that gets past the checks; checkUserTargeting reads it for
            // Number_of_Launches. saveInt takes the value first and the key second.
            prefs.saveInt(prefs.preferences.getInt("launch_count", 0) + 1, "launch_count");

            // In test mode the shake detector is registered once per process, guarded by its
            // static flag.
            if (utils.isTestMode() && !ShakeDetector.registered)
                ShakeDetector.register(appContext);
        }
    }

    /**
     * Stores the social action event
     *
     * @param socialActionId    The id of the social action
     * @param socialCampaign    The growth hack type of the campaign
     * @param shortCode         The short code used for sharing
     * @param shareMessage      The message for sharing
     */
    public void recordSocialAction(String socialActionId, Constants.GrowthHackType socialCampaign, String shortCode, String shareMessage) {
        try {
            // The campaign id comes from the loaded campaign with this growth hack; it is null
            // when campaigns are not loaded.
            CampaignDetail currentCampaign = DeviceUtils.findCampaignByGrowthHack(socialCampaign, campaigns);
            String campaignId = currentCampaign != null ? currentCampaign.campaignId : null;
            // An identical share, with the same action, campaign, code and encoded message, that
            // is already queued or in flight is not queued again.
            if (!isRequestQueued(ShareRequest.class, ShareRequest.class.getName() + socialActionId + campaignId + shortCode + DeviceUtils.urlEncode(shareMessage))) {
                enqueueRequest(new ShareRequest(appContext, buildSocialActionPayload(socialActionId, campaignId, shortCode, shareMessage)));
                processRequestQueue();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Stores the impression and click events
     *
     * @param campaignId    The id of the campaign
     * @param impression    Whether it is an impression event
     * @param click         Whether it is a click event
     */
    public void recordImpressionsClicks(String campaignId, boolean impression, boolean click) {
        // Impressions and clicks are not checked for duplicates, so each call queues a request.
        try {
            enqueueRequest(new ImpressionRequest(appContext, buildImpressionPayload(campaignId, impression, click)));
            processRequestQueue();
        } catch (Exception ignore) {
        }
    }

    /**
     * Queues the campaigns request.
     */
    public final void fetchCampaigns() {
        // Only one CampaignsRequest is queued or in flight at a time; later calls rely on that
        // one.
        if (!isRequestQueued(CampaignsRequest.class, CampaignsRequest.class.getName())) {
            enqueueRequest(new CampaignsRequest(appContext));
            processRequestQueue();
        }
    }

    /**
     * Stores the referral code for submission.
     *
     * @param referralCode The referral code of the user who invited this app.
     * @param listener Callback invoked upon receiving response.
     */
    public void submitReferralCode(String referralCode, SubmitReferralCodeListener listener) {
        submitReferralCodeListener = listener;
        if (TextUtils.isEmpty(referralCode)) {
            deliverSubmitReferralResult(false, "Failed to apply Referral Code. Referral Code is empty.");
            return;
        }
        // Pattern: 1 to 10 letters or digits, then any number of groups of "-" followed by letters
        // or digits, and matches() must cover the whole string. Examples: "AB12-X9" passes,
        // "AB12-" fails, and 11 letters without a hyphen fail.
        if (!referralCode.matches("^[A-Za-z0-9]{1,10}(-[A-Za-z0-9]+)*")) {
            deliverSubmitReferralResult(false, "Invalid Referral Code. Referral Code can contain characters from a-z, A-Z, 0-9 or - only.");
            return;
        }
        // Grouping is (setting present and equal to "0") or attribution confirmed. Example:
        // setting "1" and not confirmed means the code is submitted.
        if (!TextUtils.isEmpty(prefs.preferences.getString("attribution_setting", null))
                && prefs.preferences.getString("attribution_setting", null).equals("0") || prefs.preferences.getBoolean("is_attribution_confirmed", false)) {
            // The message names attribution already confirmed first, and otherwise the Only
            // Referral Link setting.
            deliverSubmitReferralResult(false, "Failed to apply Referral Code : ".concat(prefs.preferences.getBoolean("is_attribution_confirmed", false) ? "User already attributed." : "Attribution setting is Only Referral Link."));
        } else if (!isRequestQueued(ReferrerCodeRequest.class, ReferrerCodeRequest.class.getName().concat(referralCode))) {
            // When the same code is already pending, nothing is queued and the listener only
            // replaces the earlier one.
            enqueueRequest(new ReferrerCodeRequest(appContext, referralCode, null));
            processRequestQueue();
        }
    }

    /**
     *  Set user data to the current session.
     *
     * @param userDetails The user information.
     * @param listener Callback invoked upon receiving response.
     */
    public void updateAppUserInfo(UserDetails userDetails, UpdateUserInfoListener listener) {
        updateUserInfoListener = listener;
        // A null details object is reported as a failure at once.
        if (userDetails == null) {
            if (updateUserInfoListener != null) {
                updateUserInfoListener.onResponse(false, "'UserDetails' is null.");
                updateUserInfoListener = null;
            }
            return;
        }
        boolean send = false;
        String savedUserInfo = prefs.preferences.getString("app_user_info", null);
        // The first send, with nothing saved, happens only if at least one field is non-empty or
        // existingUser is true. Example: all fields empty and existingUser false goes to the
        // comparison below with nothing saved, which ends with send false and success reported.
        if (savedUserInfo == null && !(TextUtils.isEmpty(userDetails.userEmail) && TextUtils.isEmpty(userDetails.userName) && TextUtils.isEmpty(userDetails.profileImage) && TextUtils.isEmpty(userDetails.appUserId)
                && TextUtils.isEmpty(userDetails.mobileNo) && TextUtils.isEmpty(userDetails.pushToken) && TextUtils.isEmpty(userDetails.city) && TextUtils.isEmpty(userDetails.state)
                && TextUtils.isEmpty(userDetails.country) && !userDetails.existingUser)) {
            send = true;
        } else {
            //Send only if a value differs from the one sent last time
            try {
                JSONObject prevParam = new JSONObject(savedUserInfo);
                // Each non-empty new value is compared with what was sent last time. The name is
                // compared in its url-encoded form, and city, state and country ignore case.
                // Clearing a field never triggers a send.
                if (!TextUtils.isEmpty(userDetails.userEmail) && !prevParam.optString("EmailId").equals(userDetails.userEmail)) send = true;
                else if (!TextUtils.isEmpty(userDetails.userName) && !prevParam.optString("AppUserName").equals(DeviceUtils.urlEncode(userDetails.userName))) send = true;
                else if (!TextUtils.isEmpty(userDetails.profileImage) && !prevParam.optString("ProfileImage").equals(userDetails.profileImage)) send = true;
                else if (!TextUtils.isEmpty(userDetails.appUserId) && !prevParam.optString("UserIdInstore").equals(userDetails.appUserId)) send = true;
                else if (!TextUtils.isEmpty(userDetails.mobileNo) && !prevParam.optString("Phone").equals(userDetails.mobileNo)) send = true;
                else if (!TextUtils.isEmpty(userDetails.pushToken) && !prevParam.optString("pushDeviceToken").equals(userDetails.pushToken)) send = true;
                else if (!TextUtils.isEmpty(userDetails.city) && !prevParam.optString("city").equalsIgnoreCase(userDetails.city)) send = true;
                else if (!TextUtils.isEmpty(userDetails.state) && !prevParam.optString("state").equalsIgnoreCase(userDetails.state)) send = true;
                else if (!TextUtils.isEmpty(userDetails.country) && !prevParam.optString("country").equalsIgnoreCase(userDetails.country)) send = true;
                //existing user flag set now but not before
                else if (!prevParam.optBoolean("isExistingUser") && userDetails.existingUser)
                    send = true;
            } catch (Exception e) {
                // Saved info that cannot be parsed counts as unchanged.
                send = false;
            }
        }
        if (send) {
            enqueueRequest(new UpdateUserInfoRequest(appContext, userDetails));
            processRequestQueue();
        } else {
            if (updateUserInfoListener != null) {
                // Unchanged details are reported as a success without any network call.
                updateUserInfoListener.onResponse(true, null);
                updateUserInfoListener = null;
            }
        }
    }

    /**
     *  Sends the device profile if it changed since it was last sent
     */
    public final void verifyDeviceProfile() {
        // With no profile saved, the profile is always sent.
        boolean sendProfile = true;
        String savedProfile = prefs.preferences.getString("dev_profile", null);
        if (savedProfile != null) {
            try {
                JSONObject prevParam = new JSONObject(savedProfile), prevUserDetails;
                // The user part of the saved profile is stored encrypted under "udls" and read
                // back through DeviceUtils.decrypt; if that gives null, an empty object is
                // compared instead.
                String decrypted = DeviceUtils.decrypt(prevParam.optString("udls"));
                if (decrypted != null)
                    prevUserDetails = new JSONObject(decrypted);
                else
                    prevUserDetails = new JSONObject();

                //Nothing changed since the profile was last sent
                if ("V2.0.17".equalsIgnoreCase(prevParam.optString("sdkversion"))
                        && utils.getScreenWidth() == prevParam.optInt("devicewidth")
                        && utils.getScreenHeight() == prevParam.optInt("deviceheight")
                        && utils.getAppVersionName().equalsIgnoreCase(prevUserDetails.optString("appversion"))
                        && Build.VERSION.RELEASE.equalsIgnoreCase(prevUserDetails.optString("osversion"))
                        && DeviceUtils.getDeviceName().equalsIgnoreCase(prevUserDetails.optString("devicename"))
                        && prefs.preferences.getString("advertising_id", null).equalsIgnoreCase(prevParam.optString("advid")))
                    sendProfile = false;
            } catch (Exception ignored) {
                // Any exception counts as unchanged; a missing saved advertising id throws in the
                // comparison and also ends here, so no profile is sent.
                sendProfile = false;
            }
        }
        if (sendProfile) {
            // Skipped if a DeviceProfileRequest is already queued, matched by class name alone.
            if (!isRequestQueued(DeviceProfileRequest.class, DeviceProfileRequest.class.getName())) {
                // The executor is created lazily and kept in a static field, so every instance
                // shares it.
                if (executor == null)
                    executor = Executors.newCachedThreadPool();

                // The profile is built and queued off the calling thread by DeviceProfileRunnable.
                executor.execute(new DeviceProfileRunnable(this));
            }
        }
    }

    /**
     * Saves the conversion event and processes the request queue.
     *
     * @param eventName The event name of the conversion.
     * @param transactionValue A custom field related to the conversion that can be tracked.
     * @param transactionUnit A custom field related to the conversion that can be tracked.
     * @param extraInfo A JSONObject which can be used to track any custom data related to this event.
     * @param growthHackType The growth hack type of the campaign this conversion is associated with.
     * @param listener Callback invoked upon receiving response.
     */
    public void saveConversionEvent(String eventName, String transactionValue, String transactionUnit, JSONObject extraInfo, Constants.GrowthHackType growthHackType, ConversionEventListener listener) {
        // A null listener keeps whichever listener was set before.
        if (listener != null)
            conversionEventListener = listener;
        // An empty event name is reported as a failure at once.
        if (!TextUtils.isEmpty(eventName)) {
            try {
                // The tskey is fixed now, when the event is queued, not when it is sent.
                enqueueRequest(new ConversionEventRequest(appContext, buildConversionPayload(eventName, growthHackType, transactionValue, transactionUnit, extraInfo)));
                processRequestQueue();
            } catch (Exception ignored) {}
        } else {
            if (conversionEventListener != null) {
                conversionEventListener.onResponse(false, null, "Event name not given.");
                conversionEventListener = null;
            }
        }
    }

    /**
     *  Get the terms of a campaign
     */
    public void getCampaignTerms(String campaignId, CampaignTermsListener listener) {
        campaignTermsListener = listener;
        if (TextUtils.isEmpty(campaignId)) {
            if (campaignTermsListener != null) {
                campaignTermsListener.onGetCampaignTerms(null, "Campaign Id not given.");
                campaignTermsListener = null;
            }
            return;
        }
        // A request for the same campaign that is already pending is not queued again.
        if (!isRequestQueued(CampaignTermsRequest.class, CampaignTermsRequest.class.getName() + campaignId)) {
            enqueueRequest(new CampaignTermsRequest(appContext, campaignId));
            processRequestQueue();
        }
    }

    /**
     * Customize the referral code of the current user.
     */
    public void customizeReferralCode(String refCode, CustomizeRefCodeListener listener) {
        customizeRefCodeListener = listener;
        if (TextUtils.isEmpty(refCode)) {
            if (customizeRefCodeListener != null) {
                customizeRefCodeListener.onCustomRefCodeSet(false, "Empty Referral Code.");
                customizeRefCodeListener = null;
            }
            return;
        }
        // Custom codes must be 1 to 10 letters or digits with no hyphen, stricter than the codes
        // submitReferralCode accepts.
        if (!refCode.matches("[A-Za-z0-9]{1,10}")) {
            if (customizeRefCodeListener != null) {
                customizeRefCodeListener.onCustomRefCodeSet(false, "Invalid Referral Code. Referral Code can contain characters from a-z, A-Z or 0-9 only.");
                customizeRefCodeListener = null;
            }
            return;
        }
        if (!isRequestQueued(CustomRefCodeRequest.class, CustomRefCodeRequest.class.getName().concat(refCode))) {
            enqueueRequest(new CustomRefCodeRequest(appContext, refCode));
            processRequestQueue();
        }
    }

    /**
     *  Get info about the user's rewards for referring users.
     */
    public void getUserRewards(Constants.GrowthHackType paramGrowthHack, String paramCampaignId, UserRewardsListener listener) {
        userRewardsListener = listener;
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("userkey", prefs.preferences.getString("user_key", null));
            // The enum itself is put here, whereas buildConversionPayload sends name().
            postObject.put("growthhack", paramGrowthHack);
            postObject.put("campaignid", paramCampaignId);
        } catch (Exception ignored) {}
        // The identifier appends the growth hack and the campaign id; a null value appears as
        // "null".
        if (!isRequestQueued(UserRewardsRequest.class, UserRewardsRequest.class.getName() + paramGrowthHack + paramCampaignId)) {
            enqueueRequest(new UserRewardsRequest(appContext, postObject));
            processRequestQueue();
        }
    }

    /**
     * Duplicates are checked on the id only, so a second call with the same id but another type is
     * skipped while the first is pending.
     */
    public void getAllUrlData(String id, int type, GetAllUrlListener listener) {
        getAllUrlListener = listener;
        if (!isRequestQueued(GetAllUrlRequest.class, GetAllUrlRequest.class.getName() + id)) {
            enqueueRequest(new GetAllUrlRequest(type, appContext, id));
            processRequestQueue();
        }
    }

    /**
     * Not checked against the queue, so each call queues a request; the campaign and app ids are
     * sent as numbers.
     */
    public void submitUrl(String emailId, String name, String phone, String url, int campaignId, int appId, SubmitUrlListener listener) {
        submitUrlListener = listener;
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("emailid", emailId);
            postObject.put("name", name);
            postObject.put("phone", phone);
            postObject.put("url", url);
            postObject.put("campaignid", campaignId);
            postObject.put("appid", appId);
        } catch (Exception ignored) {}
        enqueueRequest(new SubmitUrlRequest(appContext, postObject));
        processRequestQueue();
    }

    /**
     * Get the balance for the current user, from the saved response if it is less than 3 minutes old.
     */
    public void getUserRewardDetail(String campaignId, UserBalanceListener listener) {
        userBalanceListener = listener;
        JSONObject rewardDetailObject;
        String savedBalance = prefs.preferences.getString("user_balance_resp", null);
        // The saved balance counts as fresh for under 180000 ms. Example: saved 100000 ms ago
        // means it is answered locally; 200000 ms ago means it is fetched. With no date saved, the
        // default 0 always makes it stale.
        if (TextUtils.isEmpty(savedBalance) || System.currentTimeMillis() - prefs.preferences.getLong("user_balance_date", 0L) >= 180000L) { //network call
            if (!isRequestQueued(UserBalanceRequest.class, UserBalanceRequest.class.getName() + campaignId)) {
                enqueueRequest(new UserBalanceRequest(appContext, campaignId));
                processRequestQueue();
            }
        } else { //local call
            // An unreadable saved balance is delivered as null with no error.
            rewardDetailObject = null;
            try {
                rewardDetailObject = new JSONObject(savedBalance);
            } catch (Exception ignored) {}
            if (userBalanceListener != null) {
                userBalanceListener.onGetRewardDetails(rewardDetailObject, null);
                userBalanceListener = null;
            }
        }
    }

    /**
     * Get the coupons the user has earned.
     */
    public void getUserCoupons(UserCouponsListener listener) {
        userCouponsListener = listener;
        // Matched by class name alone, so only one coupons request is pending at a time.
        if (!isRequestQueued(UserCouponsRequest.class, UserCouponsRequest.class.getName())) {
            enqueueRequest(new UserCouponsRequest(appContext));
            processRequestQueue();
        }
    }

    /**
     * Get the coupon pools from which a user can redeem coupons earned as reward.
     */
    public void getCouponPools(String campaignId, CouponPoolsListener listener) {
        couponPoolsListener = listener;
        // The pending check uses the campaign id, so requests for different campaigns can be
        // queued together.
        if (!isRequestQueued(CouponPoolsRequest.class, CouponPoolsRequest.class.getName() + campaignId)) {
            enqueueRequest(new CouponPoolsRequest(appContext, campaignId));
            processRequestQueue();
        }
    }

    /**
     * Redeems a coupon from a pool.
     */
    public void redeemFromPool(String poolId, CouponRedeemListener listener) {
        couponRedeemListener = listener;
        // An empty pool id is reported as a failure at once.
        if (TextUtils.isEmpty(poolId)) {
            if (couponRedeemListener != null) {
                couponRedeemListener.onResponse(false, "Pool Id not given.");
                couponRedeemListener = null;
            }
            return;
        }
        // Redeem requests are not checked against the queue, so each call queues one.
        enqueueRequest(new CouponRedeemRequest(appContext, poolId));
        processRequestQueue();
    }

    /**
     * Get the list of the user's referrals
     */
    public void getFriends(int paramPageSize, int paramPageNo, GetFriendsListener listener) {
        getFriendsListener = listener;
        // The page size and the page number are appended straight after the class name in the
        // identifier.
        if (!isRequestQueued(GetFriendsRequest.class, GetFriendsRequest.class.getName() + paramPageSize + paramPageNo)) {
            enqueueRequest(new GetFriendsRequest(appContext, paramPageSize, paramPageNo));
            processRequestQueue();
        }
    }

    /**
     * Records product attribution for shared products
     *
     * @param clickId    The click id; if <code>null</code> and the referrer key is a product code, the saved referrer key is sent.
     */
    public void recordProductAttribution(String clickId, ProductAttributionListener listener) {
        // A null listener keeps the earlier one, so checkProductAttribution's listener survives
        // its inner call.
        if (listener != null)
            productAttributionListener = listener;
        // Without an x_version_key, InitRequest mode 3 is queued instead, and no attribution
        // request is sent in this call.
        if (TextUtils.isEmpty(prefs.preferences.getString("x_version_key", null))) {
            enqueueRequest(new InitRequest(3, appContext, null));
            processRequestQueue();
        } else {
            JSONObject postObject = new JSONObject();
            try {
                postObject.put("userkey", prefs.preferences.getString("user_key", null));
                // An explicit click id wins. With none, the saved referrer key is used if
                // setReferrerKey found a product code. Otherwise no clickid key is sent.
                if (clickId == null && productCodeSet)
                    postObject.put("clickid", prefs.preferences.getString("referrer_key", null));
                else if (clickId != null)
                    postObject.put("clickid", clickId);
                // The user agent is the http.agent system property.
                postObject.put("useragent", System.getProperties().getProperty("http.agent"));
            } catch (Exception ignored) {}
            enqueueRequest(new AttributionRequest(appContext, postObject));
            processRequestQueue();
        }
    }

    /**
     * Once prod_attr_check_done is saved as true, the listener gets the "Attribution done already"
     * error instead of a new request.
     */
    public void checkProductAttribution(ProductAttributionListener listener) {
        productAttributionListener = listener;
        if (!prefs.preferences.getBoolean("prod_attr_check_done", false))
            recordProductAttribution(null, listener);
        else
            deliverProductAttributionResult(null, "Attribution done already");
    }

    /**
     * Decrements the pending counter of every queued request.
     */
    public final void decrementRequestRetries() {
        // The queue size is read on each pass, so the loop follows the list as it is now.
        for (int i = 0; i < requestQueue.requests.size(); i++) {
            ApiRequest request;
            try {
                request = requestQueue.requests.get(i);
            } catch (IndexOutOfBoundsException e) {
                request = null;
            }
            // The counter goes down to 0 and stays there; a null or zero counter is left as it is.
            if (request.pendingId != null && request.pendingId > 0)
                request.pendingId--;
        }
    }

    /**
     * Builds the details about the referrer of the current user.
     */
    public final JSONObject buildReferrerDetails() {
        // Returns a snapshot built only from preferences; any exception gives null.
        try {
            JSONObject resultObject = new JSONObject();
            String refName = prefs.preferences.getString("referrer_name", null);
            resultObject.put("userKey", prefs.preferences.getString("user_key", null));
            // With no referrer name saved, the referral code stands in for it.
            resultObject.put("referrerName", refName != null ? refName : prefs.preferences.getString("referrer_ref_code", null));
            resultObject.put("referrerCode", prefs.preferences.getString("referrer_ref_code", null));
            resultObject.put("hasReferrer", prefs.preferences.getBoolean("is_referred_user", false));
            resultObject.put("isExistingUser", prefs.preferences.getBoolean("is_existing_user", false));
            resultObject.put("growthhack", prefs.preferences.getString("growth_hack_type", null));
            resultObject.put("friendReward", prefs.preferences.getString("friend_reward", null));
            resultObject.put("friendRewardUnit", prefs.preferences.getString("friend_reward_unit", null));
            resultObject.put("profileImage", prefs.preferences.getString("referrer_image_url", null));
            resultObject.put("rewardType", prefs.preferences.getString("reward_type", null));
            resultObject.put("userEmail", prefs.preferences.getString("user_email", null));
            resultObject.put("userMobileNo", prefs.preferences.getString("user_mobile_no", null));
            resultObject.put("offerTitleColor", prefs.preferences.getString("offer_title_color", null));
            resultObject.put("offerDescriptionColor", prefs.preferences.getString("offer_desc_color", null));
            resultObject.put("campaignBGColor", prefs.preferences.getString("campaign_bg_color", null));
            // The reward type is parsed as an int; a non-numeric saved value throws, and the whole
            // method returns null.
            int rewardType = !TextUtils.isEmpty(prefs.preferences.getString("reward_type", null)) ? Integer.parseInt(prefs.preferences.getString("reward_type", null)) : 0;
            String rewardName = prefs.preferences.getString("friend_reward_event", null);
            // isRewardExists is true only when the friend reward event is "Install" and the reward
            // type is 2 or 3. Example: type 1 with an Install event gives false.
            if (!TextUtils.isEmpty(rewardName) && rewardName.equalsIgnoreCase("Install") && (rewardType == 2 || rewardType == 3))
                resultObject.put("isRewardExists", true);
            else
                resultObject.put("isRewardExists", false);
            // "None" stands in when no reward event is saved.
            resultObject.put("friendRewardEvent",  rewardName != null ? rewardName : "None");
            resultObject.put("friendIncentiveDesc", prefs.preferences.getString("friend_incentive_desc", null));
            // The default text uses referrerName as stored above. Example: no name and code "AB12"
            // gives "Your friend AB12 has invited you to explore this app!".
            String message = prefs.preferences.getString("welcome_message", null);
            if (message != null)
                resultObject.put("welcomeMessage", message);
            else
                resultObject.put("welcomeMessage", "Your friend " + resultObject.optString("referrerName") + " has invited you to explore this app!");
            resultObject.put("attributionSetting", prefs.preferences.getString("attribution_setting", null));
            resultObject.put("isReferrerConfirmed", prefs.preferences.getBoolean("is_attribution_confirmed", false));
            return resultObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns info about the referrer. Delivered only if a user key exists or no session init is in progress.
     */
    public void getReferrerDetails(ReferrerDetailsReadyListener listener) {
        referrerDetailsListener = listener;
        // hasUserKey is recomputed on every call from the saved user key.
        hasUserKey = prefs.preferences.getString("user_key", null) != null;
        // While an init is in progress and no user key exists, the listener stays in its slot and
        // is not called here.
        if ((referrerDetailsListener != null) && (hasUserKey || !sessionInitInProgress)) {
            referrerDetailsListener.onReferrerDetailsReady(buildReferrerDetails());
            referrerDetailsListener = null;
        }
    }

    /**
     * Gets the saved attribution data of a shared product.
     */
    public void getProductAttributionData(String product, ProductAttributionDataListener listener) {
        // The product code is kept for deliverSharedProductData; if delivery is held back, both
        // the code and the listener wait for a later call.
        productCode = product;
        productAttributionDataListener = listener;
        deliverSharedProductData();
    }

    /**
     * Finds campaigns by growth hack type.
     *
     * @param type      The growth hack type of the campaign, or null for all campaigns.
     * @param listener  The callback listener.
     */
    public void getCampaigns(Constants.GrowthHackType type, CampaignDetailsListener listener) {
        // When data is on hand, the listener is answered at once and cleared, so a fetch started
        // below does not call it again.
        growthHackType = type;
        campaignDetailsListener = listener;
        // Campaigns in memory are used first, then the saved cache, which loadCampaignsFromCache
        // parses into the list.
        if (campaigns.size() > 0) {
            deliverCampaigns(null);
        } else if (prefs.preferences.getBoolean("is_campaign_ready", false)) {
            loadCampaignsFromCache();
            deliverCampaigns(null);
        }
        // Example: campaigns checked 20 minutes ago give 1200000 / 1800000 = 0, so no fetch; 40
        // minutes ago gives 1, so a fetch. Test mode or no saved check date always fetches.
        long lastChecked;
        //Campaigns checked less than 30 minutes ago are not fetched again
        if (prefs.preferences.getBoolean("is_campaign_ready", false) && !utils.isTestMode()
                && (lastChecked = prefs.preferences.getLong("last_campaign_checked_date", 0L)) != 0L
                && (DeviceUtils.getCurrentTime() - lastChecked) / 1800000L <= 0L) {
            // The listener has already been answered above, since this branch needs the cache, so
            // this call mostly releases waiting campaign callbacks.
            deliverCampaigns(null);
            return;
        }
        // Reached when there is no cache, in test mode, or when the last check is stale;
        // fetchCampaigns skips it if a fetch is already pending.
        fetchCampaigns();
    }

    /**
     * Saves remind later option.
     */
    public void saveRemindLater(CampaignDetail campaignDetail) {
        String currentTime, campaignString;
        try {
            // Campaigns without a remind-later setting are not recorded.
            if (campaignDetail.onRemindMeLater == null)
                return;
            campaignString = prefs.preferences.getString("remind_later_campaigns", null);
            if (campaignString != null) {
                // Entries have the form "campaignId&days&time" and are joined with ";", as
                // CampaignsRequest reads them (the time itself holds "-" and ":").
                String[] campaignList = campaignString.split(";");    //Parse campaign instances
                for (String campaign : campaignList) {
                    // The campaign id is the text before the first "&" of the entry.
                    String campaignId = campaign.split("&")[0]; //Parse campaign id
                    if (campaignId != null && campaignId.equals(campaignDetail.campaignId)) {
                        try {
                            currentTime = DeviceUtils.dateFormat.format(new Date());
                        } catch (Exception e) {
                            currentTime = null;
                        }
                        // The old entry is used as a regular expression and replaced with the new
                        // days and the current time. Example: "5&3&T1;7&2&T2" with campaign 7 and
                        // 4 days becomes "5&3&T1;7&4&Tnow".
                        campaignString = campaignString.replaceAll(campaign, campaignDetail.campaignId + "&" + campaignDetail.onRemindMeLater + "&" + currentTime);
                        prefs.saveString("remind_later_campaigns", campaignString);
                        return;
                    }
                }
                // A campaign missing from the saved list is added to its end below.
            }
            try {
                currentTime = DeviceUtils.dateFormat.format(new Date());
            } catch (Exception e) {
                currentTime = null;
            }
            // A new entry starts the list, or is appended after a ";".
            prefs.saveString("remind_later_campaigns", (campaignString != null ? campaignString + ";" : "") + campaignDetail.campaignId + "&" + campaignDetail.onRemindMeLater + "&" + currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the user targeting of a campaign allows it to be shown.
     */
    public boolean checkUserTargeting(CampaignDetail campaignObject, boolean isMiniPopUp) {
        // Each failed check returns false at once. A malformed value is caught by its own inner
        // catch and that check is skipped, so bad data never hides a campaign.
        try {
            long diff;

            //Popup enabled check
            if (!isMiniPopUp && !campaignObject.enablePopUp)
                return false;

            //Mini enabled check
            if (isMiniPopUp && !campaignObject.enableMini)
                return false;

            //Days after launch check
            if (campaignObject.daysAfterLaunch != null) {
                try {
                    String firstLaunchDate = prefs.preferences.getString("first_launch_date", null);
                    // Whole days since the first launch, cut off. Example: a first launch 2.5 days
                    // ago gives 2, so a setting of "3" hides the campaign.
                    int days = (int) ((DeviceUtils.getCurrentTime() - DeviceUtils.parseTimestamp(firstLaunchDate)) / DateUtils.DAY_IN_MILLIS);
                    // A setting of zero or less turns the check off, and so does a missing
                    // first-launch date.
                    if (firstLaunchDate != null && Integer.parseInt(campaignObject.daysAfterLaunch) > 0 && days < Integer.parseInt(campaignObject.daysAfterLaunch))
                        return false;
                } catch (Exception ignored) {}
            }

            //Number of launches check
            if (campaignObject.noOfLaunches != null) {
                try {
                    // Example: 4 launches and a setting of "5" hide the campaign.
                    if (prefs.preferences.getInt("launch_count", 0) < Integer.parseInt(campaignObject.noOfLaunches))
                        return false;
                } catch (Exception ignored) {}
            }

            //For every "N" Days check
            if (campaignObject.forEveryNDays != null) {
                try {
                    // Never shown before means this check passes.
                    String lastShown = prefs.preferences.getString("popup_last_shown_date_" + campaignObject.campaignId, null);
                    if (lastShown != null) {
                        diff = (DeviceUtils.getCurrentTime() - DeviceUtils.parseTimestamp(lastShown)) / DateUtils.DAY_IN_MILLIS;
                        if (diff < Integer.parseInt(campaignObject.forEveryNDays))
                            return false;
                    }
                } catch (Exception ignored) {}
            }

            //On "Remind me later"
            if (campaignObject.onRemindMeLater != null) {
                try {
                    // Uses the same last-shown date as the every-N-days check, so both count whole
                    // days from the last popUpShown.
                    String lastShown = prefs.preferences.getString("popup_last_shown_date_" + campaignObject.campaignId, null);
                    diff = (DeviceUtils.getCurrentTime() - DeviceUtils.parseTimestamp(lastShown)) / DateUtils.DAY_IN_MILLIS;
                    if (diff < Integer.parseInt(campaignObject.onRemindMeLater))
                        return false;
                } catch (Exception ignored) {}
            }

            //Show campaign for
            if (campaignObject.showCampaignFor != null) {
                try {
                    // A setting of 0 means no limit. Example: a setting of 3 and a popup already
                    // shown 3 times hide the campaign.
                    if (Integer.parseInt(campaignObject.showCampaignFor) != 0 && prefs.preferences.getInt("popup_shown_count_" + campaignObject.campaignId, 0) >= Integer.parseInt(campaignObject.showCampaignFor))
                        return false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // An exception outside the inner catches, such as a null campaign, counts as not
            // allowed.
            return false;
        }
        return true;
    }

    public String getUserKey() {
        return prefs.preferences.getString("user_key", null);
    }

    /**
     *  Returns <code>true</code> if a user key exists
     */
    public boolean isSessionInitialized() {
        // True only when a non-empty user key is saved, which happens after a successful init.
        return !TextUtils.isEmpty(prefs.preferences.getString("user_key", null));
    }

    /**
     * Returns <code>true</code> if the current user is a referred user
     */
    public boolean isReferredUser() {
        return prefs.preferences.getBoolean("is_referred_user", false);
    }

    /**
     * Returns <code>true</code> if the current user is an existing user
     */
    public synchronized boolean isExistingUser() {
        return prefs.preferences.getBoolean("is_existing_user", false);
    }

    /**
     * Indicates that the current user should be treated as an existing user
     */
    public void setExistingUser() {
        // saveBoolean takes the value first and the key second.
        prefs.saveBoolean(true, "is_existing_user");
    }

    /**
     * Returns the referrer's referral code
     */
    public String getReferrerRefCode() {
        return prefs.preferences.getString("referrer_ref_code", null);
    }

    /**
     * Returns the saved attribution setting
     */
    public String getAttributionSetting() {
        return prefs.preferences.getString("attribution_setting", null);
    }

    /**
     * Returns <code>true</code> if the attribution of the current user is confirmed
     */
    public boolean isAttributionConfirmed() {
        return prefs.preferences.getBoolean("is_attribution_confirmed", false);
    }

    /**
     * Returns clickId parsed from referrer key.
     *
     * @param referrerKey Referrer key to parse
     */
    public String getClickId(String referrerKey) {
        // true picks the click-id form, as setReferrerKey does for referrer_key.
        return DeviceUtils.parseReferrerKey(true, referrerKey);
    }

    /**
     * Returns product code parsed from referrer key.
     *
     * @param referrerKey Referrer key to parse
     */
    public String getProductCode(String referrerKey) {
        return DeviceUtils.getProductCode(referrerKey);
    }

    /**
     * Gets the campaign with the specified growth hack type.
     * @param type The growth hack type of campaign to fetch
     * @param campaigns The campaigns list to search
     * @return <code>CampaignDetail</code> object found
     */
    public CampaignDetail getCampaignDetail(Constants.GrowthHackType type, ArrayList<CampaignDetail> campaigns) {
        return DeviceUtils.findCampaignByGrowthHack(type, campaigns);
    }

    /**
     * Creates the QR code bitmap of the campaign, loading the campaigns first if needed.
     */
    public void getQRCodeBitmap(int resolution, QRCodeListener listener) {
        // Without a listener nothing happens, not even a load.
        if (listener == null) return;
        if (resolution <= 0) {
            listener.onQRCodeReady(null, "QR code size must be greater than zero.");
            return;
        }
        // Wrap the public listener in an internal callback
        CampaignsReadyCallback internalCallback =
                new QrCodeCallback(this, listener, resolution);

        // Campaign Data Available
        if (campaigns.size() > 0) {
            // With campaigns already loaded, the callback runs straight away on the caller's
            // thread.
            internalCallback.onCampaignsReady(null);
            return;
        }

        boolean shouldStartLoading = false;

        // The callback is registered and the loading role claimed under the lock. Only the caller
        // that flips campaignsLoading starts a load; the others just wait to be notified.
        synchronized (this.lock) {
            this.pendingCampaignCallbacks.add(internalCallback);

            if (!this.campaignsLoading) {
                this.campaignsLoading = true;
                shouldStartLoading = true;
            }
        }

        // LOAD CAMPAIGNS
        if (shouldStartLoading) {
            // From the cache, loading and notifying happen at once. Otherwise fetchCampaigns runs,
            // and the waiters are released when deliverCampaigns calls notifyCampaignsReady.
            if (this.prefs.preferences.getBoolean("is_campaign_ready", false)) {
                loadCampaignsFromCache();
                // Notifies with a null error even if loading the cache failed and campaigns is
                // still empty.
                notifyCampaignsReady(null);
            } else {
                fetchCampaigns();
            }
        }
    }

    /**
     * Shows QR code popup
     *
     * @param activity The activity where it should be shown from
     */
    public void showQRCode(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            new QrCodeDialog(activity, this).show();
        }
    }

    /**
     * Save QR CODE
     *
     * @param activity Current Activity Context
     * @param bitmap   QR code Generated
     */
    public void saveQRCode(Activity activity, Bitmap bitmap) {
        QrImageSharer.saveQrImage(activity, bitmap);
    }

    /**
     * Share QR CODE to other apps
     *
     * @param activity Current Activity Context
     * @param bitmap   QR code Generated
     */
    public void shareQRCode(Activity activity, Bitmap bitmap) {
        QrImageSharer.shareQrImage(activity, bitmap);
    }

    /**
     * Records that the popup of the specified campaign was shown.
     *
     * @param campaignId Unique ID of the campaign
     */
    public void popUpShown(String campaignId) {
        // An empty campaign id records nothing.
        if (TextUtils.isEmpty(campaignId)) return;
        String currentTime;
        try {
            currentTime = DeviceUtils.dateFormat.format(new Date());
        } catch (Exception e) {
            currentTime = null;
        }
        // The last-shown date and shown count for each campaign are what checkUserTargeting's
        // frequency checks read.
        prefs.saveString("popup_last_shown_date_" + campaignId, currentTime);
        prefs.saveInt(prefs.preferences.getInt("popup_shown_count_" + campaignId, 0) + 1, "popup_shown_count_" + campaignId);
    }

    /**
     * Loads the saved campaigns into the campaigns list
     */
    public final void loadCampaignsFromCache() {
        // The cache has two levels: campaigns_list holds each campaign's id and growth hack, and
        // each campaign's details sit under "app_campaign_" plus its id.
        JSONArray response;
        try {
            String campaignsResponse = prefs.preferences.getString("campaigns_list", null);
            response = new JSONArray(campaignsResponse);
            // The list is cleared only after the saved list has parsed, so a missing or bad list
            // leaves the current campaigns in place.
            campaigns.clear();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A failure in any campaign stops the loop; campaigns added before it stay in the list.
        try {
            JSONObject jsonObject;
            String customUrlDomain;
            JSONArray tempActionArray;
            JSONArray tempTargettingArray;
            CampaignDetail tempCampaignObject;
            ArrayList<SocialAction> campaignSocialActions;
            String campaignBaseUrl;

            for (int i = 0; i < response.length(); i++) {
                jsonObject = response.getJSONObject(i);
                tempCampaignObject = new CampaignDetail();
                String appCampaign = prefs.preferences.getString("app_campaign_" + jsonObject.getString("campaignId"), null);
                JSONObject campaignJSONObj = new JSONObject(appCampaign);
                tempCampaignObject.campaignId = campaignJSONObj.getString("campaignId");
                tempCampaignObject.campaignName = DeviceUtils.urlDecode(campaignJSONObj.getString("campaignName"));

                String growthHackName = jsonObject.getString("growthHackType");
                Constants.GrowthHackType socialHackType = null;
                try {
                    // An unknown growth hack name leaves the type null rather than stopping the
                    // load.
                    socialHackType = Constants.GrowthHackType.valueOf(growthHackName);
                } catch (Exception ignored) {}
                tempCampaignObject.growthHackType = socialHackType;

                String campaignImage = campaignJSONObj.getString("campaignImage");
                // The image url is the resource path, then "/campaignimages/", then the file name;
                // it is empty when there is no image.
                tempCampaignObject.campaignImgUrl = !TextUtils.isEmpty(campaignImage) && !campaignImage.equalsIgnoreCase("No-Image.png") ? (campaignJSONObj.getString("resourcepath") + "/campaignimages/" + campaignImage) : "";
                tempCampaignObject.campaignTitle = DeviceUtils.urlDecode(campaignJSONObj.getString("offerTitle"));
                tempCampaignObject.campaignDescription = DeviceUtils.urlDecode(campaignJSONObj.getString("offerDescription"));
                tempCampaignObject.campaignTitleColor = campaignJSONObj.getString("offerTitleColor");
                tempCampaignObject.campaignDescriptionColor = campaignJSONObj.getString("offerDescriptionColor");
                tempCampaignObject.launchMessage = DeviceUtils.urlDecode(campaignJSONObj.getString("launchMessage"));
                tempCampaignObject.launchIconId = Integer.parseInt(campaignJSONObj.getString("launchIconId"));
                tempCampaignObject.launchBgColor = campaignJSONObj.getString("launchBGColor");
                tempCampaignObject.launchMsgColor = campaignJSONObj.getString("launchMsgColor");
                tempCampaignObject.launchBtnBgColor = campaignJSONObj.getString("launchButtonBGColor");
                tempCampaignObject.launchBtnTxt = DeviceUtils.urlDecode(campaignJSONObj.getString("launchButtonText"));
                tempCampaignObject.launchBtnTxtColor = campaignJSONObj.getString("launchButtonTextColor");
                // True only when the value parses as "true", ignoring case; an empty value gives
                // false.
                tempCampaignObject.userWillChoose = !TextUtils.isEmpty(campaignJSONObj.getString("userWillChoose")) && Boolean.parseBoolean(campaignJSONObj.getString("userWillChoose"));
                tempCampaignObject.campaignBgColor = campaignJSONObj.getString("campaignBGColor");
                tempCampaignObject.customDomain = campaignJSONObj.getString("customDomain");
                tempCampaignObject.remindBtnTxt = DeviceUtils.urlDecode(campaignJSONObj.getString("remindButtonText"));
                // Both switches are on only for "True", ignoring case.
                tempCampaignObject.enableMini = campaignJSONObj.getString("enableMini").equalsIgnoreCase("True");
                tempCampaignObject.enablePopUp = campaignJSONObj.getString("enablePopup").equalsIgnoreCase("True");
                tempCampaignObject.lastModifiedDate = campaignJSONObj.getString("lastModifiedDate");
                tempCampaignObject.shortCode = campaignJSONObj.getString("shortCode");
                tempCampaignObject.referralCode = campaignJSONObj.getString("referralCode");
                String rewardType = campaignJSONObj.getString("rewardType");
                // Any reward type other than empty or "0" counts as a reward.
                tempCampaignObject.isRewardExists = !TextUtils.isEmpty(rewardType) && !rewardType.equals("0");
                // Without a custom domain, a fixed default base url is used.
                if (TextUtils.isEmpty(tempCampaignObject.customDomain))
                    campaignBaseUrl = "https://r.sharelink.example/";
                else {
                    customUrlDomain = tempCampaignObject.customDomain.trim();
                    if (!customUrlDomain.contains("://"))
                        customUrlDomain = "https://" + customUrlDomain;
                    // The search starts after "://", so the scheme's own slashes are skipped.
                    int slash = customUrlDomain.indexOf("/", customUrlDomain.indexOf("://") + 3); //parse after protocol
                    if (slash != -1)
                        customUrlDomain = customUrlDomain.substring(0, slash) + "/";
                    else if (!customUrlDomain.endsWith("/"))
                        customUrlDomain += "/";

                    campaignBaseUrl = customUrlDomain;
                }
                tempCampaignObject.shareUrl = campaignBaseUrl + tempCampaignObject.shortCode;
                // The QR url is the share url plus "/1040", or null when there is no short code.
                tempCampaignObject.qrShareUrl = TextUtils.isEmpty(tempCampaignObject.shortCode) ? null : campaignBaseUrl + tempCampaignObject.shortCode + "/" + "1040";

                // Parse Social Actions
                tempActionArray = new JSONArray();
                // A campaign without socialActions gets an empty array, so the parse below gives
                // an empty list.
                try {
                    tempActionArray = campaignJSONObj.getJSONArray("socialActions");
                } catch (Exception ignored) {}
                tempCampaignObject = parseSocialActions(tempCampaignObject, tempActionArray, tempCampaignObject.shortCode, campaignBaseUrl);

                // Parse user targeting
                if (campaignJSONObj.get("campaignUserTargettingDetails") != null) {
                    tempTargettingArray = new JSONArray();
                    try {
                        tempTargettingArray = campaignJSONObj.getJSONArray("campaignUserTargettingDetails");
                    } catch (Exception ignored) {}
                    // The targeting values land on the same object and are read later by
                    // checkUserTargeting.
                    tempCampaignObject = applyCampaignTargeting(tempTargettingArray, tempCampaignObject);
                }

                campaignSocialActions = tempCampaignObject.campaignSocialActions;

                // Two lists are built: allSocialItems follows showCustomLink, while
                // campaignSocialItems lists only the campaign's platforms. The text colour comes
                // from the description colour, or white when it is empty or the string "null"; a
                // malformed colour throws and stops the loop.
                tempCampaignObject.allSocialItems = buildSocialItems(campaignSocialActions, !TextUtils.isEmpty(tempCampaignObject.campaignDescriptionColor) && !tempCampaignObject.campaignDescriptionColor.equals("null") ? Color.parseColor(tempCampaignObject.campaignDescriptionColor) : Color.WHITE, tempCampaignObject.showCustomLink);
                tempCampaignObject.campaignSocialItems = buildSocialItems(tempCampaignObject.campaignSocialActions, !TextUtils.isEmpty(tempCampaignObject.campaignDescriptionColor) && !tempCampaignObject.campaignDescriptionColor.equals("null") ? Color.parseColor(tempCampaignObject.campaignDescriptionColor) : Color.WHITE, false);

                // An empty allSocialItems list marks the campaign so the fixed copy-and-share
                // message can be shown instead.
                if (tempCampaignObject.allSocialItems.size() == 0) {
                    tempCampaignObject.noSocialActionsFound = true;
                    tempCampaignObject.noSocialActionsMessage = "You don't have any apps to share this message. \nPlease copy this message and share in any social medias.";
                }
                campaigns.add(tempCampaignObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records that the share message was copied
     */
    public void copiedToClipboard() {
        // A placeholder "copyclicked" item makes shareWithApp start no intent but still record the
        // share.
        invokeInvite(new SocialItem(0, "Copy", "copyclicked", null, null, 0, 0, false), null, null);
    }

    /**
     * Shares the Word_of_Mouth campaign with the selected app
     *
     * @param socialItem The social item selected by user
     */
    public void invokeInvite(SocialItem socialItem) {
        CampaignDetail wom_campaign = getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, campaigns);
        if (wom_campaign != null) {
            // The campaign's reward flag decides which message type a custom action must have.
            shareWithApp(wom_campaign, socialItem, wom_campaign.isRewardExists, null, null, null, null);
        }
    }

    /**
     * Shares the Word_of_Mouth campaign, to the given contacts if no social item is selected
     *
     * @param phonenumbers Phone numbers to send the invite to by sms
     * @param emails E-mail addresses to send the invite to
     */
    public void invokeInvite(SocialItem socialItem, ArrayList<String> phonenumbers, ArrayList<String> emails) {
        // With no item but contacts given, a contacts item is made. With neither, the null item
        // throws inside shareWithApp and is swallowed there.
        CampaignDetail wom_campaign = getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, campaigns);
        if (socialItem == null && (phonenumbers != null && phonenumbers.size() > 0 || emails != null && emails.size() > 0))
            socialItem = new SocialItem(0, "InviteContacts", "com.android.contacts", null, null, 0, 0, false);
        if (wom_campaign != null) {
            shareWithApp(wom_campaign, socialItem, wom_campaign.isRewardExists, null, null, phonenumbers, emails);
        }
    }

    /**
     * Shares the Product_Sharing campaign
     *
     * @param socialItem The social item selected by user
     * @param isRewardExists Selects the share message type of custom social actions
     * @param productDetail The product details to be shared
     */
    public void invokeProductShare(SocialItem socialItem, boolean isRewardExists, ProductDetails productDetail, JSONObject userDetailsJson) {
        // The user details JSON serves as the template data for the share message.
        CampaignDetail product_campaign = getCampaignDetail(Constants.GrowthHackType.Product_Sharing, campaigns);
        if (product_campaign != null) {
            shareWithApp(product_campaign, socialItem, isRewardExists, productDetail, userDetailsJson, null, null);
        }
    }

    /**
     * Reset user related data on this device.
     */
    public void logout() {
        // Raising loggingOut stops processRequestQueue from dispatching during the reset.
        loggingOut = true;
        try {
            requestQueue.requests.clear();
        } catch (UnsupportedOperationException ignored) {}
        userDetails = null;
        productCodeSet = false;
        sessionInitRequested = false;
        sessionInitInProgress = false;
        hasUserKey = false;
        // With currentRequest cleared, the queue can dispatch again once logging out ends.
        currentRequest = null;
        campaignStatsId = null;
        growthHackType = null;
        productCode = null;
        lastTimestamp = 0L;
        campaigns.clear();
        // Every preference is cleared, including the user key, the API key and the cached
        // campaigns. commit writes the change at once, and loggingOut is lowered while still
        // holding the editor lock.
        synchronized (prefs.editor) {
            prefs.editor.clear();
            prefs.editor.commit();
            loggingOut = false;
        }
    }

    /**
     * Fails all queued requests with the given error and clears the queue.
     */
    public final void failPendingRequests(int errorCode, String error) {
        // dispatching stays raised while queued requests are being failed.
        dispatching = true;
        CyveRia current = instance;
        for (int i = 0; i < requestQueue.requests.size(); i++) {
            // Each queued request gets the same code and message through its own failure handler;
            // the request in flight is not touched.
            requestQueue.requests.get(i).handleFailure(errorCode, error, current);
        }
        try {
            requestQueue.requests.clear();
        } catch (UnsupportedOperationException ignored) {}
        dispatching = false;
    }

    /**
     * Each image path is stored under "image_path_" plus a lowercased platform name and read back
     * by getImagePath through a numbered slot. Each getter and setter pair here uses one such slot
     * and name.
     */
    public String getCampaignImagePath() {
        return prefs.getImagePath(1);
    }

    public void setCampaignImagePath(String path) {
        prefs.saveString("image_path_" + "CustomLink".toLowerCase(), path);
    }

    public String getInstagramImagePath() {
        return prefs.getImagePath(8);
    }

    public void setInstagramImagePath(String path) {
        prefs.saveString("image_path_" + "Instagram".toLowerCase(), path);
    }

    public String getPinterestImagePath() {
        return prefs.getImagePath(12);
    }

    public void setPinterestImagePath(String path) {
        prefs.saveString("image_path_" + "Pinterest".toLowerCase(), path);
    }

    public String getTwitterImagePath() {
        return prefs.getImagePath(3);
    }

    public void setTwitterImagePath(String path) {
        prefs.saveString("image_path_" + "Twitter".toLowerCase(), path);
    }

    /**
     * Works out the product sharing rewards of the referrer and the friend and the messages to show.
     *
     * @param checkValue The value matched against the inclusion and exclusion rules
     * @param category The category of the shared product
     * @param transactionAmount The transaction amount
     * @param rewardData The matched reward rules and messages, or <code>null</code> to use the saved Product_Sharing campaign
     * @param templateData The values to fill into the message templates
     * @return The JSONObject containing all required details, or <code>null</code> on error
     */
    public JSONObject getProductSharingReward(String checkValue, String category, int transactionAmount, JSONObject rewardData, JSONObject templateData) {
        // Any exception, such as missing saved data or a null checkValue, returns null.
        try {
            JSONObject resp = new JSONObject();
            JSONObject campaignJsonObj = null;
            JSONArray rewardRulesjArray;

            // Given reward data supplies its own rules and messages; otherwise both come from the
            // saved Product_Sharing campaign.
            if (rewardData != null) {
                rewardRulesjArray = rewardData.getJSONArray("matchedRewardRules");
            } else {
                JSONArray tempCampaignArray = new JSONArray(prefs.preferences.getString("campaigns_list", null));
                String productSharingCampaignId = null;
                try {
                    for (int j = 0; j < tempCampaignArray.length(); j++) {
                        if (tempCampaignArray.getJSONObject(j).getString("growthHackType").equals(Constants.GrowthHackType.Product_Sharing.name())) {
                            productSharingCampaignId = tempCampaignArray.getJSONObject(j).getString("campaignId");
                            break;
                        }
                    }
                } catch (Exception e) {
                    productSharingCampaignId = null;
                }
                // With no Product_Sharing campaign the key ends in "null". Nothing is saved under
                // it, so parsing throws and the method returns null.
                campaignJsonObj = new JSONObject(prefs.preferences.getString("app_campaign_" + productSharingCampaignId, null));
                rewardRulesjArray = campaignJsonObj.getJSONArray("rewardRules");
            }

            JSONObject rewardRule;
            JSONObject condition;
            String rewardUnit = "";
            boolean has_referrer_reward = false, has_friend_reward = false;
            JSONObject referralRewardObj = new JSONObject();
            JSONObject referredRewardObj = new JSONObject();

            for (int i = 0; i < rewardRulesjArray.length(); i++) {
                rewardRule = rewardRulesjArray.getJSONObject(i);
                // Rules whose minimum is above the amount are skipped. Example: amount 400 and
                // minTranValue 500 skip the rule.
                if (transactionAmount < rewardRule.getInt("minTranValue"))
                    continue;
                String categories = rewardRule.getString("categories");
                //A rule without categories applies to every category
                boolean categoryMatched = false;
                try {
                    // A rule with no categories applies to every category.
                    if (categories.equals(""))
                        categoryMatched = true;
                    else {
                        // Categories are split on "," and compared as written, ignoring case, so
                        // spaces around a comma become part of the name.
                        for (String ruleCategory : Arrays.asList(categories.split(","))) {
                            if (ruleCategory.equalsIgnoreCase(category)) {
                                categoryMatched = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {}
                if (!categoryMatched)
                    continue;

                // Each rule that matches overwrites rewardUnit, so the last matching rule sets it.
                rewardUnit = rewardRule.optString("rewardUnit");
                JSONArray conditions = rewardRule.getJSONArray("inclusionsAndExclusions");
                // A rule with no conditions always applies. Any user type other than Referrer
                // counts as a friend reward, and the reward is stored as a number; a later rule
                // with the same event name overwrites it.
                if (conditions.length() == 0) {
                    if (rewardRule.optString("rewardUserType").equalsIgnoreCase("Referrer")) {
                        has_referrer_reward = true;
                        referralRewardObj.put(rewardRule.optString("eventName"), rewardRule.optInt("reward"));
                    } else {
                        has_friend_reward = true;
                        referredRewardObj.put(rewardRule.optString("eventName"), rewardRule.optInt("reward"));
                    }
                }
                // Every condition must hold. The first failing one breaks the loop, and a reward
                // is added only after the last condition passes, stored as a string and only for
                // Referrer or Friend.
                for (int incloop = 0; incloop < conditions.length(); incloop++) {
                    condition = conditions.getJSONObject(incloop);
                    // excOrInc 1 marks an inclusion; any other value marks an exclusion.
                    boolean isInclude = condition.getInt("excOrInc") == 1;
                    String ruleValue = condition.getString("excOrIncValue");
                    boolean isValid = false;
                    int[] inclusionlist;
                    switch (condition.getInt("excOrIncType")) {
                        case 1: {    //Contains
                            // The contains, starts-with and ends-with checks are case-sensitive.
                            isValid = checkValue.contains(ruleValue);
                            break;
                        }
                        case 2: {  //Starts with
                            isValid = checkValue.startsWith(ruleValue);
                            break;
                        }
                        case 3: {    //Ends with
                            isValid = checkValue.endsWith(ruleValue);
                            break;
                        }
                        // Range "low-high": example "100-200" with checkValue "150" is valid. A
                        // non-numeric checkValue sets isValid to isInclude, so the condition
                        // passes for both inclusion and exclusion.
                        case 4: { //Value range
                            String[] ruleValueArray = ruleValue.split("-");
                            inclusionlist = new int[2];
                            for (int t = 0; t < ruleValueArray.length; t++) {
                                inclusionlist[t] = Integer.parseInt(ruleValueArray[t]);
                            }
                            try {
                                isValid = Integer.parseInt(checkValue) >= inclusionlist[0] && Integer.parseInt(checkValue) <= inclusionlist[1];
                            } catch (NumberFormatException e) {
                                isValid = isInclude;
                            }
                            break;
                        }
                        // Checks the amount instead of checkValue. Example: 750 with "500-1000" is
                        // valid.
                        case 5: {  //Order value range
                            String[] ruleValueArray = ruleValue.split("-");
                            inclusionlist = new int[2];
                            for (int t = 0; t < ruleValueArray.length; t++) {
                                inclusionlist[t] = Integer.parseInt(ruleValueArray[t]);
                            }
                            isValid = transactionAmount >= inclusionlist[0] && transactionAmount <= inclusionlist[1];
                            break;
                        }
                    }
                    // An inclusion needs a match and an exclusion needs no match. Example:
                    // excluding values that start with "TEST" and a checkValue of "TEST1" breaks
                    // the loop, so no reward.
                    if (isInclude && !isValid || !isInclude && isValid)
                        break;
                    //All rules passed
                    if (incloop == conditions.length() - 1) {
                        if (rewardRule.optString("rewardUserType").equalsIgnoreCase("Referrer")) {
                            has_referrer_reward = true;
                            referralRewardObj.put(rewardRule.optString("eventName"), rewardRule.optString("reward"));
                        } else if (rewardRule.optString("rewardUserType").equalsIgnoreCase("Friend")) {
                            has_friend_reward = true;
                            referredRewardObj.put(rewardRule.optString("eventName"), rewardRule.optString("reward"));
                        }
                    }
                }
            }
            resp.put("has_referrer_reward", has_referrer_reward);
            resp.put("has_friend_reward", has_friend_reward);
            // Each message is picked by whether its side earned a reward, then filled from the
            // template data.
            if (rewardData != null) {
                resp.put("invite_msg", buildMessageFromTemplate(templateData, has_referrer_reward ?
                    rewardData.optString("inviteMessageWithReward") : rewardData.optString("inviteMessageWithoutReward")));
                resp.put("welcome_msg", buildMessageFromTemplate(templateData, has_friend_reward ?
                    rewardData.optString("welcomeMessageWithReward") : rewardData.optString("welcomeMessageWithoutReward")));
            } else {
                resp.put("invite_msg", buildMessageFromTemplate(templateData, has_referrer_reward ?
                    campaignJsonObj.optString("inviteMessageWithReward") : campaignJsonObj.optString("inviteMessageWithoutReward")));
                resp.put("welcome_msg", buildMessageFromTemplate(templateData, has_friend_reward ?
                    campaignJsonObj.optString("welcomeMessageWithReward") : campaignJsonObj.optString("welcomeMessageWithoutReward")));
            }
            resp.put("referrer_reward", referralRewardObj);
            resp.put("friend_reward", referredRewardObj);
            // The unit of the last rule that passed the amount and category checks, or "" if none
            // did.
            resp.put("reward_unit", rewardUnit);
            return resp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delivers the check attribution callback.
     *
     * @param response An object containing details about the user who referred the app.
     * @param error    An error message describing the problem
     */
    public final void deliverCheckAttributionResult(JSONObject response, String error) {
        // Called once per listener; the slot is then cleared so a later result cannot reach it
        // again.
        if (checkAttributionListener != null) {
            checkAttributionListener.onResponse(response, error);
            checkAttributionListener = null;
        }
    }

    /**
     * Delivers the session init callback.
     */
    public final void deliverSessionInitResult(boolean success, JSONObject details, String error) {
        // The in-progress flag is cleared even without a listener, so initSession can run again.
        sessionInitInProgress = false;
        if (sessionInitListener != null) {
            sessionInitListener.onInitFinished(success, details, error);
            sessionInitListener = null;
        }
    }

    /**
     * Delivers the saved shared product data to the callback, unless request 23 is being processed.
     */
    public final void deliverSharedProductData() {
        int requestCode;
        // A request code of 0 always delivers. While the executor's request code matches 23,
        // delivery waits and the listener stays set.
        if (productAttributionDataListener != null && ((requestCode = requestExecutor.requestCode) == 0 || !RequestIds.matches(requestCode, 23))) {
            // Delivery goes ahead when the executor's code is 0 or does not match 23; otherwise
            // the listener and product code stay set for a later call.
            ProductAttributionDataListener listener = productAttributionDataListener;
            JSONObject result = null;
            try {
                JSONArray attributionList = new JSONArray(prefs.preferences.getString("ps_attribution_list", null));
                // With no product code, the first saved entry is returned; an empty or missing
                // list throws and leaves the result null.
                if (TextUtils.isEmpty(productCode))
                    result = attributionList.getJSONObject(0);
                else {
                    for (int i = 0; i < attributionList.length(); i++) {
                        // Codes are compared ignoring case, and the first match wins; with no
                        // match the result stays null.
                        if (attributionList.getJSONObject(i).getString("productCode").equalsIgnoreCase(productCode)) {
                            result = attributionList.getJSONObject(i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {e.printStackTrace();}

            // The listener is called even with a null result, and then both the slot and the
            // product code are cleared.
            listener.onGetSharedProductData(result);
            productAttributionDataListener = null;
            productCode = null;
        }
    }

    /**
     *  Delivers the campaigns filtered by the requested growth hack type.
     */
    public final void deliverCampaigns(String error) {
        if (campaignDetailsListener != null) {
            ArrayList<CampaignDetail> results = new ArrayList<>();
            // With no type requested, the live campaigns list itself is passed, not a copy, so a
            // later load changes what the caller holds.
            if (growthHackType == null)
                results = campaigns;
            else {
                // A requested type with no campaign gives an empty list.
                CampaignDetail requestedCampaign = getCampaignDetail(growthHackType, campaigns);
                if (requestedCampaign != null)
                    results.add(requestedCampaign);
            }

            //Refresh images
            CampaignDetail campaignDetail = getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, results);
            boolean shouldRefreshImages = false;
            if (campaignDetail != null) {
                // The refresh flag is read and then cleared, so it is reported as true only once.
                shouldRefreshImages = prefs.preferences.getBoolean("should_refresh_images_" + campaignDetail.campaignId, false);
                prefs.clearShouldRefreshImages(campaignDetail.campaignId);
            }
            campaignDetailsListener.onGetCampaignDetails(results, shouldRefreshImages, error);
            campaignDetailsListener = null;
            // The requested type is reset so the next getCampaigns call starts fresh.
            growthHackType = null;
        }
        // Waiting campaign callbacks are released on every call, even when there is no listener.
        notifyCampaignsReady(error);
    }

    /**
     *  Delivers the submit referral code callback.
     *
     * @param success Whether referral code submission is successful.
     * @param error Error description if success is <code>false</code>.
     */
    public final void deliverSubmitReferralResult(boolean success, String error) {
        if (submitReferralCodeListener != null) {
            // The referrer details are rebuilt from preferences at delivery time.
            submitReferralCodeListener.onResponse(success, buildReferrerDetails(), error);
            submitReferralCodeListener = null;
        }
    }

    /**
     * Delivers the product attribution callback.
     */
    public final void deliverProductAttributionResult(JSONObject response, String error) {
        if (productAttributionListener != null) {
            productAttributionListener.onResponse(response, error);
            productAttributionListener = null;
        }
    }

    /**
     * Builds a list of {@link SocialItem}s with the apps to present as share options.
     *
     * @param socialActions The list of social actions of the campaign
     * @param textColor The text colour of each share option
     * @param showCustomLink If <code>true</code>, all apps except the known platforms not in the campaign are listed; otherwise only the campaign's platforms
     * @return The newly created list of social items
     */
    public final ArrayList<SocialItem> buildSocialItems(ArrayList<SocialAction> socialActions, int textColor, boolean showCustomLink) {
        ArrayList<SocialItem> result = new ArrayList<SocialItem>();
        try {
            PackageManager packageManager = appContext.getPackageManager();
            Intent packageIntent = new Intent(Intent.ACTION_SEND);
            packageIntent.setType("text/plain");
            // Apps that can receive a plain text send are the candidates for share options.
            List<ResolveInfo> sendableApps = packageManager.queryIntentActivities(packageIntent, 0);
            String FACEBOOK_PACKAGE = "com.facebook.katana";
            // Gathers the packages of the platforms the campaign uses.
            ArrayList<String> usedPackages = new ArrayList<String>();

            // Custom social actions and the packages of the campaign's platforms
            try {
                for (int i = 0; i < socialActions.size(); i++) {
                    SocialAction action = socialActions.get(i);
                    // A custom action that config marks as having its own implementation becomes
                    // an item without a package. Other custom actions add nothing here and may be
                    // matched to an app by package further down.
                    if (action.isCustom) {
                        for (Map.Entry<String, JSONObject> customAction : config.customSocialActions.entrySet()) {
                            JSONObject option = customAction.getValue();
                            if (customAction.getKey().equalsIgnoreCase(action.socialActionName) && option.optBoolean("is_custom_impl")) {
                                result.add(new SocialItem(option.optInt("icon_id"), action.socialActionName, null, null, action.socialActionId, action.displayOrder, textColor, true));
                                break;
                            }
                        }
                        continue;
                    }
                    int platform = 0;
                    // Each id from RequestIds.copyIds(17) is tried as a platform; a name that
                    // matches none leaves platform 0, whose package is still added.
                    for (int id : RequestIds.copyIds(17)) {
                        if (action.socialActionName.equalsIgnoreCase(SharePlatform.getDisplayName(id))) {
                            platform = id;
                            break;
                        }
                    }
                    usedPackages.add(SharePlatform.getPackageName(platform));
                    // A "Messaging" action also adds the alternative messaging package if it is
                    // installed; getApplicationInfo throws when it is not, and that package is
                    // skipped.
                    if (!action.socialActionName.equals("Messaging"))
                        continue;
                    try {
                        packageManager.getApplicationInfo("com.google.android.apps.messaging", 0);
                    } catch (Exception ignored) {
                        continue;
                    }
                    usedPackages.add("com.google.android.apps.messaging");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Packages of the known platforms not in the campaign
            ArrayList<String> uninstalledSocialApps = new ArrayList<String>();
            // This list holds the packages of known platforms that are not in the campaign,
            // whether or not they are installed.
            for (int id : RequestIds.copyIds(17)) {
                if (!usedPackages.contains(SharePlatform.getPackageName(id)))
                    uninstalledSocialApps.add(SharePlatform.getPackageName(id));
            }

            for (ResolveInfo sAppInfo : sendableApps) {
                ActivityInfo info = sAppInfo.activityInfo;
                String packageName = info.packageName, className = info.name;
                CharSequence appName = sAppInfo.loadLabel(packageManager);
                int iconId = sAppInfo.getIconResource();

                // Custom social actions shared through their own package
                if (!usedPackages.contains(packageName)) {
                    // A custom action with its own package is offered only when the campaign has
                    // it, the package and optional class match this activity, and the package is
                    // not a known platform outside the campaign.
                    boolean customAdded = false;
                    for (Map.Entry<String, JSONObject> customAction : config.customSocialActions.entrySet()) {
                        JSONObject customJson = customAction.getValue();
                        if (customJson.optString("pkg_name").equals("") || customJson.optBoolean("is_custom_impl"))
                            continue;
                        String customPackageName = customJson.optString("pkg_name"),
                                cls_name = customJson.optString("cls_name"),
                                customActionName = customAction.getKey();
                        boolean inCampaign = false;
                        try {
                            for (SocialAction action : socialActions) {
                                if (action.socialActionName.equalsIgnoreCase(customActionName)) {
                                    inCampaign = true;
                                    break;
                                }
                            }
                        } catch (Exception ignored) {}
                        if (!inCampaign)
                            continue;
                        if (!customPackageName.equals(packageName))
                            continue;
                        if (!cls_name.equals("") && !cls_name.equalsIgnoreCase(className))
                            continue;
                        if (uninstalledSocialApps.contains(packageName))
                            continue;
                        String appNameStr = appName.toString(), socialActionId = null;
                        try {
                            for (int k = 0; k < socialActions.size(); k++) {
                                SocialAction l_action = socialActions.get(k);
                                if (customActionName != null && (l_action.isCustom && l_action.socialActionName.equalsIgnoreCase(customActionName))) {
                                    socialActionId = l_action.socialActionId;
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                            socialActionId = null;
                        }
                        // The order is looked up with a null package, which always gives 1000 from
                        // getSocialActionOrder.
                        result.add(new SocialItem(iconId, appNameStr, packageName, className, socialActionId, getSocialActionOrder(socialActions, null), textColor, true));
                        customAdded = true;
                        // At most one custom item is added per activity found.
                        break;
                    }
                    if (customAdded)
                        continue;
                }

                String currentActionDisplayName = null;
                try {
                    String platformName = SharePlatform.getDisplayName(SharePlatform.fromName(packageName));
                    for (SocialAction action : socialActions) {
                        if (action.socialActionName.equalsIgnoreCase(platformName)) {
                            currentActionDisplayName = action.displayName;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    currentActionDisplayName = null;
                }
                // With showCustomLink, every app except known platforms outside the campaign
                // passes; without it, only the campaign's platforms pass.
                if (showCustomLink ? !uninstalledSocialApps.contains(packageName) : usedPackages.contains(packageName)) {
                    // When the campaign gives a display name for the platform, only the activity
                    // whose label equals it is kept, which chooses among several share targets of
                    // one app.
                    if (currentActionDisplayName == null || currentActionDisplayName.equalsIgnoreCase(appName.toString())) {
                        result.add(new SocialItem(iconId, appName.toString(), packageName, className, null, usedPackages.contains(packageName) ? getSocialActionOrder(socialActions, packageName) : 1000, textColor, false));
                    }
                }

                //Add Facebook app invites
                if (!packageName.equals(FACEBOOK_PACKAGE) || !usedPackages.contains("com.facebook.invite"))
                    continue;
                boolean canShow;
                try {
                    // The invite option is checked by reflection; if the class is missing, the
                    // exception skips the option.
                    canShow = (Boolean) Class.forName("com.facebook.share.widget.AppInviteDialog").getMethod("canShow").invoke(null);
                } catch (Exception ignored) {
                    continue;
                }
                if (canShow) {
                    String appNameStr = "App Invites";
                    result.add(new SocialItem(iconId, appNameStr, "com.facebook.invite", className, null, usedPackages.contains(packageName) ? getSocialActionOrder(socialActions, packageName) : 1000, textColor, false));
                }
            }

            //Instagram is looked up with an image share intent
            try {
                // This platform is looked up with an image share intent limited to its package,
                // and the first activity found is used; if none is found, the exception is
                // ignored.
                if (usedPackages.contains("com.instagram.android")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.setPackage("com.instagram.android");
                    ResolveInfo info = packageManager.queryIntentActivities(shareIntent, 0).get(0);
                    ActivityInfo actInfo = info.activityInfo;
                    String packageName = actInfo.packageName, className = actInfo.name;
                    CharSequence appName = info.loadLabel(packageManager);
                    int iconId = info.getIconResource();
                    result.add(new SocialItem(iconId, appName.toString(), packageName, className, null, getSocialActionOrder(socialActions, packageName), textColor, false));
                }
            } catch (Exception ignored) {}
            // The combined list is sorted with SocialItemComparator.
            Collections.sort(result, new SocialItemComparator());
        } catch (Exception ignored) {
        }
        // On an exception, the items added so far are returned.
        return result;
    }

    /**
     * Saves a failed request to be retried later.
     *
     * @param type Type id of the failed request
     * @param postObject  Request payload of the failed request
     */
    public final void queueFailedRequest(int type, JSONObject postObject) {
        try {
            JSONObject failedRequest = new JSONObject();
            failedRequest.put("request_type", RequestType.getName(type));
            failedRequest.put("post_data", postObject);

            String savedFailedRequests = prefs.preferences.getString("failed_requests", null);
            // Ids follow position in the saved array. Example: with 2 entries saved, the new one
            // gets id 2; the first entry ever gets 0.
            if (savedFailedRequests == null)
                prefs.saveString("failed_requests", new JSONArray().put(failedRequest.put("id", 0)).toString());
            else {
                JSONArray failedRequests = new JSONArray(savedFailedRequests);
                prefs.saveString("failed_requests", failedRequests.put(failedRequest.put("id", failedRequests.length())).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every key of the template data found in the message with its value
     *
     * @param shareMessage The message template
     * @return The message to show
     */
    public static String buildMessageFromTemplate(JSONObject templateData, String shareMessage) {
        // A null template returns the message unchanged.
        if (templateData != null) {
            Iterator<String> variables = templateData.keys();
            while (variables.hasNext()) {
                String key = variables.next();
                // Each key is used as a regular expression, and each value, taken literally, gets a
                // space on both sides. For example, key "NAME" and value "Ann" turn "Hi NAME!" into
                // "Hi  Ann !".
                shareMessage = shareMessage.replaceAll(key, Matcher.quoteReplacement(" " + templateData.optString(key) + " "));
            }
        }
        return shareMessage;
    }

    /**
     * deliverCheckAttributionResult calls this once with either the response or an error message.
     */
    public interface CheckAttributionListener {
        void onResponse(JSONObject response, String error);
    }

    /**
     * deliverSessionInitResult calls this once, after clearing the in-progress flag.
     */
    public interface CyveRiaSessionInitListener {
        void onInitFinished(boolean success, JSONObject details, String error);
    }

    /**
     * Receives the rebuilt referrer details along with the result.
     */
    public interface SubmitReferralCodeListener {
        void onResponse(boolean success, JSONObject referrerDetails, String error);
    }

    /**
     * updateAppUserInfo reports unchanged details as success with a null error.
     */
    public interface UpdateUserInfoListener {
        void onResponse(boolean success, String error);
    }

    /**
     * A missing event name is reported as failure with a null message.
     */
    public interface ConversionEventListener {
        void onResponse(boolean success, String message, String error);
    }

    /**
     * A missing campaign id is reported with null terms.
     */
    public interface CampaignTermsListener {
        void onGetCampaignTerms(String terms, String error);
    }

    /**
     * Empty or invalid codes are reported here before any request is made.
     */
    public interface CustomizeRefCodeListener {
        void onCustomRefCodeSet(boolean success, String error);
    }

    public interface UserRewardsListener {
        void onResponse(JSONObject rewards, String error);
    }

    public interface GetAllUrlListener {
        void onResponse(JSONArray urls, String error);
    }

    public interface SubmitUrlListener {
        void onResponse(JSONObject response, String error);
    }

    /**
     * A fresh saved balance is delivered through this without a request.
     */
    public interface UserBalanceListener {
        void onGetRewardDetails(JSONObject rewardDetails, String error);
    }

    public interface UserCouponsListener {
        void onGetCoupons(boolean success, JSONArray coupons, String error);
    }

    public interface CouponPoolsListener {
        void onGetCouponPools(JSONObject couponPools, String error);
    }

    /**
     * An empty pool id is reported as a failure before any request.
     */
    public interface CouponRedeemListener {
        void onResponse(boolean success, String error);
    }

    public interface GetFriendsListener {
        void onGetFriends(JSONObject friends, String error);
    }

    public interface ProductAttributionListener {
        void onResponse(JSONObject response, String error);
    }

    /**
     * The details object is null if building it failed.
     */
    public interface ReferrerDetailsReadyListener {
        void onReferrerDetailsReady(JSONObject referrerDetails);
    }

    /**
     * The product data is null when nothing matches or no list is saved.
     */
    public interface ProductAttributionDataListener {
        void onGetSharedProductData(JSONObject productData);
    }

    /**
     * The refresh flag is true at most once for each Word_of_Mouth campaign until it is set again.
     */
    public interface CampaignDetailsListener {
        void onGetCampaignDetails(ArrayList<CampaignDetail> campaignDetails, boolean refreshImages, String error);
    }

    /**
     * A callback called when campaigns are ready OR when campaigns failed to load.
     */
    public interface CampaignsReadyCallback {
        /**
         * The error is null on success; every waiter registered at that moment gets the same
         * value.
         */
        void onCampaignsReady(String error);
    }

    /**
     * A callback called when the QR code has been generated.
     */
    public interface QRCodeListener {
        /**
         * The bitmap is null when an error is given, such as a size of zero or less.
         */
        void onQRCodeReady(Bitmap bitmap, String error);
    }
}
