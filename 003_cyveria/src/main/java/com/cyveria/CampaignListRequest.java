/*
 * Requests the current campaign list and brings the locally cached campaign data into line with
 * it. The constructor builds the body from the stored user key, the cached campaign list and the
 * remind-later ids. handleResponse stores each campaign's detail JSON and calls
 * prefs.removeCampaign for any whose image or share links differ from the campaign loaded in the
 * sdk. It also prunes expired remind-later entries and campaigns no longer current, saves the new
 * list and reloads sdk campaigns from the cache before the user-stats and app-usage syncs. The
 * static isFetching flag is cleared on construction, after every response and on error.
 */
package com.cyveria;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches active campaigns and syncs local cache.
 */
class CampaignListRequest extends ApiRequest {

    /**
     * Static, so one flag is shared by every instance; the code here only ever sets it to false.
     */
    protected static boolean isFetching = false;

    CampaignListRequest(Context ctx) {
        super(ctx, Constants.ApiEndpoint.GetCampaign);
        // Params are built once, here, so they reflect the preferences as they stood when the
        // request was created.
        this.params = buildParams();
        isFetching = false;
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        // Stored before any parsing, so the check time is recorded even when the body is null or
        // parsing later throws.
        prefs.putLong("last_campaign_checked_date", DeviceInfo.nowMillis());
        try {
            JSONObject resp = response.body;
            if (resp != null) {

                // getJSONArray throws when the key is missing, which jumps to the outer catch and
                // skips both syncs but still clears isFetching.
                JSONArray currentCampaignsArray = resp.getJSONArray("currentCampaigns");
                // Read before "campaigns_list" is overwritten below, so the old ids can still be
                // compared with the new ones.
                final String oldCampaignData = prefs.getCampaignsJson();

                if (currentCampaignsArray.length() > 0) {
                    // Campaign data refresh logic

                    JSONArray campaignDataArray = null;
                    // Without "campaignData" the per-campaign refresh and remind-later pruning are
                    // skipped, but stale removal and the list save still run.
                    if (resp.has("campaignData")) {

                        campaignDataArray = resp.getJSONArray("campaignData");

                        // Each current campaign is matched to its detail object by campaignId with
                        // a linear search, so the cost grows as current times detail entries.
                        for (int ii = 0; ii < currentCampaignsArray.length(); ii++) {
                            JSONObject currentCampaign = currentCampaignsArray.getJSONObject(ii);
                            String currentCampaignId = currentCampaign.getString("campaignId");

                            int indexInActive = -1;
                            if (campaignDataArray != null) {
                                for (int jj = 0; jj < campaignDataArray.length(); jj++) {
                                    JSONObject campaignObj = campaignDataArray.getJSONObject(jj);
                                    if (currentCampaignId.equals(campaignObj.getString("campaignId"))) {
                                        indexInActive = jj;
                                        break;
                                    }
                                }
                            }
                            // A current campaign with no detail entry keeps whatever is already
                            // cached for it.
                            if (indexInActive == -1) {
                                continue;
                            }

                            JSONObject campaignData = campaignDataArray.getJSONObject(indexInActive);

                            // The detail is written first; the image and link checks below may
                            // then call prefs.removeCampaign for the same id.
                            prefs.putCampaignJson(currentCampaignsArray.getJSONObject(ii).getString("campaignId"), campaignData.toString());

                            // valueOf throws for a type name the enum lacks; that exception
                            // reaches the outer catch and ends the whole handler, so the new list
                            // is not saved.
                            Constants.GrowthHackType growthHackType = Constants.GrowthHackType.valueOf(currentCampaignsArray.getJSONObject(ii).getString("growthHackType"));

                            CampaignDetail campaignFromSDK = DeviceInfo.findCampaignDetail(growthHackType, sdk.campaigns);

                            // Check Campaign Image Url match
                            boolean isImgUrlUnchanged = campaignFromSDK != null && campaignFromSDK.campaignImgUrl.contains(campaignData.optString("campaignImage"));

                            // A missing sdk campaign counts as changed, as does an sdk image URL
                            // that does not contain the server's campaignImage value.
                            if (!isImgUrlUnchanged) {
                                prefs.removeCampaign(currentCampaignsArray.getJSONObject(ii).getString("campaignId"));
                                continue;
                            }
                            // Check Social Action Link Match
                            JSONArray socialActionsArray = campaignData.getJSONArray("socialActions");
                            boolean isLinkChanged = false;
                            // The flag is checked after every action, so the first changed link
                            // removes the campaign and stops the scan; names outside the four
                            // listed reset the flag to false.
                            for (int kk = 0; kk < socialActionsArray.length(); kk++) {
                                switch (socialActionsArray.getJSONObject(kk).getString("socialActionName")) {
                                    case "Twitter":
                                    case "WhatsApp":
                                    case "Instagram":
                                    case "Pinterest":
                                        // If contains finds no matching action, the link counts as
                                        // changed; otherwise the first action with the same name,
                                        // ignoring case, has its shareImageUrl compared
                                        // case-insensitively with the server's.
                                        if (campaignFromSDK.campaignSocialActions.contains(new SocialAction(socialActionsArray.getJSONObject(kk).getString("socialActionName")))) {
                                            for (SocialAction campaignSA : campaignFromSDK.campaignSocialActions) {
                                                if (campaignSA.socialActionName.equalsIgnoreCase(socialActionsArray.getJSONObject(kk).getString("socialActionName"))) {
                                                    isLinkChanged = !campaignSA.shareImageUrl.equalsIgnoreCase(socialActionsArray.getJSONObject(kk).getString("shareImageUrl"));
                                                    break;
                                                }
                                            }
                                        } else {
                                            isLinkChanged = true;
                                        }
                                        break;
                                    default:
                                        isLinkChanged = false;
                                        break;
                                }

                                if (isLinkChanged) {
                                    prefs.removeCampaign(currentCampaignsArray.getJSONObject(ii).getString("campaignId"));
                                    break;
                                }
                            }
                        }

                        // Remind Later Logic
                        try {
                            // Entries are read as "id&days&createdDate" separated by ";". An entry
                            // expires when more whole days than its day count have passed since
                            // creation. For example, with days 3 and creation 4.5 days ago, 4 > 3,
                            // so it is expired. A malformed entry throws and leaves the stored
                            // string unchanged.
                            String remindLaterCampaignsStr = prefs.getRemindLaterString();
                            if (remindLaterCampaignsStr != null) {
                                String[] remindLaterCampaignArray = remindLaterCampaignsStr.split(";");
                                // Sized to the entry count, so it cannot overflow; slots past
                                // expiredCount stay null.
                                String[] expiredRemindLaterCampaignArray = new String[remindLaterCampaignArray.length];
                                int expiredCount = 0;
                                for (String splitStr : remindLaterCampaignArray) {
                                    String remindLaterCampaignID = splitStr.split("&")[0];
                                    String remindLaterCampaignDays = splitStr.split("&")[1];
                                    long remindLaterCampaignCreatedDate = DeviceInfo.parseMillis(splitStr.split("&")[2]);
                                    // Integer division drops the partial day before comparing.
                                    if (Integer.parseInt(remindLaterCampaignDays) < (DeviceInfo.nowMillis() - remindLaterCampaignCreatedDate) / Constants.ONE_DAY_MILLIS) {
                                        expiredRemindLaterCampaignArray[expiredCount++] = remindLaterCampaignID;
                                    }
                                }
                                String remindLaterCampaignSaveString = null;
                                for (int i = 0; i < remindLaterCampaignArray.length; i++) {
                                    String remindLaterCampaignID = remindLaterCampaignArray[i].split("&")[0];
                                    // Entries are filtered by id, so any entry sharing an id with
                                    // an expired one is dropped too.
                                    if (!Arrays.asList(expiredRemindLaterCampaignArray).contains(remindLaterCampaignID)) {
                                        if (remindLaterCampaignSaveString == null) {
                                            remindLaterCampaignSaveString = remindLaterCampaignArray[i];
                                        } else {
                                            remindLaterCampaignSaveString += ";" + remindLaterCampaignArray[i];
                                        }
                                    }

                                }
                                // When every entry has expired the save string is still null, and
                                // null is what gets written.
                                prefs.putString("remind_later_campaigns", remindLaterCampaignSaveString);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Remove cached data of campaigns that are no longer current
                    if (oldCampaignData != null && !oldCampaignData.equals("[]")) {
                        // A malformed old list throws out of removeStaleCampaigns into the outer
                        // catch, so the new list below is then not saved.
                        removeStaleCampaigns(oldCampaignData, currentCampaignsArray);
                    }

                    // Written after the stale comparison, which still needed the old list.
                    prefs.putString("campaigns_list", currentCampaignsArray.toString());
                    prefs.putBoolean("is_white_label", resp.getString("whiteLabel").equalsIgnoreCase("False"));
                    // Runs after the list is saved so the reload reads the new campaigns, and the
                    // ready flag is set only once the reload returns.
                    sdk.loadCampaignsFromCache();
                    prefs.putBoolean("is_campaign_ready", true);

                } else {
                    // An empty current list means no campaigns: the ready flag is cleared and
                    // every cached campaign's data is removed.
                    prefs.putBoolean("is_campaign_ready", false);
                    // Clear Old Campaigns Data
                    if (oldCampaignData != null && !oldCampaignData.equals("[]")) {
                        // The list is cleared first; the old ids still come from the
                        // oldCampaignData string read earlier.
                        prefs.putString("campaigns_list", null);
                        JSONArray oldCampaignDataArray = new JSONArray(oldCampaignData);
                        for (int i = 0; i < oldCampaignDataArray.length(); i++) {
                            String campaignId = oldCampaignDataArray.getJSONObject(i).getString("campaignId");
                            prefs.removeCampaignJson(campaignId);
                            prefs.removeCampaignDate(campaignId);
                            prefs.removeCampaignFlag(campaignId);
                            prefs.removeCampaignState(campaignId);
                        }
                    }
                    // Clearing before the reload leaves sdk.campaigns holding only what the
                    // now-empty cache yields.
                    sdk.campaigns.clear();
                    sdk.loadCampaignsFromCache();
                }
            }

            // Continue with user-stats sync and app-usage sync.
            sdk.syncUserStats();
            // Both syncs also run when the body is null, but any exception above skips them.
            sdk.syncAppUsage();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached whether or not handling threw, because the catch above swallows every exception.
        isFetching = false;
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        isFetching = false;
        // A server-supplied message wins; otherwise the code is mapped through ErrorMessages.
        if (err == null) err = ErrorMessages.errorMessage(code);
        sdk.notifyCampaigns(err);
    }

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();

        // Keys are put in order, so an exception leaves only the earlier keys; a malformed cached
        // list stops before remindlatercampaigns.
        try {
            params.put("userkey", prefs.getUserKey());
            String currentCampaigns;
            if ((currentCampaigns = prefs.getCampaignsJson()) != null) {
                params.put("currentcampaigns", new JSONArray(currentCampaigns));
            }
            // A null from buildRemindLaterList makes JSONObject.put drop the key, so the body has
            // no remindlatercampaigns entry.
            params.put("remindlatercampaigns", buildRemindLaterList());
        } catch (Exception e) {
        }

        return params;
    }

    /**
     * Takes the id before the first "&" of each ";"-separated entry and keeps only ids above zero.
     * A non-numeric id throws, which ends buildParams after userkey and currentcampaigns are set.
     * Returns null when nothing is stored.
     */
    private JSONArray buildRemindLaterList() {
        String remindLaterSavedString;
        JSONArray remindLaterArray = new JSONArray();
        if ((remindLaterSavedString = prefs.getRemindLaterString()) != null) {
            String[] remindLaterSavedArray = remindLaterSavedString.split(";");
            for (int i = 0; i < remindLaterSavedArray.length; i++) {
                String[] remindLaterSavedSplit = remindLaterSavedArray[i].split("&");
                if (remindLaterSavedSplit[0] != null) {
                    // Ids of zero or below are skipped, and the kept ids are sent as strings, not
                    // numbers.
                    if (Integer.parseInt(remindLaterSavedSplit[0]) > 0) {
                        remindLaterArray.put(remindLaterSavedSplit[0]);
                    }
                }
            }
        } else {
            return null;
        }
        return remindLaterArray;
    }

    /**
     * Compares every old id with every new id; each old id not found has its cached JSON, date,
     * flag and state removed, and a malformed old list throws JSONException to the caller.
     */
    private void removeStaleCampaigns(String oldCampaigns, JSONArray newCampaigns) throws JSONException {
        JSONArray oldCampaignsArray = new JSONArray(oldCampaigns);
        for (int i = 0; i < oldCampaignsArray.length(); i++) {
            String oldCampaignId = oldCampaignsArray.getJSONObject(i).getString("campaignId");
            boolean isOldCampaign = true;
            for (int j = 0; j < newCampaigns.length(); j++) {
                String newCampaignId = newCampaigns.getJSONObject(j).getString("campaignId");
                if (oldCampaignId.equals(newCampaignId)) {
                    isOldCampaign = false;
                    break;
                }
            }
            if (isOldCampaign) {
                // Campaign is no more current. Remove from Cache.
                prefs.removeCampaignJson(oldCampaignId);
                prefs.removeCampaignDate(oldCampaignId);
                prefs.removeCampaignFlag(oldCampaignId);
                prefs.removeCampaignState(oldCampaignId);
            }
        }
    }
}
