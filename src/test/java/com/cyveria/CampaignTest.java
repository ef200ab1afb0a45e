/*
 * Checks the campaign side of the SDK object provided by SdkTestBase. It covers fetching and
 * saving campaigns and building their share items, the 30-minute reuse of the saved copy, and
 * applying server changes on a refetch. It also covers the pop-up targeting rules, remind-later
 * storage, campaign terms, the impression and click stats id, and the share image path setters.
 * Results are checked both through returned CampaignDetail objects and by reading back the
 * preference keys the SDK writes.
 */
package com.cyveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 7 to 11: campaigns, pop-up rules, terms, impressions and clicks, share image paths.
 */
public class CampaignTest extends SdkTestBase {

    private static String daysAgo(int days) {
        // Subtracts whole days plus one more minute, so a date N days ago has surely passed N full
        // days when compared; daysAgo(2) is now minus 172860000 ms, formatted with
        // DeviceUtils.dateFormat. The long literal keeps days * 86400000L from overflowing int.
        return DeviceUtils.dateFormat.format(new Date(System.currentTimeMillis() - days * 86400000L - 60000L));
    }

    @Test
    public void getCampaignsFetchesSavesAndBuildsTheShareItems() throws Exception {
        // Two installed apps have packages of known platforms and com.example.notes matches none.
        installShareApp("com.whatsapp", "WhatsApp");
        installShareApp("com.facebook.katana", "Facebook");
        installShareApp("com.example.notes", "Notes");
        startSession(user("Ann"));
        ArrayList<CampaignDetail> all = campaigns(null);
        assertEquals(2, all.size());
        // The list is saved under campaigns_list, and each campaign also under app_campaign_
        // followed by its id, here 101.
        JSONArray saved = new JSONArray(sdk.prefs.preferences.getString("campaigns_list", null));
        assertEquals(2, saved.length());
        assertNotNull(sdk.prefs.preferences.getString("app_campaign_101", null));

        CampaignDetail wom = sdk.getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, all);
        assertEquals("Invite friends", wom.campaignName);
        assertEquals("https://r.sharelink.example/" + wom.shortCode, wom.shareUrl);
        assertEquals(wom.shareUrl + "/1040", wom.qrShareUrl);
        assertTrue(wom.isRewardExists);
        // Mail is listed twice, once as GMail; the CustomLink action lets every app share.
        List<String> actions = wom.campaignSocialActions.stream().map(a -> a.socialActionName).collect(Collectors.toList());
        assertEquals(List.of("CustomLink", "WhatsApp", "Mail", "GMail", "Twitter", "Messaging"), actions);
        assertEquals("GMail", wom.campaignSocialActions.get(2).displayName);
        // An action's share url is the campaign share url plus "/" and its platform id; the second
        // action's platform is id 5 in SharePlatform, hence "/5".
        assertEquals("https://r.sharelink.example/" + wom.shortCode + "/5", wom.campaignSocialActions.get(1).shareUrl);
        assertTrue(wom.showCustomLink);
        // Targeting from the campaign.
        assertEquals("1", wom.noOfLaunches);
        assertEquals("0", wom.showCampaignFor);
        // Every app but the known platforms outside the campaign, in the campaign's order.
        assertEquals(List.of("WhatsApp", "Notes"), wom.allSocialItems.stream().map(i -> i.appname).collect(Collectors.toList()));
        assertEquals(List.of("WhatsApp"), wom.campaignSocialItems.stream().map(i -> i.appname).collect(Collectors.toList()));
        // The first item's order is 2, the place of its action in the campaign's action list
        // counted from 1.
        assertEquals(2, wom.allSocialItems.get(0).displayOrder);

        // A growth hack type narrows the answer to campaigns of that type, here one of two.
        ArrayList<CampaignDetail> products = campaigns(Constants.GrowthHackType.Product_Sharing);
        assertEquals(1, products.size());
        assertEquals("Share products", products.get(0).campaignName);
    }

    @Test
    public void campaignsAreServedFromTheSavedCopyForHalfAnHour() throws Exception {
        startSession(user("Ann"));
        campaigns(null);
        // As after a restart: nothing in memory, the saved copy is read and nothing is fetched.
        sdk.campaigns.clear();
        AtomicReference<ArrayList<CampaignDetail>> result = new AtomicReference<>();
        sdk.getCampaigns(Constants.GrowthHackType.Word_of_Mouth, (campaigns, refresh, error) -> result.set(campaigns));
        assertEquals("101", result.get().get(0).campaignId);
        // No request running and none queued proves the answer came from the saved copy.
        assertNull(sdk.currentRequest);
        assertTrue(sdk.requestQueue.requests.isEmpty());
        // After 30 minutes they are fetched again.
        sdk.prefs.saveLong("last_campaign_checked_date", System.currentTimeMillis() - 31 * 60000L);
        sdk.getCampaigns(null, (campaigns, refresh, error) -> { });
        assertTrue(sdk.currentRequest instanceof CampaignsRequest);
        settle();
        // A finished fetch stores the current time, so the gap is under a minute.
        assertTrue(System.currentTimeMillis() - sdk.prefs.preferences.getLong("last_campaign_checked_date", 0) < 60000L);

        // An answer with the same campaigns and no new details serves the saved copy too.
        sdk.campaigns.clear();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Set directly because handleResponse is called here without getCampaigns; the body
        // repeats the saved list, so nothing in it is new.
        sdk.campaignDetailsListener = (campaigns, refresh, error) -> answer.set(new Object[]{campaigns, error});
        ApiResponse response = new ApiResponse(200);
        response.body = new JSONObject().put("Message", "Success").put("whiteLabel", "False")
                .put("currentCampaigns", new JSONArray(sdk.prefs.preferences.getString("campaigns_list", null)));
        new CampaignsRequest(context).handleResponse(response, sdk);
        // No error, and both saved campaigns reach the listener.
        assertNull(answer.get()[1]);
        assertEquals(2, ((ArrayList<?>) answer.get()[0]).size());
    }

    @Test
    public void refetchAppliesServerChangesToACampaignWithAnImage() throws Exception {
        startSession(user("Ann"));
        campaigns(null);
        // The app holds an older 102, as if the server renamed it since. 101 has a campaign image,
        // an imageless WhatsApp and an unchanged Twitter image: no refresh.
        JSONObject older = new JSONObject(sdk.prefs.preferences.getString("app_campaign_102", null));
        // Renaming 102 in the saved copy and reloading makes memory differ from what the server
        // sends.
        sdk.prefs.saveString("app_campaign_102", older.put("campaignName", "Products").toString());
        sdk.loadCampaignsFromCache();
        // Zero as the last check date forces the next getCampaigns to fetch.
        sdk.prefs.saveLong("last_campaign_checked_date", 0);
        sdk.getCampaigns(null, (campaigns, refresh, error) -> { });
        settle();
        assertEquals("Share products", sdk.getCampaignDetail(Constants.GrowthHackType.Product_Sharing, sdk.campaigns).campaignName);
        // The refresh flag is kept per campaign, under should_refresh_images_ plus its id.
        assertFalse(sdk.prefs.preferences.getBoolean("should_refresh_images_101", false));

        // A share image where the app had none is a change.
        sdk.getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, sdk.campaigns).campaignSocialActions.get(4).shareImageUrl = null;
        sdk.prefs.saveLong("last_campaign_checked_date", 0);
        sdk.getCampaigns(null, (campaigns, refresh, error) -> { });
        settle();
        // The fifth action had its image removed in memory, so the refetched image counts as new
        // and sets the flag for 101.
        assertTrue(sdk.prefs.preferences.getBoolean("should_refresh_images_101", false));
    }

    @Test
    public void popUpRules() {
        // Each block adds one rule to the same campaign and checks it just below and at its limit;
        // rules added earlier stay met.
        CampaignDetail campaign = new CampaignDetail();
        campaign.campaignId = "101";
        campaign.enablePopUp = true;
        assertTrue(sdk.checkUserTargeting(campaign, false));
        // A true second argument fails the check even with only enablePopUp set.
        assertFalse(sdk.checkUserTargeting(campaign, true));

        campaign.daysAfterLaunch = "2";
        // With daysAfterLaunch 2, a first launch one day ago is too early and two days ago is
        // enough.
        sdk.prefs.saveString("first_launch_date", daysAgo(1));
        assertFalse(sdk.checkUserTargeting(campaign, false));
        sdk.prefs.saveString("first_launch_date", daysAgo(2));
        assertTrue(sdk.checkUserTargeting(campaign, false));

        campaign.noOfLaunches = "3";
        // A launch count of 2 is below noOfLaunches 3; 3 meets it.
        sdk.prefs.saveInt(2, "launch_count");
        assertFalse(sdk.checkUserTargeting(campaign, false));
        sdk.prefs.saveInt(3, "launch_count");
        assertTrue(sdk.checkUserTargeting(campaign, false));

        campaign.forEveryNDays = "2";
        // popUpShown records a show for 101 now, so with forEveryNDays 2 the pop-up waits until
        // that date is two days old.
        sdk.popUpShown("101");
        assertFalse(sdk.checkUserTargeting(campaign, false));
        sdk.prefs.saveString("popup_last_shown_date_101", daysAgo(2));
        assertTrue(sdk.checkUserTargeting(campaign, false));

        campaign.onRemindMeLater = "3";
        // onRemindMeLater 3 lengthens the wait: the two-day-old date now fails and a three-day-old
        // one passes.
        assertFalse(sdk.checkUserTargeting(campaign, false));
        sdk.prefs.saveString("popup_last_shown_date_101", daysAgo(3));
        assertTrue(sdk.checkUserTargeting(campaign, false));

        campaign.showCampaignFor = "2";
        assertTrue(sdk.checkUserTargeting(campaign, false));
        // The second recorded show reaches showCampaignFor 2, so the check fails despite the
        // three-day-old date; 0 makes it pass again.
        sdk.popUpShown("101");
        sdk.prefs.saveString("popup_last_shown_date_101", daysAgo(3));
        assertFalse(sdk.checkUserTargeting(campaign, false));
        campaign.showCampaignFor = "0";
        assertTrue(sdk.checkUserTargeting(campaign, false));
    }

    @Test
    public void remindLaterIsSavedPerCampaignSentAndDroppedWhenDue() throws Exception {
        CampaignDetail campaign = new CampaignDetail();
        campaign.campaignId = "101";
        // Without onRemindMeLater nothing is saved.
        sdk.saveRemindLater(campaign);
        assertNull(sdk.prefs.preferences.getString("remind_later_campaigns", null));
        campaign.onRemindMeLater = "3";
        sdk.saveRemindLater(campaign);
        String saved = sdk.prefs.preferences.getString("remind_later_campaigns", null);
        // An entry holds the campaign id, "&", the wait in days, "&" and the date saved, which
        // starts with the current year.
        assertTrue(saved, saved.startsWith("101&3&" + new SimpleDateFormat("yyyy").format(new Date())));
        campaign.campaignId = "102";
        sdk.saveRemindLater(campaign);
        // Saving 102 twice still gives one 102 in the request's remindlatercampaigns array.
        sdk.saveRemindLater(campaign);
        assertEquals("[\"101\",\"102\"]", new CampaignsRequest(context).params.getJSONArray("remindlatercampaigns").toString());

        // Only the entry whose wait has run out is dropped, and the rest are still read.
        sdk.prefs.saveString("remind_later_campaigns", "101&3&" + daysAgo(0) + ";102&1&" + daysAgo(2) + ";103&3&" + daysAgo(3));
        CampaignsRequest request = new CampaignsRequest(context);
        request.removeExpiredRemindLater();
        assertEquals("[\"101\",\"103\"]", request.getRemindLaterCampaigns().toString());
    }

    @Test
    public void campaignTerms() {
        startSession(user("Ann"));
        AtomicReference<String[]> result = new AtomicReference<>();
        // A known id is answered asynchronously, hence the await; the terms come back with a null
        // error.
        sdk.getCampaignTerms("101", (terms, error) -> result.set(new String[]{terms, error}));
        await(() -> result.get() != null);
        assertEquals("Points are credited once per invited friend & event. Points have no cash value.", result.get()[0]);
        assertNull(result.get()[1]);

        result.set(null);
        // An empty id fails at once, before any request, so the result is read without waiting.
        sdk.getCampaignTerms("", (terms, error) -> result.set(new String[]{terms, error}));
        assertEquals("Campaign Id not given.", result.get()[1]);

        result.set(null);
        // An unknown id gives null terms and the server's error text.
        sdk.getCampaignTerms("999", (terms, error) -> result.set(new String[]{terms, error}));
        await(() -> result.get() != null);
        assertNull(result.get()[0]);
        assertEquals("Request Not Found.", result.get()[1]);
    }

    @Test
    public void impressionThenClickSendsTheStatsIdOnce() throws Exception {
        startSession(user("Ann"));
        // An impression alone stores the stats id from the answer.
        sdk.recordImpressionsClicks("101", true, false);
        settle();
        String statsId = sdk.campaignStatsId;
        assertNotNull(statsId);
        // Building a click payload moves the stored id into CampaignStatsId and clears it, so a
        // second click payload has no such key.
        assertEquals(statsId, sdk.buildImpressionPayload("101", false, true).getString("CampaignStatsId"));
        assertNull(sdk.campaignStatsId);
        assertFalse(sdk.buildImpressionPayload("101", false, true).has("CampaignStatsId"));

        sdk.recordImpressionsClicks("101", true, false);
        settle();
        sdk.recordImpressionsClicks("101", false, true);
        // The click clears the id when the call is made, before its answer; no failed_requests
        // afterwards shows the click was sent without failing.
        assertNull(sdk.campaignStatsId);
        settle();
        assertNull(sdk.prefs.preferences.getString("failed_requests", null));
    }

    @Test
    public void shareImagePaths() {
        // Each setter's path is read back unchanged by its getter.
        sdk.setCampaignImagePath("/data/campaign.png");
        sdk.setInstagramImagePath("/data/instagram.png");
        sdk.setPinterestImagePath("/data/pinterest.png");
        sdk.setTwitterImagePath("/data/twitter.png");
        assertEquals("/data/campaign.png", sdk.getCampaignImagePath());
        assertEquals("/data/instagram.png", sdk.getInstagramImagePath());
        assertEquals("/data/pinterest.png", sdk.getPinterestImagePath());
        assertEquals("/data/twitter.png", sdk.getTwitterImagePath());
    }
}
