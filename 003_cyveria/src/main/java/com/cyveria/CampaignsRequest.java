/*
 * Fetches the active campaign list, reconciles it with what is cached in preferences and reports
 * the result through CyveRia.deliverCampaigns. The request sends the user key, the cached campaign
 * list and the ids waiting under remind-later. On a response, per-campaign JSON from
 * "campaignData" is stored under "app_campaign_<id>", and campaigns whose images changed are
 * flagged for refresh. Expired remind-later entries are pruned, and cached campaigns that are no
 * longer returned are cleared along with their images. When anything changed, the new list is
 * saved and CyveRia reloads from cache before delivering.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches campaigns to be displayed in the app at the moment
 */
public final class CampaignsRequest extends ApiRequest {
    public CampaignsRequest(Context context) {
        super(context, 6);

        JSONObject json = new JSONObject();
        try {
            json.put("userkey", prefs.preferences.getString("user_key", null));

            // A malformed cached list makes new JSONArray throw. The catch then leaves params
            // holding only the user key, and the remind-later ids are not added.
            String campaignsList = prefs.preferences.getString("campaigns_list", null);
            if (null != campaignsList) { /* send campaigns list if existing */
                json.put("currentcampaigns", new JSONArray(campaignsList));
            }

            // Null means nothing is stored, and in that case the key is left out of the body
            // entirely.
            JSONArray remindCaps = getRemindLaterCampaigns();
            if (remindCaps != null) {
                json.put("remindlatercampaigns", remindCaps);
            }
        } catch (Exception e) {
        }
        params = json;
    }

    @Override
    public final void handleResponse(ApiResponse resp, CyveRia cyveRia) {
        // The check time is saved before any parsing, so a response that later fails to parse
        // still counts as a check.
        prefs.saveLong("last_campaign_checked_date", settings.getCurrentTime());
        String resultMsg = null;

        try {
            final JSONObject body = resp.body;
            if (null != body) {
                resultMsg = body.optString("Message");

                // If "currentCampaigns" is missing, getJSONArray throws and control goes to the
                // catch, which delivers a parse-error message.
                final JSONArray campaigns = body.getJSONArray("currentCampaigns");

                String oldCampaignList = prefs.preferences.getString("campaigns_list", null);
                if (campaigns.length() <= 0) {
                    prefs.saveBoolean(false, "is_campaign_ready");
                    /* list of active campaigns is empty, clear campaigns from local storage */
                    if (null != oldCampaignList && !oldCampaignList.equals("[]")) {
                        // The preference is nulled first, but the loop reads the old string
                        // already held in oldCampaignList. For each cached campaign, the stored
                        // JSON, the refresh flag and the popup counters are removed.
                        prefs.saveString("campaigns_list", null);
                        JSONArray oldCamps = new JSONArray(oldCampaignList);
                        for (int i = 0; i < oldCamps.length(); i++) {
                            String campaignId = oldCamps.getJSONObject(i).getString("campaignId");
                            prefs.clearAppCampaign(campaignId);
                            prefs.clearShouldRefreshImages(campaignId);
                            prefs.clearPopupLastShownDate(campaignId);
                            prefs.clearPopupShownCount(campaignId);
                        }
                    }
                    cyveRia.campaigns.clear();
                    String message = resultMsg;
                    // A blank or "Success" server text is replaced with the no-campaigns text, so
                    // this branch never delivers a null message.
                    if (TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success")) {
                        message = "You have no active campaigns at this moment.";
                    }
                    cyveRia.deliverCampaigns(message);
                } else {
                    // campaignData is null when it is absent or empty. In that case no
                    // per-campaign JSON is stored, pruning is skipped and campaignsUpdated starts
                    // false.
                    final JSONArray campaignData = body.optJSONArray("campaignData") != null && body.optJSONArray("campaignData").length() > 0 ? body.getJSONArray("campaignData") : null;
                    boolean campaignsUpdated = campaignData != null;
                    if (campaignData != null) {
                        // For each id in currentCampaigns this finds the campaignData entry with
                        // the same campaignId. Ids without an entry are skipped and keep whatever
                        // was stored for them earlier.
                        for (int i = 0; i < campaigns.length(); i++) {
                            String newCamId = campaigns.getJSONObject(i).getString("campaignId");
                            int index = -1;
                            if (campaignData != null) {
                                for (int j = 0; j < campaignData.length(); j++) {
                                    String dataCampaignId = campaignData.getJSONObject(j).getString("campaignId");
                                    if (newCamId.equals(dataCampaignId)) {
                                        index = j;
                                        break;
                                    }

                                }
                            }
                            if (index != -1) {
                                JSONObject campaignJson = campaignData.getJSONObject(index);
                                final String campaignId = campaigns.getJSONObject(i).getString("campaignId");
                                // The new JSON is stored before flagImageRefresh runs, but
                                // cyveRia.campaigns still holds the previous in-memory details, so
                                // the check compares old against new.
                                prefs.saveString("app_campaign_" + campaignId, campaignJson.toString());
                                String growthHackName = campaigns.getJSONObject(i).getString("growthHackType");
                                Constants.GrowthHackType growthHackType = null;
                                try {
                                    // An unrecognised name leaves growthHackType null instead of
                                    // failing the whole response.
                                    growthHackType = Constants.GrowthHackType.valueOf(growthHackName);
                                } catch (Exception ex) {
                                }
                                // The previous detail is looked up by growth hack type, not by
                                // campaignId.
                                CampaignDetail campaignDetail = settings.findCampaignByGrowthHack(growthHackType, cyveRia.campaigns);
                                flagImageRefresh(campaignDetail, campaigns, campaignJson, i);
                            }
                        }

                        removeExpiredRemindLater();
                    }

                    // check if the campaigns in cache and newly fetched campaigns are different
                    if (null != oldCampaignList && !oldCampaignList.equals("[]") && checkNewCampaigns(campaigns, oldCampaignList)) {
                        campaignsUpdated = true;
                    }

                    // getString throws if "whiteLabel" is missing. That sends the response to the
                    // catch after the per-campaign JSON has already been stored.
                    prefs.saveBoolean(body.getString("whiteLabel").equalsIgnoreCase("False"), "is_white_label");
                    if (campaignsUpdated) {
                        // The list is saved before loadCampaignsFromCache so that the reload reads
                        // the new ids.
                        prefs.saveString("campaigns_list", campaigns.toString());
                        cyveRia.loadCampaignsFromCache();
                        cyveRia.deliverCampaigns(null);
                    } else { /* campaignsUpdated == false */
                        // If nothing changed, the cache is loaded only when nothing is in memory
                        // yet. An empty result after that reports the no-campaigns text.
                        if (cyveRia.campaigns.isEmpty()) {
                            cyveRia.loadCampaignsFromCache();
                        }
                        String message;
                        if (cyveRia.campaigns.isEmpty()) {
                            message = "You have no active campaigns at this moment.";
                        } else {
                            message = null; /* everything is fine */
                        }
                        cyveRia.deliverCampaigns(message);
                    }
                    // The ready flag is set true only here, after delivery. The empty-list branch
                    // sets it false.
                    prefs.saveBoolean(true, "is_campaign_ready");
                }
            } else { /* body == null */
                if (TextUtils.isEmpty(resultMsg)) {
                    cyveRia.deliverCampaigns("Unable to load campaigns.");
                } else {
                    resultMsg = "Exception while parsing response data.";
                    cyveRia.deliverCampaigns(resultMsg);
                }
            }

            /* Reporting stats after every 24 hours */
            long time = System.currentTimeMillis();
            // Stats are skipped if a UserStatsRequest is already queued. The shared executor is
            // created on first use.
            if (time - cyveRia.prefs.preferences.getLong("last_user_stats_time", 0L) > DateUtils.DAY_IN_MILLIS &&
                    !cyveRia.isRequestQueued(UserStatsRequest.class, UserStatsRequest.class.getName())) {
                if (null == CyveRia.executor) {
                    CyveRia.executor = Executors.newCachedThreadPool();
                }
                CyveRia.executor.execute(new UserStatsRunnable(cyveRia));
            }
            // Runs after every response that parses as far as this point, whether or not campaigns
            // changed.
            cyveRia.verifyDeviceProfile();

        } catch (Exception e) {
            /* Issue while parsing the response and fetching image and other details */
            e.printStackTrace();
            // For example, a server "Success" followed by a parse failure delivers the parse-error
            // text, while any other server text is delivered unchanged.
            if (TextUtils.isEmpty(resultMsg) || resultMsg.equalsIgnoreCase("Success")) {
                resultMsg = "Exception while parsing response data.";
            }
            cyveRia.deliverCampaigns(resultMsg);
        }
    }

    @Override
    public final void handleFailure(int statusCode, String errorMessage, CyveRia cyveRia) {
        // A caller-supplied message takes precedence; otherwise ErrorMessages maps the status
        // code.
        if (null == errorMessage) {
            errorMessage = ErrorMessages.getErrorMessage(statusCode);
        }
        cyveRia.deliverCampaigns(errorMessage);
    }

    @Override
    public final String toString() {
        // Unlike the per-campaign requests, this string has no parameter, so every instance gives
        // the same value.
        return CampaignsRequest.class.getName();
    }

    /**
     * Stored entries are separated by ";" and their fields by "&", with the campaign id first.
     * Only ids above zero are returned. For example, "12&3&t;0&1&t" gives ["12"]. Nothing stored
     * gives null.
     */
    public final JSONArray getRemindLaterCampaigns() {
        JSONArray campIds = new JSONArray();
        String remindCaps = prefs.preferences.getString("remind_later_campaigns", null);
        if (remindCaps != null) {
            String[] divCaps = remindCaps.split(";");
            for (int i = 0; i < divCaps.length; i++) {
                String k = divCaps[i].split("&")[0];
                // A non-numeric id makes Integer.parseInt throw. In the constructor that exception
                // ends the try, so "remindlatercampaigns" is not sent.
                if (k != null && Integer.parseInt(k) > 0)
                    campIds.put(divCaps[i].split("&")[0]);
            }
        } else return null;
        return campIds;
    }

    /**
     * Each stored entry is "id&days&timestamp". Entries older in whole days than their day count
     * are dropped and the preference is rewritten. If every entry is dropped, remaining stays null
     * and the preference is saved as null.
     */
    public final void removeExpiredRemindLater() {
        try {
            String remindCaps = prefs.preferences.getString("remind_later_campaigns", null);
            String remaining = null;
            if (remindCaps != null) {
                String STRING_SEPARATOR = ";", OBJ_SEPARATOR = "&";
                // campIds is sized to the entry count so that every entry can be marked expired;
                // slots that are never filled stay null.
                String[] divCaps = remindCaps.split(STRING_SEPARATOR), campIds = new String[divCaps.length];
                int count = 0;
                for (int i = 0; i < divCaps.length; i++) {
                    String[] divCapsDate = divCaps[i].split(OBJ_SEPARATOR);
                    long currSeconds = settings.getCurrentTime();
                    long createdSeconds = settings.parseTimestamp(divCapsDate[2]);
                    // Integer division truncates. An entry waiting 3 days is removed only after 4
                    // full days, because the test is strictly greater.
                    long days = (currSeconds - createdSeconds) / DateUtils.DAY_IN_MILLIS;
                    if (days > Integer.parseInt(divCapsDate[1])) {
                        campIds[count++] = divCapsDate[0];
                    }
                }
                for (int i = 0; i < divCaps.length; i++) {
                    String[] divCapsDate = divCaps[i].split(OBJ_SEPARATOR);
                    // Matching is by id, so an unexpired entry that shares an id with an expired
                    // one is dropped too. For example, with "5&1&t1;5&9&t2", if the first entry
                    // has expired, both are removed.
                    if (!Arrays.asList(campIds).contains(divCapsDate[0])) {
                        if (remaining == null) remaining = divCaps[i];
                        else remaining += ";" + divCaps[i];
                    }
                }
                prefs.saveString("remind_later_campaigns", remaining);
            }
        } catch (Exception e) {
            // An entry with fewer than three fields or a non-numeric day count aborts the method
            // before the save, so the stored string stays unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Clears cached campaigns that are missing from the newly fetched campaigns; returns true if any was found.
     */
    public final boolean checkNewCampaigns(JSONArray campaigns, String oldCampaignList) throws JSONException {
        boolean campaignsUpdated = false;
        JSONArray oldCamps = new JSONArray(oldCampaignList);
        for (int i = 0; i < oldCamps.length(); i++) {
            final String campaignId = oldCamps.getJSONObject(i).getString("campaignId");
            boolean match = false;
            for (int j = 0; j < campaigns.length(); j++) {
                String campId = campaigns.getJSONObject(j).getString("campaignId");
                if (campaignId.equals(campId)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                campaignsUpdated = true;
                // Checks four platforms' stored image paths. A path that contains the removed
                // campaign's id is treated as belonging to that campaign.
                for (int k = 0; k <= 3; k++) {
                    String imagePath = null;
                    int platform;
                    switch (k) {
                        case 0:
                            platform = 1;
                            imagePath = prefs.getImagePath(1);
                            break;
                        case 1:
                            platform = 8;
                            imagePath = prefs.getImagePath(8);
                            break;
                        case 2:
                            platform = 12;
                            imagePath = prefs.getImagePath(12);
                            break;
                        case 3:
                            platform = 3;
                            imagePath = prefs.getImagePath(3);
                            break;
                        default:
                            platform = 0;
                            break;
                    }
                    if (imagePath != null && (imagePath.contains(campaignId))) { // Instance campaign is deleted. So deleting the the images corresponding to this campaign.
                        try {
                            File file = new File(imagePath);
                            if (file.exists()) {
                                file.delete();
                                if (platform != 0) {
                                    // The stored path is cleared only when the file existed, so a
                                    // path whose file is already gone stays saved.
                                    prefs.saveString("image_path_" + SharePlatform.getDisplayName(platform).toLowerCase(), null);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Performs the same per-campaign cleanup as the empty-list branch of
                // handleResponse.
                prefs.clearAppCampaign(campaignId);
                prefs.clearShouldRefreshImages(campaignId);
                prefs.clearPopupLastShownDate(campaignId);
                prefs.clearPopupShownCount(campaignId);
            }
        }
        return campaignsUpdated;
    }

    /**
     * Check if social media images of campaign is to be fetched again
     */
    public final void flagImageRefresh(CampaignDetail campaignDetail, JSONArray campaigns, JSONObject campaignJson, int campPos) throws JSONException {
        // Both flags are false when there is no previous detail; that case is flagged by the first
        // test below anyway.
        boolean hadImage = campaignDetail != null && !campaignDetail.campaignImgUrl.equalsIgnoreCase("");
        boolean hasImage = campaignDetail != null && !campaignJson.optString("campaignImage").equalsIgnoreCase("");

        // A change in image presence or URL triggers the refresh flag. The old URL must contain
        // the new image name: with old "host/a.png" and new "a.png" nothing is flagged, and an
        // empty new name always passes the contains test.
        if (campaignDetail == null || ((!hadImage && hasImage) || (hadImage && !hasImage))
                || !campaignDetail.campaignImgUrl.contains(campaignJson.optString("campaignImage"))) {
            prefs.saveBoolean(true, "should_refresh_images_" + campaigns.getJSONObject(campPos).getString("campaignId"));
            return;
        }
        // If "socialActions" is missing, getJSONArray throws. The exception reaches
        // handleResponse's catch, ending that whole response.
        JSONArray socialActions = campaignJson.getJSONArray("socialActions");
        for (int i = 0; i < socialActions.length(); i++) {
            String actionName = socialActions.getJSONObject(i).getString("socialActionName");
            // Only these four action names are compared; any other action never triggers a
            // refresh.
            switch (actionName) {
                case "Twitter":
                case "WhatsApp":
                case "Pinterest":
                case "Instagram":
                    SocialAction oldSocialAction = new SocialAction(actionName);
                    // Membership is tested through List.contains with a new SocialAction built
                    // from the name, so the result depends on SocialAction.equals.
                    if (!campaignDetail.campaignSocialActions.contains(oldSocialAction)) {
                        prefs.saveBoolean(true, "should_refresh_images_" + campaigns.getJSONObject(campPos).getString("campaignId"));
                        return;
                    } else {
                        for (SocialAction action : campaignDetail.campaignSocialActions) {
                            if (action.socialActionName.equalsIgnoreCase(actionName)) {
                                String shareImageUrl = socialActions.getJSONObject(i).getString("shareImageUrl");
                                // parseSocialActions keeps "null" and "No-Image.png", no share image, as null.
                                if (action.shareImageUrl == null ? !shareImageUrl.equals("null") && !shareImageUrl.equals("No-Image.png")
                                        : !action.shareImageUrl.equalsIgnoreCase(shareImageUrl)) {
                                    prefs.saveBoolean(true, "should_refresh_images_" + campaigns.getJSONObject(campPos).getString("campaignId"));
                                    return;
                                }
                                // Only the first cached action with a matching name is compared.
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }
}
