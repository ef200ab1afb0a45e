package com.cyveria;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CyveRia {
    private static CyveRia instance;

    private Context context;

    protected boolean hasSession = false;
    private boolean requestInProgress = false;
    protected ArrayList<CampaignDetail> campaignDetails = new ArrayList<>();
    protected String campaignStatsId;

    private DeviceInfo sdkUtils;
    private PrefsStore prefs;
    private RequestQueue requestQueue;
    private RequestExecutor requestExecutor;
    private UserDetails userDetails;

    private CyveRiaSessionInitListener sessionInitListener;
    private UpdateReferrerKeyListener referrerKeyListener;
    private ReferrerDetailsReadyListener referrerDetailsListener;
    protected CampaignDetailsReadyListener campaignDetailsListener;
    private SubmitReferralCodeListener submitReferralListener;
    private UpdateUserInfoListener updateUserInfoListener;
    private ConversionEventListener conversionEventListener;
    private CampaignTermsReadyListener campaignTermsListener;
    private CustomUrlListener customUrlListener;
    private UserBalanceListener userBalanceListener;
    private UserCouponsListener userCouponsListener;
    private CouponPoolsListener couponPoolsListener;
    private CouponRedeemListener couponRedeemListener;
    private GetFriendsListener getFriendsListener;

    private CyveRia(Context context) {
        this.context = context;
        sdkUtils = DeviceInfo.getInstance(context);
        prefs = PrefsStore.getInstance(context);
        requestQueue = RequestQueue.getInstance(context);
        requestExecutor = new RequestExecutor(context);
    }

    /**
     * Returns the instance for this API. A new instance is created when the context is the
     * launcher activity started with the main action.
     *
     * @param context the context of the activity that is creating the instance
     * @return the instance
     */
    public static CyveRia getInstance(Context context) {
        // A new instance replaces the old one only for an Activity launched with the LAUNCHER
        // category and the MAIN action. Any other context returns the current instance, which may
        // be null.
        if (context instanceof Activity) {
            Intent intent = ((Activity) context).getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getAction().equals(Intent.ACTION_MAIN)) {
                instance = new CyveRia(context);
            }
        }
        return instance;
    }

    /**
     * Returns the instance for this API. The instance should have already been initialized
     * with a context by a call to CyveRia.getInstance(Context context). Returns
     * null if the instance has not been yet initialized
     *
     * @return the instance if initialized or null otherwise
     */
    public static CyveRia getInstance() {
        return instance;
    }

    /**
     * Initialize a session. Must be called before calling any other methods.
     *
     * @param appUser     The UserDetails object wrapped in the app that has information about the
     *                    app user.
     * @param initFinishedListener CyveRiaSessionInitListener to be called when request finishes
     */
    public void init(UserDetails appUser, CyveRiaSessionInitListener initFinishedListener) {
        sessionInitListener = initFinishedListener;
        userDetails = appUser;
        startSession(true);
    }

    protected boolean initStarted = false;

    /**
     * A missing API key ends init through finishInit and changes nothing else. Once initStarted is
     * set, repeated calls do nothing until finishInit or logout clears it.
     */
    private void startSession(boolean shouldInitRequest) {
        String apiKey = sdkUtils.getApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            finishInit(false, null, "CyveRia Api Key cannot be null. Make sure you have provided the Api Key in the Manifest");
            return;
        }

        if (!initStarted) {
            initStarted = true;
            // The RiRequest goes in first. processRequestQueue moves it to the head of the queue.
            enqueueRequest(new RiRequest(context));
            if (shouldInitRequest) {
                processRequestQueue();
            }

            // Create first launch date preference if not already created
            String firstLaunchDate = prefs.getFirstLaunchDate();
            if (firstLaunchDate == null) {
                prefs.put("first_launch_date", DeviceInfo.formatDate(new Date()));
            }

            // Increment app launch count
            int launchCount = prefs.getLaunchCount() + 1;
            prefs.put("launch_count", launchCount);

            // If auto-sync is enabled, start syncing if not already started
            if (sdkUtils.isAutoSync() && !AutoSync.isStarted()) {
                AutoSync.start(context);
            }
        }
    }

    protected final void registerUser() {
        RegisterRequest registerReq = new RegisterRequest(context, userDetails);
        enqueueRequest(registerReq);
    }

    // ================================ Conversion Request ==========================================
    private void queueConversionEvent(String eventName, String campaignId, Constants.GrowthHackType type, String transactionValue, String transactionUnit, boolean appendStats) {
        try {
            JSONObject json = buildConversionData(eventName, campaignId, type, transactionValue, transactionUnit, null);
            ConversionEventRequest conversionEventRequest = new ConversionEventRequest(context, json, appendStats);
            enqueueRequest(conversionEventRequest);
            processRequestQueue();
        } catch (Exception e) {
        }
    }

    /**
     * This holds the tskey of the last conversion event built, so that two calls in the same
     * millisecond send different keys. For example, two events at time 1000 get tskey 1000 and
     * then 1001.
     */
    private long lastTimestamp;

    private JSONObject buildConversionData(String eventName, String campaignId, Constants.GrowthHackType type, String transactionValue, String transactionUnit, String extrainfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("userkey", prefs.getUserKey());
            json.put("campaignId", campaignId);
            json.put("growthHack", type != null ? type.name() : null);
            json.put("eventName", eventName);
            json.put("transactionValue", transactionValue);
            json.put("transactionUnit", transactionUnit);
            json.put("extrainfo", extrainfo);
            long timestamp = System.currentTimeMillis();
            // The bump is compared only with the previous call's key, not with every key issued
            // before it.
            if (lastTimestamp == timestamp) {
                timestamp++;
            }
            lastTimestamp = timestamp;
            json.put("tskey", timestamp);

            // Install with only ref
            if (eventName.equalsIgnoreCase("Install") && transactionValue != null && transactionValue.equalsIgnoreCase("onlyref")) {
                json.put("onlyref", "1");
            }
        } catch (Exception e) {
        }

        return json;
    }

    // ================================ Record Social Event Request ==========================================

    private JSONObject buildSocialActionData(String socialActionId, String campaignId, String socialCode, String shareMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("userkey", prefs.getUserKey());
            json.put("socialActionId", socialActionId);
            json.put("campaignid", campaignId);
            json.put("shortcode", socialCode);
            // The share message is encoded before it is placed in the JSON.
            shareMsg = DeviceInfo.encodeMessage(shareMsg);
            json.put("shareMessage", shareMsg);
        } catch (Exception e) {
        }

        return json;
    }

    // ================================ Track Impressions/Clicks ==========================================
    public void recordImpressionsClicks(String campaignId, boolean impression, boolean click) {
        try {
            JSONObject json = buildImpressionData(campaignId, impression, click);
            ImpressionClickRequest impressionClickRequest = new ImpressionClickRequest(context, json);
            enqueueRequest(impressionClickRequest);
            processRequestQueue();
        } catch (Exception e) {
        }
    }

    private JSONObject buildImpressionData(String campaignId, boolean impression, boolean click) {
        JSONObject json = new JSONObject();
        try {
            json.put("userkey", prefs.getUserKey());
            json.put("CampaignId", campaignId);
            json.put("impression", Boolean.toString(impression));
            // The pending campaignStatsId is attached to one click only, then cleared.
            if (click) {
                json.put("CampaignStatsId", campaignStatsId);
                campaignStatsId = null;
            }
            json.put("click", Boolean.toString(click));
        } catch (Exception e) {
        }

        return json;
    }

    /**
     * Builds the url and post data of a request of the given type without sending it
     */
    public JSONObject getRequestData(String eventName) {
        Constants.RequestType type = null;
        JSONObject json = new JSONObject();
        try {
            type = Constants.RequestType.valueOf(eventName);
            BaseRequest req = null;
            switch (type) {
                case Register:
                    req = new RegisterRequest(context, null);
                    break;
                case GetCampaign:
                    req = new GetCampaignRequest(context);
                    break;
                case SetClickId:
                    req = new SetClickIdRequest(context, null);
                    break;
                case SaveConversionEvent:
                    CampaignDetail conversionCampaign = campaignDetails.isEmpty() ? null : campaignDetails.get(0);
                    String cmpId = conversionCampaign != null ? conversionCampaign.campaignId : "CampaignId";
                    JSONObject conversionData = buildConversionData("Install", cmpId, Constants.GrowthHackType.Word_of_Mouth, "", "", "");
                    req = new ConversionEventRequest(context, conversionData, false);
                    break;
                case GetCampaignTerms:
                    CampaignDetail termsCampaign = campaignDetails.isEmpty() ? null : campaignDetails.get(0);
                    cmpId = termsCampaign != null ? termsCampaign.campaignId : "CampaignId";
                    req = new GetCampaignTermsRequest(context, cmpId);
                    break;
                case SetReferrerCode:
                    req = new SetReferrerCodeRequest(context, "Enter referral code here", null);
                    break;
                case UpdateAppUserInfo:
                    UserDetails userDetail = DeviceInfo.getUserDetails();
                    req = new UpdateAppUserInfoRequest(context, userDetail);
                    break;
                case RecordAppUserStats:
                    req = new RecordStatsRequest(context);
                    break;
                case RecordSocialActions:
                    CampaignDetail socialCampaign = campaignDetails.isEmpty() ? null : campaignDetails.get(0);
                    cmpId = socialCampaign != null ? socialCampaign.campaignId : "CampaignId";
                    String shortCode = socialCampaign != null ? socialCampaign.shortCode : "ShortCode";
                    JSONObject socialActionData = buildSocialActionData("1", cmpId, shortCode, "Share Message");
                    req = new RecordSocialActionsRequest(context, socialActionData);
                    break;
                case RecordImpressionsClicks:
                    CampaignDetail impressionCampaign = campaignDetails.isEmpty() ? null : campaignDetails.get(0);
                    cmpId = impressionCampaign != null ? impressionCampaign.campaignId : "CampaignId";
                    JSONObject impressionData = buildImpressionData(cmpId, true, false);
                    req = new ImpressionClickRequest(context, impressionData);
                    break;
                case SetCustomUrl:
                    req = new SetCustomUrlRequest(context, "");
                    break;
                case GetUserBalance:
                    CampaignDetail balanceCampaign = campaignDetails.isEmpty() ? null : campaignDetails.get(0);
                    cmpId = balanceCampaign != null ? balanceCampaign.campaignId : "CampaignId";
                    req = new GetUserBalanceRequest(context, cmpId);
                    break;
                case GetUserCoupons:
                    req = new GetUserCouponsRequest(context);
                    break;
                case GetCouponPools:
                    CampaignDetail poolsCampaign = campaignDetails.isEmpty() ? null : campaignDetails.get(0);
                    cmpId = poolsCampaign != null ? poolsCampaign.campaignId : "CampaignId";
                    req = new GetCouponPoolsRequest(context, cmpId);
                    break;
                case RedeemFromPool:
                    String couponPoolId = "PoolId";
                    req = new RedeemPoolRequest(context, couponPoolId);
                    break;
                case UpdateUserLocationInfo:
                    req = new UpdateLocationRequest(context);
                    break;
                case RequestGetFriends:
                    req = new GetFriendsRequest(context);
                    break;
            }

            json.put("url", req.buildUrl());
            json.put("json", req.params);
            json.put("x_version_key", prefs.getVersionKey());
        } catch (Exception e) {
        }

        return json;
    }

    /**
     * Executes a request of the given type with the given post data
     */
    public void executeTestRequests(String eventName, String json) {
        Constants.RequestType type = null;
        JSONObject postData = null;
        try {
            type = Constants.RequestType.valueOf(eventName);
            postData = new JSONObject(json);
        } catch (Exception e) {
        }

        if (type == null) {
            return;
        }
        BaseRequest req = null;
        switch (type) {
            case Register:
                req = new RegisterRequest(context, null);
                break;
            case GetCampaign:
                req = new GetCampaignRequest(context);
                break;
            case SetClickId:
                req = new SetClickIdRequest(context, postData);
                break;
            case SaveConversionEvent:
                req = new ConversionEventRequest(context, postData, false);
                break;
            case GetCampaignTerms:
                req = new GetCampaignTermsRequest(context, postData.optString("campaignid"));
                break;
            case SetReferrerCode:
                req = new SetReferrerCodeRequest(context, postData.optString("ReferrerCode"), postData);
                break;
            case UpdateAppUserInfo:
                req = new UpdateAppUserInfoRequest(context, postData);
                break;
            case RecordAppUserStats:
                req = new RecordStatsRequest(context);
                break;
            case RecordSocialActions:
                req = new RecordSocialActionsRequest(context, postData);
                break;
            case RecordImpressionsClicks:
                req = new ImpressionClickRequest(context, postData);
                break;
            case SetCustomUrl:
                req = new SetCustomUrlRequest(context, postData.optString("customUrlTag"));
                break;
            case GetUserBalance:
                req = new GetUserBalanceRequest(context, postData.optString("campaignid"));
                break;
            case GetUserCoupons:
                req = new GetUserCouponsRequest(context);
                break;
            case GetCouponPools:
                req = new GetCouponPoolsRequest(context, postData.optString("campaignid"));
                break;
            case RedeemFromPool:
                req = new RedeemPoolRequest(context, postData.optString("poolId"));
                break;
            case UpdateUserLocationInfo:
                req = new UpdateLocationRequest(context);
                break;
            case RequestGetFriends:
                req = new GetFriendsRequest(context);
                break;
        }

        // The given post data replaces whatever the constructor built. The request is marked
        // active before it is queued.
        req.params = postData;
        req.active = true;
        enqueueRequest(req);
        processRequestQueue();
    }

    /**
     * Fetches campaigns from server, if not already queued or fetched in the current session.
     */
    protected final void fetchCampaignsIfNeeded() {
        // This skips the fetch if one is queued or was already dispatched this session. logout
        // resets the session flag.
        if (!requestQueue.hasRequestOfType(GetCampaignRequest.class) && !GetCampaignRequest.fetchedThisSession) {
            enqueueRequest(new GetCampaignRequest(context));
            processRequestQueue();
        }
    }

    /**
     * Requests location from network provider or GPS
     */
    protected final void requestLocation() {
        // Without either location permission, this goes straight to the daily stats check.
        if (sdkUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, false) || sdkUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, false)) {
            AddressInfo locator = new AddressInfo(context);
            try {
                Location location = locator.getLastLocation();
                if (location == null) {
                    // No known location, listen for updates from the network provider or else GPS
                    locator.locationManager = (LocationManager) locator.context.getSystemService(Context.LOCATION_SERVICE);
                    locator.locationListener = locator.new LocationUpdateListener();
                    boolean gpsEnabled = locator.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (locator.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locator.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 50000L, 0.0F, locator.locationListener);
                        return;
                    }
                    if (gpsEnabled) {
                        locator.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50000L, 0.0F, locator.locationListener);
                        return;
                    }
                    locator.finish(Boolean.valueOf(false));
                    return;
                }
                // With a known last location, it is handed straight to AddressTask.
                locator.new AddressTask(location).execute();
            } catch (Exception e) {
                locator.finish(Boolean.valueOf(false));
            }
        } else {
            recordUserStatsIfDue();
        }
    }

    /**
     * Updates the location details to the server
     */
    protected final void updateUserLocation() {
        enqueueRequest(new UpdateLocationRequest(context));
        processRequestQueue();
    }

    /**
     * Queues the user stats request if it is due
     */
    protected final void recordUserStatsIfDue() {
        // The time is captured on the caller's thread and compared on the worker thread. A missing
        // last_user_stats_time reads as 0, so the first check is always due.
        final long startTime = System.currentTimeMillis();

        final long lastStatsTime = prefs.preferences.getLong("last_user_stats_time", 0);

            new Thread(new Runnable() {
                public void run() {
                    // Send request only once a day
                    if (startTime - lastStatsTime > Constants.DAY_MILLIS) {
                        RecordStatsRequest statsRequest = new RecordStatsRequest(context);
                        enqueueRequest(statsRequest);
                        // Sending is posted to the UI thread only for an Activity context.
                        // Otherwise the request waits in the queue for the next
                        // processRequestQueue call.
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    processRequestQueue();
                                }
                            });
                        }
                    }
                }
            }).start();
    }

    /**
     * This method updates the referrer key to the app once user gets referral key. In case if your
     * app is already attributed, then no need to submit the referral key.
     *
     * @param listener UpdateReferrerKeyListener to be called when request finishes
     */
    public void updateReferrerKey(UpdateReferrerKeyListener listener) {
        referrerKeyListener = listener;
        // Only users who are not yet attributed send the SetClickIdRequest. Attributed users get
        // an immediate failure.
        if (!prefs.isAttributed()) {
            SetClickIdRequest setClickReq = new SetClickIdRequest(context, null);
            enqueueRequest(setClickReq);
            processRequestQueue();
        } else {
            notifyReferrerKeyUpdate(false, "User already attributed.");
        }
    }

    /**
     * Submits the referral code entered by the user
     *
     * @param listener SubmitReferralCodeListener to be called when request finished
     */
    public void submitReferralCode(String refCode, SubmitReferralCodeListener listener) {
        submitReferralListener = listener;
        // Attribution setting "0" or an attributed user rejects the code at once. The listener is
        // called directly here.
        if ((!TextUtils.isEmpty(prefs.getAttributionSetting()) && prefs.getAttributionSetting().equals("0")) || prefs.isAttributed()) {
            String error = prefs.isAttributed() ? "User already attributed." : "Attribution setting is only Link.";
            if (submitReferralListener != null) {
                submitReferralListener.onResponse(false, error);
            }
        } else {
            SetReferrerCodeRequest referreCodeReq = new SetReferrerCodeRequest(context, refCode, null);
            enqueueRequest(referreCodeReq);
            processRequestQueue();
        }
    }

    /**
     * Updates the app user's information, if it has changed
     *
     * @param userDetails      UserDetails object with profile information to set
     * @param updateUserListener Listener to be called when request finishes
     */
    public void updateAppUserInfo(UserDetails userDetails, UpdateUserInfoListener updateUserListener) {
        updateUserInfoListener = updateUserListener;
        // Unchanged details skip the network and report success at once.
        if (DeviceInfo.isUserInfoChanged(userDetails, prefs)) {
            UpdateAppUserInfoRequest appInfoReq = new UpdateAppUserInfoRequest(context, userDetails);
            enqueueRequest(appInfoReq);
            processRequestQueue();
        } else {
            notifyUpdateUserInfo(true, null);
        }
    }

    /**
     * Queues the SDK init request and sends it
     */
    protected final void sendSdkInit() {
        enqueueRequest(new SdkInitRequest(context));
        processRequestQueue();
    }

    // ================================ Public API to Save Conversions ==========================================

    /**
     * Saves the sign up conversion event of the app user
     *
     * @param campaignId           Id of the campaign of which reward you want to trigger
     * @param growthHackType       GrowthHackType of which reward you want to trigger
     * @param conversionEventListener ConversionEventListener to be called when request finishes
     */
    public void claimSignUpReward(String campaignId, Constants.GrowthHackType growthHackType, ConversionEventListener conversionEventListener) {
        this.conversionEventListener = conversionEventListener;
        queueConversionEvent("SignUp", campaignId, growthHackType, null, null, true);
    }

    /**
     * Saves the conversion event sent by app user
     *
     * @param eventName            Name of the event. Eg: Sign Up, Purchase etc.
     * @param value                The transaction value of the event
     * @param unit                 The transaction unit of the event
     * @param campaignStatsId      Id of the campaign of which reward you want to trigger
     * @param growthHackType       GrowthHackType of which reward you want to trigger
     * @param conversionEventListener ConversionEventListener to be called when request finishes
     */
    public void saveConversionEvent(String eventName, String value, String unit, String campaignStatsId, Constants.GrowthHackType growthHackType, ConversionEventListener conversionEventListener) {
        // A null listener keeps the one set earlier. claimSignUpReward always replaces it.
        if (conversionEventListener != null) {
            this.conversionEventListener = conversionEventListener;
        }
        // The campaignStatsId argument is sent as the campaign id.
        queueConversionEvent(eventName, campaignStatsId, growthHackType, value, unit, false);
    }

    /**
     * Retrieves the campaign term condition
     *
     * @param campaignId                     Id of the campaign of which term condition you want to retrieve
     * @param campaignTermsReadyListener Listener to be called when request finishes
     */
    public void getCampaignTerms(String campaignId, CampaignTermsReadyListener campaignTermsReadyListener) {
        campaignTermsListener = campaignTermsReadyListener;
        GetCampaignTermsRequest termsRequest = new GetCampaignTermsRequest(context, campaignId);
        enqueueRequest(termsRequest);
        processRequestQueue();
    }

    /**
     * Set's the custom url tag to a user
     *
     * @param tag               Name of the custom url tag to set
     * @param customUrlListener Listener to be called when request finishes
     */
    public void setCustomUrl(String tag, CustomUrlListener customUrlListener) {
        this.customUrlListener = customUrlListener;
        SetCustomUrlRequest customUrl = new SetCustomUrlRequest(context, tag);
        enqueueRequest(customUrl);
        processRequestQueue();
    }

    /**
     * Get user reward details
     *
     * @param campaignId          Id of the campaign of which user reward you want to retrieve
     * @param balanceUpdateListener Listener to be called when request finishes
     */
    public void getUserRewardDetail(String campaignId, UserBalanceListener balanceUpdateListener) {
        this.userBalanceListener = balanceUpdateListener;
        GetUserBalanceRequest balanceReq = new GetUserBalanceRequest(context, campaignId);
        enqueueRequest(balanceReq);
        processRequestQueue();
    }

    /**
     * Get all user coupons
     *
     * @param couponsListener Listener to be called when request finishes
     */
    public void getUserCoupons(UserCouponsListener couponsListener) {
        this.userCouponsListener = couponsListener;
        GetUserCouponsRequest couponReq = new GetUserCouponsRequest(context);
        enqueueRequest(couponReq);
        processRequestQueue();
    }

    /**
     * Get coupon pools by campaign id
     *
     * @param campaignId       Id of the campaign of which pool you want to retrieve
     * @param poolsListener Listener to be called when request finishes
     */
    public void getCouponPools(String campaignId, CouponPoolsListener poolsListener) {
        couponPoolsListener = poolsListener;
        GetCouponPoolsRequest poolsRequest = new GetCouponPoolsRequest(context, campaignId);
        enqueueRequest(poolsRequest);
        processRequestQueue();
    }

    /**
     * Redeem Coupon from Pool
     *
     * @param couponPoolId          Couponpoolid of which coupon you want to retrieve
     * @param couponRedeemListener Listener to be called when request finishes
     */
    public void redeemFromPool(String couponPoolId, CouponRedeemListener couponRedeemListener) {
        this.couponRedeemListener = couponRedeemListener;
        RedeemPoolRequest poolReq = new RedeemPoolRequest(context, couponPoolId);
        enqueueRequest(poolReq);
        processRequestQueue();
    }

    /**
     * Get all friends of app user
     *
     * @param friendsListener Listener to be called when request finishes
     */
    public void getFriends(GetFriendsListener friendsListener) {
        getFriendsListener = friendsListener;
        GetFriendsRequest getfriendsreq = new GetFriendsRequest(context);
        enqueueRequest(getfriendsreq);
        processRequestQueue();
    }


    private void enqueueRequest(BaseRequest appRequest) {
        if (appRequest != null) {
            requestQueue.add(appRequest);
        }
    }

    /**
     * Only one request is in flight at a time. requestInProgress is set here and cleared in
     * RequestTask.onPostExecute, which calls this method again, so the queue drains one request
     * after another. Callers can enqueue freely and call this whenever they like.
     */
    private void processRequestQueue() {
        if (requestQueue.size() > 0 && !requestInProgress) {
            // With no stored user key and no session started, a session is started first. The
            // false argument stops startSession from calling back into this method, because this
            // call goes on to dispatch the head itself.
            if (prefs.getUserKey() == null && !initStarted) {
                startSession(false);
            }
            // A queued RiRequest is moved to the head of the queue. Otherwise a queued
            // RegisterRequest is, unless the head is one of those two types.
            if (!(requestQueue.peek() instanceof RiRequest) && requestQueue.hasRequestOfType(RiRequest.class)) {
                requestQueue.requeueOfType(RiRequest.class);
            } else if (!(requestQueue.peek() instanceof RiRequest) && !(requestQueue.peek() instanceof RegisterRequest) && requestQueue.hasRequestOfType(RegisterRequest.class)) {
                requestQueue.requeueOfType(RegisterRequest.class);
            }
            BaseRequest request = requestQueue.peek();
            if (request != null && !requestInProgress) {
                requestInProgress = true;
                // The task keeps its own reference to the request, so the head can be removed
                // right after the task starts. The catch covers an empty or unmodifiable backing
                // list.
                new RequestTask(request).execute();
                // Remove the head of the queue
                try {
                    requestQueue.requests.remove(0);
                } catch (UnsupportedOperationException | IndexOutOfBoundsException e) {
                }
                // The campaign fetch counts as done as soon as it is dispatched, not when it
                // succeeds. That stops fetchCampaignsIfNeeded from queueing another one while this
                // one is running.
                if (request instanceof GetCampaignRequest) {
                    GetCampaignRequest.fetchedThisSession = true;
                }
            } else {
                // Drop a null request from the queue
                // A null head is removed so that the next call can reach the requests behind it.
                // This call sends nothing further.
                if (requestQueue.requests.contains(null)) requestQueue.requests.remove(null);
            }
        }
    }

    /**
     * Each queued request is persisted, and the queue itself is left as it is.
     */
    protected final void flushQueue() {
        for (int i = 0; i < requestQueue.size(); i++) {
            requestQueue.get(i).persist();
        }
    }

    // ================================ Save Failed Api Requests ==========================================

    /**
     * Save the request such that it can be retried later.
     */
    protected final void saveFailedRequest(Constants.RequestType type, JSONObject postData) {
        // Failed requests are appended to a JSON array stored under failed_requests. Each id is
        // the array length at append time: the first gets 0, and with two stored, the next gets 2.
        // On any exception, the entry is logged and not stored.
        try {
            JSONObject request = new JSONObject();
            request.put("request_type", type.toString());
            request.put("post_data", postData);
            String failedRequests = prefs.getFailedRequests();
            if (failedRequests != null) {
                JSONArray array = new JSONArray(failedRequests);
                array.put(request.put("id", array.length()));
                prefs.put("failed_requests", array.toString());
                return;
            }
            JSONArray failedArr = new JSONArray().put(request.put("id", 0));
            prefs.put("failed_requests", failedArr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ================================ Referrer Details ==========================================

    protected final JSONObject buildReferrerDetails() {
        JSONObject refObj = null;
        try {
            refObj = new JSONObject();
            // The referrer name falls back to the referral code. The default welcome message below
            // reads this resolved name, so it must stay after this put.
            String referrerName = prefs.preferences.getString("referrer_name", null);
            refObj.put("user_key", prefs.getUserKey());
            refObj.put("referrer_name", referrerName != null ? referrerName : prefs.getReferralCode());
            refObj.put("referral_code", prefs.getReferralCode());
            refObj.put("friend_reward", prefs.preferences.getString("friend_reward", null));
            refObj.put("friend_reward_unit", prefs.preferences.getString("friend_reward_unit", null));
            refObj.put("referrer_image_url", prefs.preferences.getString("referrer_image_url", null));
            refObj.put("reward_type", prefs.getRewardType());
            refObj.put("reward_type", prefs.getRewardType());
            refObj.put("user_email", prefs.getUserEmail());
            refObj.put("offer_title_color", prefs.preferences.getString("offer_title_color", null));
            refObj.put("offer_desc_color", prefs.preferences.getString("offer_desc_color", null));
            refObj.put("campaign_bg_color", prefs.preferences.getString("campaign_bg_color", null));

            int rewardType = 0;
            // A non-numeric reward type throws here, and the whole method then returns null.
            if (!TextUtils.isEmpty(prefs.getRewardType())) {
                rewardType = Integer.parseInt(prefs.getRewardType());
            }

            String friendRewardEvent = prefs.preferences.getString("friend_reward_event", null);
            // A reward is reported only when the friend reward event is Install and the reward
            // type is 2 or 3.
            if (!TextUtils.isEmpty(friendRewardEvent) && friendRewardEvent.equalsIgnoreCase("Install") && (rewardType == 2 || rewardType == 3)) {
                refObj.put("is_reward_exists", true);
            } else {
                refObj.put("is_reward_exists", false);
            }

            refObj.put("friend_reward_event", friendRewardEvent != null ? friendRewardEvent : "None");

            String welcomeMsg = prefs.preferences.getString("welcome_message", null);
            if (welcomeMsg != null) {
                refObj.put("welcome_message", welcomeMsg);
            } else {
                refObj.put("welcome_message", "Your friend " + refObj.optString("referrer_name") + " has invited you to explore this app!");
            }

            refObj.put("attribution_setting", prefs.getAttributionSetting());
            refObj.put("attribution_confirmed", prefs.isAttributed());
        } catch (Exception e) {
            return null;
        }
        return refObj;
    }

    /**
     * Retrieves the attribution details that is stored locally.
     *
     * @param listener ReferrerDetailsReadyListener to be called with the details
     */

    public void getReferrerDetails(ReferrerDetailsReadyListener listener) {
        referrerDetailsListener = listener;
        // hasSession is recomputed from the stored user key. Without a session and with init still
        // running, notifyReferrerDetails holds the listener until a later call.
        hasSession = prefs.getUserKey() != null;
        notifyReferrerDetails();
    }

    // ================================ Campaign Details ==========================================

    Constants.GrowthHackType growthHackType;

    /**
     * Retrieves the Campaign details that is stored locally. The campaigns are fetched from the
     * server when they are not fresh or auto-sync is enabled.
     *
     * @param type     GrowthHack type
     * @param listener CampaignDetailsReadyListener to be called when request finishes
     */
    public void getCampaigns(Constants.GrowthHackType type, CampaignDetailsReadyListener listener) {
        // The listener is one-shot: the first notifyCampaignDetails call that finds it set
        // delivers and then clears it. If campaigns are in memory or stored, the listener is
        // answered here, and the refresh decision below can still queue a fetch. If nothing is
        // cached, the listener waits for the fetch result.
        growthHackType = type;
        campaignDetailsListener = listener;
        if (campaignDetails.size() > 0) {
            notifyCampaignDetails(null);
        } else {
            if (prefs.hasCampaigns()) {
                parseCampaigns();
            }
        }

        // Use the stored campaigns only if they are fresh and auto-sync is off, otherwise fetch them
        if (prefs.hasCampaigns() && !sdkUtils.isAutoSync() && isCampaignCheckFresh(false)) {
            notifyCampaignDetails(null);
        } else {
            fetchCampaignsIfNeeded();
        }
    }

    /**
     * Returns whether the last check is still fresh.
     *
     * @param isGeoLoc TRUE if the check is for geo targetted campaigns.
     * @return TRUE if campaign check is still valid
     */
    protected final boolean isCampaignCheckFresh(boolean isGeoLoc) {
        // A stored date of 0 means no check was ever recorded, so it counts as stale.
        long lastCheckDate;
        if (isGeoLoc) {
            // Read the date of the last location check
            lastCheckDate = prefs.preferences.getLong("location_date", 0);
        } else {
            lastCheckDate = prefs.preferences.getLong("last_campaign_checked_date", 0);
        }
        if (lastCheckDate == 0) {
            return false;
        }

        long currentTime = DeviceInfo.currentTime();
        long diff = currentTime - lastCheckDate;

        // Integer division makes this true whenever diff is less than one cache period. For
        // example, a diff one millisecond short of the period gives 0. A negative diff, from a
        // clock set back, also counts as fresh.
        if (diff / Constants.CAMPAIGN_CACHE_MILLIS <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Stores the remind later time of the given campaign.
     *
     * @param details CampaignDetails object to store the remind later time for
     */
    public void saveRemindLater(CampaignDetail details) {
        // Entries have the form campaignId-value-date and are joined by ":". An existing entry for
        // this campaign gets a fresh date. The first entry is written only when nothing is stored
        // yet.
        try {
            String minsBeforeRemind = details.onRemindMeLater;
            if (minsBeforeRemind == null) {
                return;
            }
            // Remind Later format campaignid-minsbeforeremind-lastpopupshowtime:cid-mbr-lpst:...
            String remindLaterString = prefs.getRemindLaterCampaigns();
            if (remindLaterString != null) {
                String[] cmpArr = remindLaterString.split(":");
                for (String cmpStr : cmpArr) {
                    String[] details_arr = cmpStr.split("-");
                    if (details_arr[0] != null && details_arr[0].equals(details.campaignId)) {
                        String date = DeviceInfo.formatDate(new Date());
                        String newDetails = details.campaignId + "-" + minsBeforeRemind + "-" + date;
                        remindLaterString = remindLaterString.replaceAll(cmpStr, newDetails);
                        prefs.put("remind_later_campaigns", remindLaterString);
                        return;
                    }
                }
            } else {
                String date = DeviceInfo.formatDate(new Date());
                String newDetails = details.campaignId + "-" + minsBeforeRemind + "-" + date;
                prefs.put("remind_later_campaigns", newDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ==============================  Campaign Details End ==========================================

    /**
     * All about user's campaign launch setting. If campaign enabled for popup show, check further targetting details.
     *
     * @return TRUE if all the user criteria matches
     */
    public boolean showCustomPopUp(CampaignDetail details, boolean isMini) {
        return shouldShowPopUp(details, isMini);
    }

    /**
     * Every targeting rule that is present must pass, and absent rules are skipped. The popup must
     * first be enabled for the chosen style, full or mini. If an exception occurs, whatever shouldShow
     * held at that point is returned.
     */
    private boolean shouldShowPopUp(CampaignDetail details, boolean isMini) {
        boolean shouldShow = false;
        try {
            if ((!isMini && !details.enablePopUp) || (isMini && !details.enableMini)) {
                return false;
            }

            // Days after launch
            boolean flag = false;
            if (details.daysAfterLaunch != null) {
                flag = isDaysAfterLaunchMet(details.daysAfterLaunch);
                if (!flag) {
                    return false;
                }
                shouldShow = true;
            }

            // Number of launches
            flag = false;
            if (details.noOfLaunches != null) {
                flag = isLaunchCountMet(details.noOfLaunches);
                if (!flag) {
                    return false;
                }
                shouldShow = true;
            }

            // For every N Days
            flag = false;
            if (details.forEveryNDays != null) {
                flag = isEveryNDaysMet(details.forEveryNDays, details.campaignId);
                if (!flag) {
                    return false;
                }
                shouldShow = true;
            }

            // On remind me later
            flag = false;
            // With no remind-later rule, the result becomes true as long as the earlier rules
            // passed. The showCampaignFor cap below can still veto it.
            if (details.onRemindMeLater != null) {
                flag = isRemindLaterDue(details.onRemindMeLater, details.campaignId);
                if (flag) {
                    shouldShow = true;
                } else {
                    return false;
                }
            } else {
                shouldShow = true;
            }

            if (details.showCampaignFor != null) {
                flag = isShowCampaignForMet(details.showCampaignFor, details.campaignId);
                if (!flag) {
                    return false;
                }
            }
        } catch (Exception e) {
        }

        return shouldShow;
    }

    /**
     * The day count is whole days since the first launch, truncated. For example, 3.5 days gives
     * 3, so a value of "5" is not met. A value of 0 or less is always met, and a parse failure
     * counts as met.
     */
    private boolean isDaysAfterLaunchMet(String days_after_launch) {
        boolean flag;
        try {
            String firstLaunchDate = prefs.getFirstLaunchDate();
            int diff = (int) ((DeviceInfo.currentTime() - DeviceInfo.parseDate(firstLaunchDate)) / Constants.DAY_MILLIS);
            if (firstLaunchDate == null) {
                return true;
            } else {
                if (Integer.parseInt(days_after_launch) <= 0) {
                    return true;
                } else if (diff >= Integer.parseInt(days_after_launch)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            flag = true;
        }

        return flag;
    }

    /**
     * This is met once the stored launch count reaches the value. A non-numeric value counts as
     * met.
     */
    private boolean isLaunchCountMet(String noOfLaunches) {
        boolean flag;
        try {
            int launchcount = prefs.getLaunchCount();
            if (launchcount >= Integer.parseInt(noOfLaunches)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            flag = true;
        }

        return flag;
    }

    /**
     * If the popup has never been shown for this campaign, the rule is met. Otherwise it needs at
     * least N whole days since the last show. Any exception counts as met.
     */
    private boolean isEveryNDaysMet(String nDaysLaunch, String campaignId) {
        boolean flag;
        try {
            String lastPopupShown = prefs.getCampaignLastShown(campaignId);
            if (lastPopupShown == null) {
                return true;
            }
            long diff = (DeviceInfo.currentTime() - DeviceInfo.parseDate(lastPopupShown)) / Constants.DAY_MILLIS;
            if (diff >= Integer.parseInt(nDaysLaunch)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            flag = true;
        }

        return true;
    }

    /**
     * The value is compared with whole days, since the difference is divided by DAY_MILLIS. Any
     * exception while reading or parsing counts as due.
     */
    private boolean isRemindLaterDue(String minsBeforeRemind, String campid) {
        boolean flag;
        try {
            String lastPopupShown = prefs.getCampaignLastShown(campid);
            long diff = 0;
            diff = (DeviceInfo.currentTime() - DeviceInfo.parseDate(lastPopupShown)) / Constants.DAY_MILLIS;
            if (diff >= Integer.parseInt(minsBeforeRemind)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            flag = true;
        }

        return true;
    }

    /**
     * A maximum of 0 means no cap. Otherwise the popup may show while the stored count is below
     * the maximum. For example, with a maximum of 3, counts 0, 1 and 2 pass. A parse failure
     * allows the popup.
     */
    private boolean isShowCampaignForMet(String maxPopupCount, String campaignId) {
        boolean flag = false;
        try {
            // If max popup is 0, then the campaign would be shown everytime
            if (Integer.parseInt(maxPopupCount) == 0) {
                return true;
            }
            // Read the popup count for that campaign
            int lastShownCount = prefs.getPopUpShownCount(campaignId);

            if (lastShownCount < Integer.parseInt(maxPopupCount)) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = true;
        }

        return flag;
    }

    public String getUserEmail() {
        return prefs.getUserEmail();
    }

    public boolean isReferredUser() {
        return prefs.preferences.getBoolean("is_referred_user", false);
    }

    public String getReferrerKey() {
        return prefs.getReferrerKey();
    }

    public boolean isExistingUser() {
        return prefs.preferences.getBoolean("is_existing_user", false);
    }

    public void setExistingUser() {
        prefs.put("is_existing_user", true);
    }

    public boolean isWhiteLabel() {
        return prefs.preferences.getBoolean("is_white_label", false);
    }

    /**
     * Please use this function to get the referral code so that you may display that in your app.
     *
     * @return the stored referral code
     */
    public String getReferralCode() {
        return prefs.getReferralCode();
    }

    /**
     * Please use this function to get the attribution setting so that you may show the enter
     * referral code option in your app.
     *
     * @return the stored attribution setting
     */
    public String getAttributionSetting() {
        return prefs.getAttributionSetting();
    }

    /**
     * Please use this function to know whether the user is attributed or not.
     *
     * @return TRUE if the user is already attributed or FALSE otherwise
     */
    public boolean isAttributionConfirmed() {
        return prefs.isAttributed();
    }

    /**
     * This stores today's date and bumps the per-campaign show count. The popup checks above read
     * these values back per campaign id.
     */
    public void popUpShown(String campaignId) {
        String today = DeviceInfo.todayDate();
        prefs.put("popup_last_shown_date_" + campaignId, today);
        int showCount = prefs.getPopUpShownCount(campaignId) + 1;
        prefs.put("popup_shown_count_" + campaignId, showCount);
    }

    // ============================== Parse Campaigns ==========================================

    /**
     * Parse the campaign details from the stored campaign strings, so that we can use it further
     * to show the campaigns.
     */
    protected final void parseCampaigns() {
        // The stored campaign index is an array of {campaignId, growthHackType}. Each campaign's
        // full JSON sits under "app_campaign_" plus its id. The list is cleared first, so a
        // re-parse replaces it. getString throws on any missing key, and any throw stops the loop;
        // campaigns already parsed are kept. The listener is notified either way.
        try {
            String campaigns = prefs.getCampaignsJson();
            JSONArray campaignArray = new JSONArray(campaigns);
            campaignDetails.clear();
            for (int iCount = 0; iCount < campaignArray.length(); iCount++) {
                JSONObject jsonExt = campaignArray.getJSONObject(iCount); //Contains growthHackType and campaignId
                CampaignDetail campaignDetail = new CampaignDetail();

                String cid = jsonExt.getString("campaignId");
                String campaign = prefs.preferences.getString("app_campaign_" + cid, null);
                JSONObject json = new JSONObject(campaign);
                campaignDetail.campaignId = json.getString("campaignId");
                campaignDetail.campaignName = DeviceInfo.decodeText(json.getString("campaignName"));
                campaignDetail.growthHackType = Constants.GrowthHackType.valueOf(jsonExt.getString("growthHackType"));

                // Get the image url
                String imageUrl = json.getString("campaignImage");
                // An empty name or "No-Image.png" gives an empty URL. Any other name is appended
                // to a fixed image base path.
                campaignDetail.campaignImgUrl = (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("No-Image.png")) ? "" : ("https://sdk.referrals.example/sdk/v2_0Images/CampaignImage/" + imageUrl);
                imageUrl = json.getString("campaignBGImage");
                campaignDetail.campaignBgImgUrl = (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("No-Image.png")) ? "" : ("https://sdk.referrals.example/sdk/v2_0Images/GrowthHacksImages/" + imageUrl);

                campaignDetail.offerTitle = DeviceInfo.decodeText(json.getString("offerTitle"));
                campaignDetail.offerDescription = DeviceInfo.decodeText(json.getString("offerDescription"));
                campaignDetail.offerTitleColor = json.getString("offerTitleColor");
                campaignDetail.offerDescriptionColor = json.getString("offerDescriptionColor");
                campaignDetail.launchMessage = DeviceInfo.decodeText(json.getString("launchMessage"));
                campaignDetail.launchIconId = Integer.parseInt(json.getString("launchIconId"));
                campaignDetail.launchBgColor = json.getString("launchBGColor");
                campaignDetail.launchMsgColor = json.getString("launchMsgColor");
                campaignDetail.launchBtnBgColor = json.getString("launchButtonBGColor");
                campaignDetail.launchBtnTxt = DeviceInfo.decodeText(json.getString("launchButtonText"));
                campaignDetail.launchBtnTxtColor = json.getString("launchButtonTextColor");

                String youWill = json.getString("userWillChoose");
                // An empty value reads as false.
                campaignDetail.userWillChoose = !TextUtils.isEmpty(youWill) ? Boolean.parseBoolean(youWill) : false;
                campaignDetail.campaignBgColor = json.getString("campaignBGColor");

                campaignDetail.customDomain = json.getString("customDomain");
                campaignDetail.remindBtnTxt = DeviceInfo.decodeText(json.getString("remindButtonText"));
                campaignDetail.enableMini = json.getString("enableMini").equalsIgnoreCase("True");
                campaignDetail.enablePopUp = json.getString("enablePopup").equalsIgnoreCase("True");
                campaignDetail.lastModifiedDate = json.getString("lastModifiedDate");

                campaignDetail.shortCode = json.getString("shortCode");
                campaignDetail.referralCode = json.getString("referralCode");
                campaignDetail.isCustomTemplate = json.has("isCustom") && json.getString("isCustom").equals("1");
                String rewardType = json.getString("rewardType");
                // An empty reward type or "0" means no reward.
                campaignDetail.isRewardExists = !TextUtils.isEmpty(rewardType) && !rewardType.equals("0");

                // Share host is the custom domain (scheme and host only), if any
                String host;
                // With no custom domain, a default host is used. Otherwise the domain is cut to
                // its scheme and host, ending in a single "/".
                String customDomain = campaignDetail.customDomain;
                if (TextUtils.isEmpty(customDomain)) {
                    host = "http://r.referrals.example/";
                } else {
                    String domain = customDomain.trim();
                    if (!domain.startsWith("http")) {
                        domain = "http://" + domain;
                    }
                    host = domain.length() > 9 && domain.indexOf("/", 8) != -1 ? domain.substring(0, domain.indexOf("/", 8)) + "/"
                            : domain.endsWith("/") ? domain : domain + "/";
                }
                campaignDetail.shareUrl = host + campaignDetail.shortCode;

                JSONArray socialActions = DeviceInfo.getJsonArray(json, "socialActions");
                campaignDetail = parseSocialActions(campaignDetail, socialActions, campaignDetail.shortCode, host);

                if (json.get("campaignUserTargettingDetails") != null) {
                    JSONArray campaignTargetting = DeviceInfo.getJsonArray(json, "campaignUserTargettingDetails");
                    campaignDetail = parseTargetting(campaignTargetting, campaignDetail);
                }

                // Prepare items lists
                int textcolor = !TextUtils.isEmpty(campaignDetail.offerDescriptionColor) && !campaignDetail.offerDescriptionColor.equals("null") ? Color.parseColor(campaignDetail.offerDescriptionColor) : Color.WHITE;
                campaignDetail.allSocialActions = buildShareItems(campaignDetail.campaignSocialActions, textcolor, campaignDetail.showCustomLink);
                campaignDetail.topSocialActions = limitShareItems(campaignDetail.allSocialActions);

                if (campaignDetail.allSocialActions.size() == 0) {
                    campaignDetail.noSocialActionsFound = true;
                    campaignDetail.noSocialActionsMessage = "You don't have any apps to share this message. \nPlease copy this message and share in any social medias.";
                }

                campaignDetail.userCustomLink = prefs.getUserCustomLink();
                campaignDetails.add(campaignDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyCampaignDetails(null);
    }

    private static CampaignDetail parseSocialActions(CampaignDetail campaignDetails, JSONArray array, String shortCode, String host) {
        ArrayList<SocialAction> actions = new ArrayList<>();
        try {
            for (int iCount = 0; iCount < array.length(); iCount++) {
                JSONObject json = array.getJSONObject(iCount);
                SocialAction action = new SocialAction();
                action.socialActionId = json.getString("socialActionId");
                action.shareMessage = DeviceInfo.decodeText(json.getString("shareMessage"));
                action.socialActionName = json.getString("socialActionName");
                action.shareTitle = DeviceInfo.decodeText(json.getString("shareTitle"));
                action.shareImageUrl = json.getString("shareImageUrl");
                action.displayOrder = Integer.parseInt(json.getString("displayOrder"));
                action.shareUrl = host + shortCode + "/" + action.socialActionId;
                // Image names "null" or "No-Image.png" are treated as no image.
                action.isActionConfirmRequired = json.getString("isActionConfirmedReqired").equalsIgnoreCase("true");
                if (action.shareImageUrl == null || action.shareImageUrl.equals("null") || action.shareImageUrl.equals("No-Image.png")) {
                    action.shareImageUrl = null;
                }

                actions.add(action);

                // A Mail action also gets a GMail twin with the same id, message, URL and order,
                // so that either app can be matched by name.
                if (action.socialActionName.equalsIgnoreCase(Constants.SocialActionType.Mail.toString())) {
                    SocialAction dup = new SocialAction();
                    dup.socialActionName = Constants.SocialActionType.GMail.toString();
                    dup.socialActionId = action.socialActionId;
                    dup.shareMessage = action.shareMessage;
                    dup.shareTitle = action.shareTitle;
                    dup.shareImageUrl = action.shareImageUrl;
                    dup.displayOrder = action.displayOrder;
                    dup.shareUrl = action.shareUrl;
                    dup.isActionConfirmRequired = action.isActionConfirmRequired;
                    actions.add(dup);
                }

                // A CustomLink action switches buildShareItems into listing every installed share
                // target except the known ones that are not configured.
                if (action.socialActionName.equalsIgnoreCase(Constants.SocialActionType.CustomLink.toString()) && action.socialActionId != null) {
                    campaignDetails.showCustomLink = true;
                }
            }

            // The actions are assigned only after the whole array parses. A failure leaves
            // campaignSocialActions as it was.
            campaignDetails.campaignSocialActions = actions;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return campaignDetails;
    }

    /**
     * Target names are matched without regard to case, and unknown names are ignored. If a name
     * appears twice, the later value wins.
     */
    private static CampaignDetail parseTargetting(JSONArray array, CampaignDetail details) {
        String targetName, targetValue;
        try {
            for (int iCount = 0; iCount < array.length(); iCount++) {
                JSONObject json = array.getJSONObject(iCount);
                targetName = json.getString("targetName");
                targetValue = json.getString("targetValue");

                if (targetName.equalsIgnoreCase("Days_After_launch")) {
                    details.daysAfterLaunch = targetValue;
                }

                if (targetName.equalsIgnoreCase("Number_of_Launches")) {
                    details.noOfLaunches = targetValue;
                }

                if (targetName.equalsIgnoreCase("For_Every_NDays")) {
                    details.forEveryNDays = targetValue;
                }

                if (targetName.equalsIgnoreCase("On_RemindMeLater")) {
                    details.onRemindMeLater = targetValue;
                }

                if (targetName.equalsIgnoreCase("Show_Campaign_For")) {
                    details.showCampaignFor = targetValue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return details;
    }

    /**
     * This lists the installed activities that accept a text/plain ACTION_SEND. Each entry is
     * tagged with its configured display order, or 1000 if it is not configured, and the list is
     * then sorted.
     */
    private ArrayList<Items> buildShareItems(List<SocialAction> socialActions, int textColor, boolean isCustomLinkFound) {
        ArrayList<Items> lstItems = new ArrayList<>();
        try {
            PackageManager manager = context.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Get the packages of all configured social actions
            String actionName = null;
            List<String> configuredPackages = new ArrayList<>();
            // A failure here stops collecting further names but keeps those already added.
            try {
                for (int iCount = 0; iCount < socialActions.size(); iCount++) {
                    actionName = socialActions.get(iCount).socialActionName;
                    Constants.SocialActionType shareType = Constants.SocialActionType.fromName(actionName);
                    configuredPackages.add(shareType.packageName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Collect the packages of the known social apps that are not configured
            List<String> otherApps = new ArrayList<>();
            for (Constants.SocialActionType type : Constants.SocialActionType.values()) {
                String packageName = type.packageName;
                if (!configuredPackages.contains(packageName)) {
                    otherApps.add(packageName);
                }
            }

            List<ResolveInfo> resInfo = manager.queryIntentActivities(shareIntent, 0);
            String fbPackageName = Constants.SocialActionType.Facebook.packageName;
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                CharSequence label = info.loadLabel(manager);
                int icon = info.getIconResource();

                // When custom link is given, all installed apps except the unconfigured known ones are added,
                // otherwise only the configured ones
                if (isCustomLinkFound ? !otherApps.contains(packageName) : configuredPackages.contains(packageName)) {
                    Items item = new Items(icon, label.toString(), packageName, className, configuredPackages.contains(packageName) ? getDisplayOrder(socialActions, packageName) : 1000, textColor);
                    lstItems.add(item);
                }

                // If the list has facebook, then add app invite also
                if (fbPackageName.equals(packageName) && configuredPackages.contains(Constants.SocialActionType.AppInvite.packageName) && DeviceInfo.isAppInviteAvailable()) {
                    Items inviteItem = new Items(icon, "App Invites", Constants.SocialActionType.AppInvite.packageName, className, configuredPackages.contains(packageName) ? getDisplayOrder(socialActions, packageName) : 1000, textColor);
                    lstItems.add(inviteItem);
                }
            }

            try {
                // Resolve Instagram with an image share intent
                if (configuredPackages.contains(Constants.SocialActionType.Instagram.packageName)) {
                    Intent instaIntent = new Intent(Intent.ACTION_SEND);
                    instaIntent.setType("image/*");
                    instaIntent.setPackage(Constants.SocialActionType.Instagram.packageName);
                    ResolveInfo resolve = manager.queryIntentActivities(instaIntent, 0).get(0);
                    String packageName = resolve.activityInfo.packageName;
                    String className = resolve.activityInfo.name;
                    CharSequence label = resolve.loadLabel(manager);
                    int icon = resolve.getIconResource();

                    Items item = new Items(icon, label.toString(), packageName, className, getDisplayOrder(socialActions, packageName), textColor);
                    lstItems.add(item);
                }
            } catch (Exception ignored) {
            }

            // Based on the display order, sort the media
            Collections.sort(lstItems, new Comparator<Items>() {
                public int compare(Items o1, Items o2) {
                    return Integer.compare(o1.displayOrder, o2.displayOrder);
                }
            });

        } catch (Exception e) {
        }

        return lstItems;
    }

    /**
     * The default is 1000 when no configured action matches the package or the lookup throws.
     */
    private static int getDisplayOrder(List<SocialAction> socialActions, String pkgName) {
        int order = 1000;
        try {
            for (int iCount = 0; iCount < socialActions.size(); iCount++) {
                if (socialActions.get(iCount).socialActionName.equalsIgnoreCase(Constants.SocialActionType.fromPackage(pkgName).name())) {
                    order = socialActions.get(iCount).displayOrder;
                    break;
                }
            }
        } catch (Exception e) {
            order = 1000;
        }
        return order;
    }

    private static ArrayList<Items> limitShareItems(ArrayList<Items> lstShareItems) {
        ArrayList<Items> topItems = new ArrayList<>();
        // The bound iCount <= 5 keeps indices 0 through 5. For example, 9 items yield 6.
        for (int iCount = 0; iCount < lstShareItems.size() && iCount <= 5; iCount++) {
            topItems.add(lstShareItems.get(iCount));
        }
        return topItems;
    }

    /**
     * "copyclicked" is a pseudo package name. It starts no share activity and only records the
     * social action.
     */
    public void copiedToClipboard(CampaignDetail details) {
        invokeInvite(details, "copyclicked", null);
    }

    public void invokeInvite(CampaignDetail details, String pckgName, ComponentName component) {
        try {
            Intent share = new Intent();
            share.setComponent(component);
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");

            Constants.SocialActionType type = Constants.SocialActionType.fromPackage(pckgName);
            SocialAction action = new SocialAction();
            String socialActionName, socialActionId = null, shareMsg = null, shareUrl, refCode;

            if (type != null) {
                action = DeviceInfo.findSocialActionByName(details.campaignSocialActions, type.toString());
            }

            // If the package is not a configured social action, share with the custom link
            if (type != null && action != null) {
                socialActionName = type.toString();
                socialActionId = action.socialActionId;
                shareUrl = action.shareUrl;
                refCode = details.referralCode;
            } else {
                socialActionName = DeviceInfo.getSocialActionName(details.allSocialActions, pckgName);
                action = details.campaignSocialActions.get(0);
                socialActionId = DeviceInfo.getSocialActionId(details.campaignSocialActions, Constants.SocialActionType.CustomLink);
                shareUrl = details.shareUrl;
                refCode = details.referralCode;
            }

            // App Invite is a different algorithm
            if (pckgName.equals(Constants.SocialActionType.AppInvite.packageName)) {
                // The App Invite path casts the context to Activity, so it needs an
                // Activity-backed instance.
                DeviceInfo.shareImage(shareUrl, action.shareImageUrl, (Activity) context);
            } else {
                // Append custom link, if any
                String customLink = prefs.getUserCustomLink();
                // When the message has the SHARE_URL placeholder, it receives the URL plus
                // "/customLink", if one exists, padded with spaces. SHARE_CODE is replaced only in
                // this branch. Without the placeholder, the URL is appended.
                if (action.shareMessage != null && action.shareMessage.contains("SHARE_URL")) {
                    shareMsg = action.shareMessage.replaceAll("SHARE_URL", " " + shareUrl + (!TextUtils.isEmpty(customLink) ? ("/" + customLink) : "") + " ").replaceAll("SHARE_CODE", " " + refCode + " ");
                } else {
                    shareMsg = action.shareMessage + " " + shareUrl + (!TextUtils.isEmpty(customLink) ? ("/" + customLink) : "");
                }

                // Remove multiple spaces given in share message
                shareMsg = shareMsg.replaceAll("  ", " ");

                // Invite contacts and copy do not start a share activity
                if (!pckgName.equals(Constants.SocialActionType.InviteContacts.packageName) && !pckgName.equals("copyclicked")) {
                    share.putExtra(Intent.EXTRA_TEXT, shareMsg);
                    // Mail targets get the share title as subject and the rfc822 type.
                    if (socialActionName.equalsIgnoreCase(Constants.SocialActionType.Mail.name()) || socialActionName.equalsIgnoreCase(Constants.SocialActionType.GMail.name())) {
                        share.putExtra(Intent.EXTRA_SUBJECT, action.shareTitle);
                        share.setType("message/rfc822");
                    }

                    // Share image, if any
                    String imagePath = null;
                    if (socialActionName.equalsIgnoreCase(Constants.SocialActionType.Instagram.name()) && !TextUtils.isEmpty(imagePath)) {
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
                    }

                    if (socialActionName.equalsIgnoreCase(Constants.SocialActionType.Pinterest.name()) && !TextUtils.isEmpty(imagePath)) {
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
                    }

                    if (socialActionName.equalsIgnoreCase(Constants.SocialActionType.Twitter.name()) && !TextUtils.isEmpty(imagePath)) {
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
                    }

                    if (socialActionName.equalsIgnoreCase(Constants.SocialActionType.WhatsApp.name()) && !TextUtils.isEmpty(imagePath)) {
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
                    }

                    context.startActivity(share);
                }
            }

            // Record social activity
            try {
                // Recording runs after the share attempt. For the App Invite path, shareMsg is
                // still null here.
                RecordSocialActionsRequest socialActionsRequest = new RecordSocialActionsRequest(context, buildSocialActionData(socialActionId, details.campaignId, details.shortCode, shareMsg));
                enqueueRequest(socialActionsRequest);
                processRequestQueue();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the current session, resets all instance data and clears the stored preferences.
     * Call before the user logs out from the app.
     */
    public void logout() {
        // This resets the queue, session flags and static address fields, and clears every stored
        // preference. That includes the first launch date, the launch count and referrer data. The
        // instance and its listeners stay in place.
        requestQueue.clear();
        GetCampaignRequest.fetchedThisSession = false;
        AddressInfo.city = "";
        AddressInfo.state = "";
        AddressInfo.country = "";
        AddressInfo.postalCode = "";
        AddressInfo.locality = "";

        userDetails = null;
        initStarted = false;
        hasSession = false;
        requestInProgress = false;
        campaignStatsId = null;

        prefs.editor.clear();
        prefs.editor.apply();
    }

    // ================================ Receiver Component ==========================================

    public static void setReferrerKey(Context context, String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");

            /* Format is [AvKey]-[referralCode] */
            String[] referralData;
            String[] params = url.split("&");
            for (String param : params) {
                referralData = param.split("=");

                // Read avclk
                if (referralData.length > 1 && referralData[0].equals("avclk") && !TextUtils.isEmpty(referralData[1])) {
                    String clickId = referralData[1].trim();
                    String[] refAttributes = clickId.split("-");

                    // Set the referrer key
                    if (refAttributes.length > 0 && !TextUtils.isEmpty(refAttributes[0])) {
                        clickId = refAttributes[0].trim();

                        // Store the referrer key in the shared preference
                        PrefsStore prefs = PrefsStore.getInstance(context);
                        prefs.put("referrer_key", clickId);
                    }

                    // Set the referral code
                    if (refAttributes.length > 1 && !TextUtils.isEmpty(refAttributes[1])) {
                        clickId = refAttributes[1].trim();
                        PrefsStore prefs = PrefsStore.getInstance(context);
                        prefs.put("referral_code", clickId);
                    }

                    // Submit the new referral key to the server
                    CyveRia cyveRia = CyveRia.getInstance();
                    if (cyveRia != null && cyveRia.prefs.getUserKey() != null) {
                        CyveRia.getInstance(context).updateReferrerKey(null);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every queued request is failed with code -103 before the queue is emptied.
     */
    protected final void notifyRequestListeners() {
        CyveRia cyveRia = instance;
        for (int i = 0; i < requestQueue.requests.size(); i++) {
            requestQueue.requests.get(i).handleError(-103, null, cyveRia);
        }
        requestQueue.clear();
    }

    protected final void loadRequestQueue() {
        requestQueue.load(context);
    }

    // ======================================= Listener Setters and Executors =======================

    /**
     * Sets the listener that will be called when the session is initialized successfully or on error.
     *
     * @param listener the listener
     */
    public void setCyveRiaSessionInitListener(CyveRiaSessionInitListener listener) {
        sessionInitListener = listener;
    }

    /**
     * Sets the listener that will be called when the campaign details are loaded successfully or on error
     *
     * @param listener The listener
     */
    public void setCampaignDetailsReadyListener(CampaignDetailsReadyListener listener) {
        campaignDetailsListener = listener;
    }

    /**
     * Sets the listener that will be called when the referrer key is updated successfully or on error
     *
     * @param listener The listener to be notified
     */
    public void setUpdateReferrerKeyListener(UpdateReferrerKeyListener listener) {
        referrerKeyListener = listener;
    }

    /**
     * Sets the listener that will be called when the conversion event is submitted successfully
     * or on error. This applies to both saveConversionEvent and claimSignUpReward APIs.
     *
     * @param listener The listener to be notified
     */
    public void setConversionEventListener(ConversionEventListener listener) {
        conversionEventListener = listener;
    }

    /**
     * Sets the listener that will be called when the campaign terms are loaded successfully or on error
     *
     * @param listener The listener that has to be notified
     */
    public void setCampaignTermsReadyListener(CampaignTermsReadyListener listener) {
        campaignTermsListener = listener;
    }

    /**
     * Sets the listener that should be executed when the submitReferralCode api executes successfully
     * or on error
     *
     * @param listener the listener
     */
    public void setSubmitReferralCodeListener(SubmitReferralCodeListener listener) {
        submitReferralListener = listener;
    }

    /**
     * Sets the listener that should be executed when the updateUserInfo api executes successfully
     * or on error
     *
     * @param listener The listener to be notified
     */
    public void setUpdateUserInfoListener(UpdateUserInfoListener listener) {
        updateUserInfoListener = listener;
    }

    /**
     * Sets the listener that is to be called when the setCustomUrl api executes successfully
     * or on error
     *
     * @param listener The listener to be notified
     */
    public void setCustomUrlListener(CustomUrlListener listener) {
        customUrlListener = listener;
    }

    /**
     * Sets the listener that is to be called when the reward balance details are loaded successfully
     * or on error
     *
     * @param listener The listener to be notified
     */
    public void setUserBalanceListener(UserBalanceListener listener) {
        userBalanceListener = listener;
    }

    /**
     * Sets the listener that is to be called when the user coupons are loaded successfully
     * or on error
     *
     * @param listener The listener to be notified
     */
    public void setUserCouponsListener(UserCouponsListener listener) {
        userCouponsListener = listener;
    }

    /**
     * Sets the listener that is to be called when the coupon pool details are loaded successfully
     * or on error
     *
     * @param listener The listener to be notified
     */
    public void setCouponPoolsListener(CouponPoolsListener listener) {
        couponPoolsListener = listener;
    }

    /**
     * Sets the listener to be notified when the coupon redeem request executes successfully
     * or on error
     *
     * @param listener The listener to be notified
     */
    public void setCouponRedeemListener(CouponRedeemListener listener) {
        couponRedeemListener = listener;
    }

    /**
     * Sets the listener to be notified when the get all friends details request executes successfully
     * or on error
     *
     * @param listener The listener to be notified
     */
    public void setGetFriendsListener(GetFriendsListener listener) {
        getFriendsListener = listener;
    }

    /**
     * initStarted is cleared on both success and failure, so a later init or startSession can
     * begin again. The listener fires once.
     */
    protected final void finishInit(boolean isSuccess, JSONObject response, String error) {
        initStarted = false;
        if(sessionInitListener!=null) {
            sessionInitListener.onInitFinished(isSuccess, response, error);
            sessionInitListener = null;
        }
    }

    /**
     * Each notify method below calls its listener at most once and then clears it, so later
     * responses go nowhere until a new listener is set.
     */
    protected final void notifyReferrerKeyUpdate(boolean isSuccess, String error) {
        if(referrerKeyListener!=null) {
            referrerKeyListener.onUpdateFinished(isSuccess, error);
            referrerKeyListener = null;
        }
    }

    /**
     * Delivery waits while init is running without a session. The listener is cleared after one
     * delivery.
     */
    protected final void notifyReferrerDetails() {
        if(referrerDetailsListener!=null && (hasSession || !initStarted)) {
            JSONObject refDetails = buildReferrerDetails();
            referrerDetailsListener.onReferrerDetailsReady(refDetails);
            referrerDetailsListener = null;
        }
    }

    protected final void notifyCampaignDetails(String error) {
        if(campaignDetailsListener!=null) {
            ArrayList<CampaignDetail> campaigns = new ArrayList<>();

            // A specific type yields at most one campaign. All or null hands over the live
            // campaignDetails list itself.
            if (growthHackType!=null && (growthHackType != Constants.GrowthHackType.All)) {
                CampaignDetail campaign = DeviceInfo.findCampaign(growthHackType, campaignDetails);
                if (campaign != null) {
                    campaigns.add(campaign);
                }
            } else {
                campaigns = campaignDetails;
            }

            boolean imagesRefreshed = false;
            CampaignDetail details = DeviceInfo.findCampaign(Constants.GrowthHackType.Word_of_Mouth, campaigns);

            // The images-refreshed flag of the Word_of_Mouth campaign is read before it is marked,
            // so the caller sees its value as it was before this call.
            if (details != null) {
                imagesRefreshed = prefs.preferences.getBoolean("should_refresh_images_" + details.campaignId, false);
                prefs.markImagesRefreshed(details.campaignId);
            }
            campaignDetailsListener.onCampaignDetailsReady(campaigns, imagesRefreshed, error);
            campaignDetailsListener = null;
            // The filter is cleared so that a later notify, without a new getCampaigns call,
            // reports all campaigns.
            growthHackType = null;
        }
    }

    protected final void notifySubmitReferral(boolean isSuccess, String error) {
        if(submitReferralListener!=null) {
            submitReferralListener.onResponse(isSuccess, error);
            submitReferralListener = null;
        }
    }

    protected final void notifyUpdateUserInfo(boolean isSuccess, String error) {
        if(updateUserInfoListener!=null) {
            updateUserInfoListener.onResponse(isSuccess, error);
            updateUserInfoListener = null;
        }
    }

    protected final void notifyConversionEvent(boolean isSuccess, String campaignId, String error) {
        if(conversionEventListener!=null) {
            conversionEventListener.onResponse(isSuccess, campaignId, error);
            conversionEventListener = null;
        }
    }

    protected final void notifyCampaignTerms(String terms, String error) {
        if(campaignTermsListener!=null) {
            campaignTermsListener.onCampaignTermsReady(terms, error);
            campaignTermsListener = null;
        }
    }

    protected final void notifyCustomUrl(boolean isSuccess, String error) {
        if(customUrlListener!=null) {
            customUrlListener.onCustomUrlSet(isSuccess, error);
            customUrlListener = null;
        }
    }

    protected final void notifyRewardDetails(JSONObject rewards, String error) {
        if(userBalanceListener!=null) {
            userBalanceListener.onGetRewardDetails(rewards, error);
            userBalanceListener = null;
        }
    }

    protected final void notifyCoupons(boolean isSuccess, JSONArray coupon, String error) {
        if(userCouponsListener!=null) {
            userCouponsListener.onGetCoupons(isSuccess, coupon, error);
            userCouponsListener = null;
        }
    }

    protected final void notifyCouponPools(JSONObject pools, String error) {
        if(couponPoolsListener !=null) {
            couponPoolsListener.onGetCouponPools(pools, error);
            couponPoolsListener = null;
        }
    }

    protected final void notifyRedeem(JSONObject redeem, String error) {
        if(couponRedeemListener!=null) {
            couponRedeemListener.onResponse(redeem, error);
            couponRedeemListener = null;
        }
    }

    protected final void notifyFriends(JSONObject friends, String error) {
        if(getFriendsListener!=null) {
            getFriendsListener.onGetFriends(friends, error);
            getFriendsListener = null;
        }
    }

    /************************************* Interface Definition   ***************************************/

    public interface CyveRiaSessionInitListener {
        public void onInitFinished(boolean isSuccess, JSONObject response, String error);
    }

    public interface UpdateReferrerKeyListener {
        public void onUpdateFinished(boolean isSuccess, String error);
    }

    public interface ReferrerDetailsReadyListener {
        public void onReferrerDetailsReady(JSONObject referrerDetails);
    }

    public interface CampaignDetailsReadyListener {
        public void onCampaignDetailsReady(ArrayList<CampaignDetail> campaigns, boolean areImagesRefreshed,String error);
    }

    public interface SubmitReferralCodeListener {
        public void onResponse(boolean isSuccess, String message);
    }

    public interface UpdateUserInfoListener {
        public void onResponse(boolean isSuccess, String error);
    }

    public interface ConversionEventListener {
        public void onResponse(boolean isSuccess, String eventType, String error);
    }

    public interface CampaignTermsReadyListener {
        public void onCampaignTermsReady(String termsUrl, String error);
    }

    public interface CustomUrlListener {
        public void onCustomUrlSet(boolean isSuccess, String error);
    }

    public interface UserBalanceListener {
        public void onGetRewardDetails(JSONObject rewardDetails, String error);
    }

    public interface UserCouponsListener {
        public void onGetCoupons(boolean isSuccess, JSONArray coupon, String error);
    }

    public interface CouponPoolsListener {
        public void onGetCouponPools(JSONObject couponPoolDetailsArray, String error);
    }

    public interface CouponRedeemListener {
        public void onResponse(JSONObject response, String errorMessage);
    }

    public interface GetFriendsListener {
        public void onGetFriends(JSONObject friends, String error);
    }

    /************************************* API Request Executor   ***************************************/

    private final class RequestTask extends AsyncTask<Void, Void, ApiResponse> {
        /**
         * This sends one request in the background and routes the result back on the UI thread.
         */
        BaseRequest request;
        private RequestTask(BaseRequest request) {
            this.request = request;
        }
        protected final ApiResponse doInBackground(Void... params) {
            new StringBuilder().append(request.buildUrl()).append(request.params);

            ApiResponse response;
            // Requests that report usesRiHost are sent through sendRi, and all others through
            // send. Both get a starting argument of 0.
            if (request.usesRiHost()) {
                response = requestExecutor.sendRi(request, 0);
            } else {
                response = requestExecutor.send(request, 0);
            }
            return response;
        }

        /**
         * This runs on the UI thread. A status other than 200 goes to handleError and 200 goes to
         * handleResponse. Only when a response object exists is requestInProgress cleared and the
         * next request dispatched.
         */
        protected final void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            if (response != null) {
                if (response.body != null) {
                    DeviceInfo.logDebug();
                }
                if (response.statusCode != HttpURLConnection.HTTP_OK) {
                    request.handleError(response.statusCode, response.message, CyveRia.getInstance());
                } else {
                    request.handleResponse(response, CyveRia.getInstance());
                }
                requestInProgress = false;
                processRequestQueue();
            }
        }
    }
}
