/*
 * Drives the SDK through session setup and its failure paths, each test starting from the fresh
 * device that the base class builds before it runs. Tests that need a referrer first register Ann
 * through referrerOf, call newDevice to drop her state, then start Ben with her referral code and
 * click id given as an install referrer, through setReferrerKey or in UserDetails. Other tests
 * change CyveRia.config.apiKey or preferences to reach refused, disabled and failed answers, then
 * check the queue, currentRequest and the preference keys the SDK writes. After each test,
 * noInstallReferrer clears the referrer set through InstallReferrerClient.
 */
package com.cyveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.installreferrer.api.InstallReferrerClient;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 6: the session, referrer keys and attribution, the state calls, logout and the
 * failed-request retry.
 */
public class SessionTest extends SdkTestBase {

    /**
     * The install referrer is set through a static call, so clearing it after every test keeps one
     * test's referrer from reaching the next first launch.
     */
    @After
    public void noInstallReferrer() {
        InstallReferrerClient.setInstallReferrer(null);
    }

    /** A registered user's referral code and click id, read from the campaigns it gets. */
    private String[] referrerOf(String name) {
        // getCampaigns only returns Ann's own referral code once her session has started.
        startSession(user(name));
        CampaignDetail campaign = campaigns(Constants.GrowthHackType.Word_of_Mouth).get(0);
        // Element 0 is the referral code and element 1 the short code; callers build a referrer as
        // "avclk=" + click id + "-" + code, so ann[1] goes before the hyphen.
        return new String[]{campaign.referralCode, campaign.shortCode};
    }

    @Test
    public void initRegistersTheUserAndSendsStatsAndProfile() {
        JSONObject details = startSession(user("Ann"));
        // startSession has already asserted success, no error and a started session; here the
        // returned details must carry the same user key the SDK keeps.
        assertEquals(sdk.getUserKey(), details.optString("userKey"));
        // A first launch saves its date and a launch count of 1.
        assertNotNull(sdk.prefs.preferences.getString("first_launch_date", null));
        assertEquals(1, sdk.prefs.preferences.getInt("launch_count", 0));
        // After the campaigns, the user stats and the device profile go out.
        await(() -> sdk.prefs.preferences.getLong("last_user_stats_time", 0) > 0 && sdk.prefs.preferences.getString("dev_profile", null) != null);
        assertFalse(sdk.isReferredUser());
    }

    @Test
    public void installReferrerOnFirstLaunchAttributesTheUser() throws Exception {
        // Ann's codes come from her own session, so newDevice must clear her state before Ben
        // starts as another install.
        String[] ann = referrerOf("Ann");
        newDevice();
        InstallReferrerClient.setInstallReferrer("avclk=" + ann[1] + "-" + ann[0]);
        startSession(user("Ben"));
        // Only the click id is saved as referrer_key; the referral code after the hyphen is what
        // getReferrerRefCode returns.
        assertEquals(ann[1], sdk.prefs.preferences.getString("referrer_key", null));
        assertTrue(sdk.isReferredUser());
        assertTrue(sdk.isAttributionConfirmed());
        assertEquals(ann[0], sdk.getReferrerRefCode());
    }

    /** The error that init gives Ann's session. */
    private String initError() {
        // Only suits inits expected to fail: on success the listener gets a null error and await
        // fails after 30 seconds.
        AtomicReference<String> error = new AtomicReference<>();
        sdk.init(user("Ann"), (success, details, e) -> error.set(e));
        await(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void initWithoutApiKeyReportsTheError() {
        // Removing the API key from the app's manifest metadata makes init fail before any user
        // key is saved.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.remove("com.cyveria.sdk.CyveRiaApiKey");
        assertEquals("CyveRia API Key cannot be null. Make sure you have provided the API Key in the Manifest", initError());
        assertNull(sdk.getUserKey());
    }

    @Test
    public void changedApiKeyLogsThePreviousUserOut() {
        startSession(user("Ann"));
        String annKey = sdk.getUserKey();
        // A different key between two sessions of the same user makes the second init register
        // again, and the new key is saved as api_key.
        CyveRia.config.apiKey = "cyveria-example-key";
        startSession(user("Ann"));
        assertNotEquals(annKey, sdk.getUserKey());
        assertEquals("cyveria-example-key", sdk.prefs.preferences.getString("api_key", null));
    }

    @Test
    public void refusedInitReportsTheServerError() {
        // The server's error message reaches the listener unchanged.
        CyveRia.config.apiKey = "unknown-key";
        assertEquals("Unauthorized Request.", initError());
        assertFalse(sdk.isSessionInitialized());
    }

    @Test
    public void registrationAnsweredWithoutAUserKeyFailsTheInit() throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The listener is set directly because handleResponse is called here without any init.
        sdk.sessionInitListener = (success, details, e) -> result.set(new Object[]{success, e});
        ApiResponse response = new ApiResponse(200);
        // A 200 answer whose userKey is the text "null" must still fail the init.
        response.body = new JSONObject().put("Message", "Success").put("userKey", "null").put("referrerCode", "null");
        new RegisterUserRequest(context, user("Ann")).handleResponse(response, sdk);
        assertEquals(false, result.get()[0]);
        assertEquals("SDK not initialized.", result.get()[1]);
        assertFalse(sdk.isSessionInitialized());
    }

    @Test
    public void disabledAppDisablesTheSdk() {
        // With this key init reports no active campaigns, and the SDK saves is_sdk_disabled.
        CyveRia.config.apiKey = "cyveria-disabled-key";
        assertEquals("You have no active campaigns at this moment.", initError());
        assertTrue(sdk.prefs.preferences.getBoolean("is_sdk_disabled", false));
        // Every request but the init is refused while the SDK is disabled.
        AtomicReference<String> refused = new AtomicReference<>();
        sdk.getCampaignTerms("101", (terms, e) -> refused.set(e));
        // The refusal is read without await, so it is delivered at once, with no request sent.
        assertEquals("SDK is disabled", refused.get());
        // So is the init, for 30 days.
        assertEquals("SDK is disabled", initError());
        // Moving sdk_disable_date back 31 days (31 × 86,400,000 ms) passes the 30-day limit, so
        // the next init is sent and becomes currentRequest.
        sdk.prefs.saveLong("sdk_disable_date", System.currentTimeMillis() - 31 * 86400000L);
        sdk.init(user("Ann"), (success, details, e) -> { });
        assertTrue(sdk.currentRequest instanceof InitRequest);
    }

    @Test
    public void queueKeepsTheLast25RequestsAndSendsTheInitFirst() {
        // Enqueues 26 requests with campaign ids "0" to "25".
        for (int i = 0; i < 26; i++)
            sdk.enqueueRequest(new CampaignTermsRequest(context, String.valueOf(i)));
        assertEquals(25, sdk.requestQueue.requests.size());
        // With at most 25 kept, the oldest, "0", was dropped, so "1" is first.
        assertEquals("1", sdk.requestQueue.getFirstRequest().params.optString("campaignid"));
        sdk.init(user("Ann"), (success, details, e) -> { });
        assertTrue(sdk.currentRequest instanceof InitRequest);
        // Init becomes currentRequest at once, and the queue then holds 24, one fewer than the 25
        // it held before.
        assertEquals(25, sdk.requestQueue.requests.size() + 1);
    }

    @Test
    public void setReferrerKeyParsesAndRegistersAnUnconfirmedUserAgain() throws Exception {
        String[] ann = referrerOf("Ann");
        newDevice();
        startSession(user("Ben"));
        assertFalse(sdk.isReferredUser());
        // The pcode part of the referrer sets the static productCodeSet; getProductCode keeps only
        // what comes before its hyphen, so "P100-x" gives "P100".
        CyveRia.setReferrerKey(context, "avclk=" + ann[1] + "-" + ann[0] + "&pcode=P100-x");
        assertEquals(ann[1], sdk.prefs.preferences.getString("referrer_key", null));
        assertEquals(ann[0], sdk.getReferrerRefCode());
        assertTrue(CyveRia.productCodeSet);
        // Ben was registered without a referrer, so attribution is confirmed only after work done
        // in the background; await runs the main looper until then.
        await(() -> sdk.isAttributionConfirmed());
        assertTrue(sdk.isReferredUser());
        assertEquals(ann[1], sdk.getClickId("avclk=" + ann[1] + "-" + ann[0]));
        assertEquals("P100", sdk.getProductCode("avclk=" + ann[1] + "-" + ann[0] + "&pcode=P100-x"));
        // A referrer with no avclk part gives no click id.
        assertNull(sdk.getClickId("utm_source=google-play"));
    }

    @Test
    public void checkAttributionAsksTheServerThenReusesTheSavedAnswer() throws Exception {
        String[] ann = referrerOf("Ann");
        newDevice();
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // No session is started on this device; the check still reaches the server.
        sdk.checkAttribution(ann[0], (response, error) -> answer.set(response));
        await(() -> answer.get() != null);
        assertTrue(answer.get().optBoolean("hasReferrer"));
        assertEquals("Ann", answer.get().optString("referrerName"));
        // Nothing changed: the saved answer comes back at once, with no request.
        AtomicReference<JSONObject> again = new AtomicReference<>();
        sdk.checkAttribution(ann[0], (response, error) -> again.set(response));
        // The second answer for the same code arrives synchronously and matches the first.
        assertEquals(answer.get().toString(), again.get().toString());
        assertNull(sdk.currentRequest);
        // Another code is asked again.
        again.set(null);
        sdk.checkAttribution("ZZZZZZ", (response, error) -> again.set(response));
        // A code not asked before is not answered at once; the answer comes from a new request.
        assertNull(again.get());
        await(() -> again.get() != null);
        assertFalse(again.get().optBoolean("hasReferrer"));
    }

    @Test
    public void referrerDetailsAndStateOfAReferredUser() throws Exception {
        String[] ann = referrerOf("Ann");
        newDevice();
        UserDetails ben = user("Ben");
        // The referral code is given in UserDetails instead of a referrer string.
        ben.setReferralCode(ann[0]);
        startSession(ben);
        AtomicReference<JSONObject> details = new AtomicReference<>();
        // With the session already started, getReferrerDetails answers synchronously.
        sdk.getReferrerDetails(details::set);
        assertTrue(details.get().getBoolean("hasReferrer"));
        assertEquals("Ann", details.get().getString("referrerName"));
        assertEquals(ann[0], details.get().getString("referrerCode"));
        assertEquals(sdk.getUserKey(), details.get().getString("userKey"));
        assertTrue(details.get().getBoolean("isReferrerConfirmed"));
        assertEquals("1", sdk.getAttributionSetting());
        assertFalse(sdk.isExistingUser());
        sdk.setExistingUser();
        // setExistingUser turns isExistingUser from false to true.
        assertTrue(sdk.isExistingUser());
    }

    @Test
    public void referrerDetailsWaitForARunningInit() {
        AtomicReference<JSONObject> details = new AtomicReference<>();
        sdk.init(user("Ann"), (success, d, error) -> { });
        sdk.getReferrerDetails(details::set);
        // Init is still in flight, so the listener is held and not called yet; await then runs
        // until init ends and it is answered.
        assertNull(details.get());
        await(() -> details.get() != null);
        assertEquals(sdk.getUserKey(), details.get().optString("userKey"));
    }

    @Test
    public void logoutClearsTheQueueStateAndPreferences() {
        startSession(user("Ann"));
        // Leaves a request queued or in flight for logout to drop.
        sdk.getCampaignTerms("101", (terms, error) -> { });
        sdk.logout();
        assertTrue(sdk.requestQueue.requests.isEmpty());
        assertNull(sdk.currentRequest);
        assertNull(sdk.getUserKey());
        assertFalse(sdk.isSessionInitialized());
        assertTrue(sdk.campaigns.isEmpty());
        // Logout leaves no preference at all, not only the user's.
        assertTrue(sdk.prefs.preferences.getAll().isEmpty());
    }

    @Test
    public void failedRequestIsKeptAndSentAgainOnTheNextStart() throws Exception {
        startSession(user("Ann"));
        // Swapping in a refused key makes the conversion event fail with the server's error, and
        // the request is kept as JSON in failed_requests with its request_type.
        CyveRia.config.apiKey = "unknown-key";
        AtomicReference<String> error = new AtomicReference<>();
        sdk.saveConversionEvent("Install", null, null, null, null, (success, message, e) -> error.set(e));
        await(() -> error.get() != null);
        assertEquals("Unauthorized Request.", error.get());
        JSONArray kept = new JSONArray(sdk.prefs.preferences.getString("failed_requests", null));
        assertEquals("SaveConversionEvent", kept.getJSONObject(0).getString("request_type"));

        // The next start restores it in the queue, and it is sent once the session runs.
        CyveRia.config.apiKey = null;
        // Only the instance is dropped, not the preferences as newDevice would, so the new SDK
        // still finds failed_requests and restores the event into its queue.
        CyveRia.instance = null;
        sdk = CyveRia.getInstance(context, new Config());
        await(() -> sdk.requestQueue.containsType(ConversionEventRequest.class));
        // The restored request carries a pendingId of 0.
        assertEquals(Integer.valueOf(0), sdk.requestQueue.getFirstRequest().pendingId);
        startSession(user("Ann"));
        // Once the restored event is sent with a started session, failed_requests is removed.
        await(() -> sdk.prefs.preferences.getString("failed_requests", null) == null);
    }

    @Test
    public void requestsThatFailAsRefusedAreNotKept() {
        startSession(user("Ann"));
        sdk.prefs.saveBoolean(true, "is_sdk_disabled");
        // Today's disable date is within the 30 days, so requests are refused.
        sdk.prefs.saveLong("sdk_disable_date", System.currentTimeMillis());
        AtomicReference<String> error = new AtomicReference<>();
        sdk.saveConversionEvent("Install", null, null, null, null, (success, message, e) -> error.set(e));
        // The refusal reaches the listener synchronously.
        assertEquals("SDK is disabled", error.get());
        // A refusal is not kept for a retry, and nothing becomes currentRequest.
        assertNull(sdk.prefs.preferences.getString("failed_requests", null));
        assertSame(null, sdk.currentRequest);
    }
}
