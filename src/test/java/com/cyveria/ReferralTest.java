/*
 * Checks the referral side of the SDK with two users. The first user starts a session and her
 * Word_of_Mouth referral code is read; leaveDevice then takes her saved state as a map and the
 * second user starts a session, and returnTo later brings the first user's state back. Helpers
 * make each asynchronous call, hold its callback values in an AtomicReference and wait until it is
 * filled. The tests cover code submission and customisation, user info updates, conversions,
 * rewards, the saved balance, coupons and pools, friends and submitted URLs.
 */
package com.cyveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 12 to 20: referral codes, user info, conversions, rewards, balance, coupons, friends, URLs.
 */
public class ReferralTest extends SdkTestBase {
    /**
     * The first user's state from leaveDevice, passed to returnTo so later calls act for her.
     */
    private Map<String, ?> annDevice;
    private String annCode;

    /** Ann registers on her device; Ben then starts his session on another one. */
    private void annThenBen() throws Exception {
        startSession(user("Ann"));
        annCode = campaigns(Constants.GrowthHackType.Word_of_Mouth).get(0).referralCode;
        annDevice = leaveDevice();
        startSession(user("Ben"));
    }

    private Object[] submit(String code) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Index 0 holds success, 1 the details and 2 the error.
        sdk.submitReferralCode(code, (success, details, error) -> result.set(new Object[]{success, details, error}));
        await(() -> result.get() != null);
        return result.get();
    }

    private Object[] convert(String event) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        sdk.saveConversionEvent(event, null, null, null, null, (success, message, error) -> result.set(new Object[]{success, message, error}));
        await(() -> result.get() != null);
        return result.get();
    }

    /** Ben joins with Ann's code and signs up; then Ann opens her app again. */
    private void benSignsUpWithAnnsCode() throws Exception {
        annThenBen();
        // The code is accepted before SignUp, so the conversion credits the first user, whose
        // device is then restored.
        assertEquals(true, submit(annCode)[0]);
        assertEquals(true, convert("SignUp")[0]);
        returnTo(annDevice);
    }

    private JSONObject balance() {
        AtomicReference<JSONObject> result = new AtomicReference<>();
        sdk.getUserRewardDetail("101", (details, error) -> result.set(details));
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void submitReferralCode() throws Exception {
        annThenBen();
        assertEquals("Failed to apply Referral Code. Referral Code is empty.", submit("")[2]);
        assertEquals("Invalid Referral Code. Referral Code can contain characters from a-z, A-Z, 0-9 or - only.", submit("AB--C")[2]);
        // An unknown code answers false with an error and leaves the user unreferred.
        Object[] unknown = submit("NOPE42");
        assertEquals(false, unknown[0]);
        assertNotNull(unknown[2]);
        assertFalse(sdk.isReferredUser());

        Object[] accepted = submit(annCode);
        assertEquals(true, accepted[0]);
        assertNull(accepted[2]);
        // The accepted details carry hasReferrer and the referrer's name.
        assertTrue(((JSONObject) accepted[1]).getBoolean("hasReferrer"));
        assertEquals("Ann", ((JSONObject) accepted[1]).getString("referrerName"));
        assertTrue(sdk.isReferredUser());
        // The same code is refused the second time because the user already has a referrer.
        assertEquals("Failed to apply Referral Code : User already attributed.", submit(annCode)[2]);
    }

    @Test
    public void customizeReferralCode() throws Exception {
        // The nanoTime remainder makes the code differ between runs; "A" plus at most eight digits
        // uses letters and digits only.
        String tag = "A" + System.nanoTime() % 100000000L;
        annThenBen();
        AtomicReference<Object[]> result = new AtomicReference<>();
        sdk.customizeReferralCode("ab-c", (success, error) -> result.set(new Object[]{success, error}));
        // A dash is refused for custom codes, and the error arrives at once, without waiting.
        assertEquals("Invalid Referral Code. Referral Code can contain characters from a-z, A-Z or 0-9 only.", result.get()[1]);

        CampaignDetail campaign = campaigns(Constants.GrowthHackType.Word_of_Mouth).get(0);
        // Kept from before the change, because the new short code is the custom code, a dash and
        // this old value.
        String tail = campaign.shortCode;
        result.set(null);
        sdk.customizeReferralCode(tag, (success, error) -> result.set(new Object[]{success, error}));
        await(() -> result.get() != null);
        assertEquals(true, result.get()[0]);
        assertEquals(tag, campaign.referralCode);
        // With tag A123 and old short code X, shortCode becomes A123-X, the share url ends with
        // it, and the saved app_campaign_101 holds A123.
        assertEquals(tag + "-" + tail, campaign.shortCode);
        assertEquals("https://r.sharelink.example/" + tag + "-" + tail, campaign.shareUrl);
        assertEquals(tag, new JSONObject(sdk.prefs.preferences.getString("app_campaign_101", null)).getString("referralCode"));

        // Taken now, for Ann.
        returnTo(annDevice);
        result.set(null);
        sdk.customizeReferralCode(tag, (success, error) -> result.set(new Object[]{success, error}));
        await(() -> result.get() != null);
        assertEquals(false, result.get()[0]);
        assertNotNull(result.get()[1]);
    }

    @Test
    public void updateAppUserInfoSendsOnlyChanges() throws Exception {
        UserDetails ann = user("Ann");
        startSession(ann);
        AtomicReference<Object[]> result = new AtomicReference<>();
        sdk.updateAppUserInfo(null, (success, error) -> result.set(new Object[]{success, error}));
        // Null details fail at once with an error.
        assertEquals("'UserDetails' is null.", result.get()[1]);

        result.set(null);
        sdk.updateAppUserInfo(ann, (success, error) -> result.set(new Object[]{success, error}));
        assertEquals(true, result.get()[0]);
        // Details equal to the saved ones succeed without any request.
        assertNull(sdk.currentRequest);

        result.set(null);
        ann.setCity("Lyon");
        sdk.updateAppUserInfo(ann, (success, error) -> result.set(new Object[]{success, error}));
        // A changed city sends UpdateUserInfoRequest; once answered, the saved app_user_info holds
        // the new city.
        assertTrue(sdk.currentRequest instanceof UpdateUserInfoRequest);
        await(() -> result.get() != null);
        assertEquals(true, result.get()[0]);
        assertEquals("Lyon", new JSONObject(sdk.prefs.preferences.getString("app_user_info", null)).getString("city"));
    }

    @Test
    public void saveConversionEvent() throws Exception {
        annThenBen();
        assertEquals("Event name not given.", convert("")[2]);
        Object[] install = convert("Install");
        assertEquals(true, install[0]);
        // Before any referral, Install succeeds with the plain message; after the referral, SignUp
        // returns the reward message.
        assertEquals("Conversion event successful.", install[1]);
        submit(annCode);
        Object[] signUp = convert("SignUp");
        assertEquals(true, signUp[0]);
        assertEquals("Hurray..! You will receive the reward shortly.", signUp[1]);
        assertNull(signUp[2]);
    }

    @Test
    public void userRewardsOfTheReferrer() throws Exception {
        benSignsUpWithAnnsCode();
        AtomicReference<JSONObject> result = new AtomicReference<>();
        // Read back on the first user's device: one SignUp reward of 20 naming the referred
        // friend.
        sdk.getUserRewards(Constants.GrowthHackType.Word_of_Mouth, "101", (rewards, error) -> result.set(rewards));
        await(() -> result.get() != null);
        JSONArray rewards = result.get().getJSONArray("rewards");
        assertEquals(1, rewards.length());
        assertEquals("SignUp", rewards.getJSONObject(0).getString("eventName"));
        assertEquals(20, rewards.getJSONObject(0).getInt("amount"));
        assertEquals("Ben", rewards.getJSONObject(0).getString("friendName"));
    }

    @Test
    public void balanceIsEarnedByConversionsAndSavedForThreeMinutes() throws Exception {
        benSignsUpWithAnnsCode();
        // One referred SignUp gives the referrer 20 available.
        assertEquals(20, balance().getInt("available"));
        // Within 3 minutes the saved balance answers at once.
        AtomicReference<JSONObject> saved = new AtomicReference<>();
        sdk.getUserRewardDetail("101", (details, error) -> saved.set(details));
        // Answered at once from the saved balance, so no await and no current request.
        assertEquals(20, saved.get().getInt("available"));
        assertNull(sdk.currentRequest);
        // After that it is fetched again.
        sdk.prefs.saveLong("user_balance_date", System.currentTimeMillis() - 180000L);
        sdk.getUserRewardDetail("101", (details, error) -> { });
        assertTrue(sdk.currentRequest instanceof UserBalanceRequest);
    }

    @Test
    public void couponsPoolsAndRedemption() throws Exception {
        benSignsUpWithAnnsCode();
        AtomicReference<Object[]> redeemed = new AtomicReference<>();
        sdk.redeemFromPool("", (success, error) -> redeemed.set(new Object[]{success, error}));
        // An empty pool id fails at once.
        assertEquals("Pool Id not given.", redeemed.get()[1]);

        redeemed.set(null);
        sdk.redeemFromPool("202", (success, error) -> redeemed.set(new Object[]{success, error}));
        await(() -> redeemed.get() != null);
        // Redeeming from pool 202 fails with an error.
        assertEquals(false, redeemed.get()[0]);
        assertNotNull(redeemed.get()[1]);

        // Fetching the balance first leaves a saved copy for the redemption to drop.
        balance();
        redeemed.set(null);
        sdk.redeemFromPool("201", (success, error) -> redeemed.set(new Object[]{success, error}));
        await(() -> redeemed.get() != null);
        assertEquals(true, redeemed.get()[0]);
        // The saved balance is dropped after a redemption.
        assertNull(sdk.prefs.preferences.getString("user_balance_resp", null));
        // Available falls from 20 to 0 after redeeming from pool 201.
        assertEquals(0, balance().getInt("available"));

        AtomicReference<JSONArray> coupons = new AtomicReference<>();
        sdk.getUserCoupons((success, list, error) -> coupons.set(list));
        await(() -> coupons.get() != null);
        assertEquals(1, coupons.get().length());
        // The redeemed coupon is listed with pool 201.
        assertEquals("201", coupons.get().getJSONObject(0).getString("poolId"));

        AtomicReference<JSONObject> pools = new AtomicReference<>();
        sdk.getCouponPools("101", (list, error) -> pools.set(list));
        await(() -> pools.get() != null);
        JSONObject pool = pools.get().getJSONArray("couponPools").getJSONObject(0);
        assertEquals("201", pool.getString("poolId"));
        // Pool 201 still reports 2 available.
        assertEquals(2, pool.getInt("available"));
    }

    @Test
    public void friendsAreTheUsersReferred() throws Exception {
        benSignsUpWithAnnsCode();
        AtomicReference<JSONObject> friends = new AtomicReference<>();
        sdk.getFriends(10, 1, (list, error) -> friends.set(list));
        await(() -> friends.get() != null);
        // With arguments 10 and 1 the single referred friend is listed with totalCount 1; with 1
        // and 2 the list is empty.
        assertEquals(1, friends.get().getInt("totalCount"));
        assertEquals("Ben", friends.get().getJSONArray("friends").getJSONObject(0).getString("name"));

        friends.set(null);
        sdk.getFriends(1, 2, (list, error) -> friends.set(list));
        await(() -> friends.get() != null);
        assertEquals(0, friends.get().getJSONArray("friends").length());
    }

    @Test
    public void submitUrlThenGetAllUrls() throws Exception {
        startSession(user("Ann"));
        AtomicReference<JSONObject> submitted = new AtomicReference<>();
        sdk.submitUrl("ann@example.com", "Ann", "+3312345678", "https://ann.example/blog", 101, 7, (response, error) -> submitted.set(response));
        await(() -> submitted.get() != null);
        assertTrue(submitted.get().getBoolean("success"));

        AtomicReference<JSONArray> urls = new AtomicReference<>();
        sdk.getAllUrlData("ann@example.com", 7, (list, error) -> urls.set(list));
        await(() -> urls.get() != null);
        // The same email and 7 given to getAllUrlData return the one submitted URL.
        assertEquals(1, urls.get().length());
        assertEquals("https://ann.example/blog", urls.get().getJSONObject(0).getString("url"));
    }
}
