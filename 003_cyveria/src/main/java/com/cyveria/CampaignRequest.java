/*
 * Sends the user key with the current and remind-later campaign ids, then brings the stored
 * campaign state in line with the server's reply. On a non-empty reply it saves each campaign's
 * data and flags its images for refresh, prunes expired remind-later entries, clears data of old
 * campaigns no longer listed and stores the new list. On an empty reply it clears every stored
 * campaign instead. Campaign lists live in prefs as JSON arrays of objects with a campaignId,
 * while remind-later entries are one colon-separated string.
 */
package com.cyveria;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes the API call to get the details of user's current campaigns
 *
 */
class CampaignRequest extends ApiRequest {

    /**
     * Static, so all instances share it; it is cleared by the constructor, at the end of
     * handleResponse and in handleError.
     */
    protected static boolean isFetching = false;

    CampaignRequest(Context context) {
        super(context, Constants.RequestType.GetCampaign);
        // Params are built at construction, so they reflect the campaign list and remind-later
        // string stored at that moment.
        params = buildParams();

        isFetching = false;
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia instance) {

        //Mark the sync time
        prefs.putLong("last_campaign_checked_date", SdkUtils.getCurrentTimeMillis());
        // Any exception inside, such as a missing currentCampaigns or whiteLabel key, jumps to the
        // catch and skips refreshUserStats and fetchRewardStatus.
        try {
            JSONObject json = response.json;
            if (json != null) {
                JSONArray campaignsJSONArray = json.getJSONArray("currentCampaigns");
                // Read before campaigns_list is overwritten below, so the old list can be compared
                // with the new one.
                String oldCampaigns = prefs.getCampaignsList();
                if (campaignsJSONArray.length() > 0) {

                    // Store the data of each current campaign and flag its images for refresh.
                    if (!json.get("campaignData").equals(null)) {
                        // Reached only when campaignData is present and not JSON null, because
                        // org.json's NULL object equals null; an absent key makes json.get throw
                        // instead.
                        JSONArray campaignData = json.getJSONArray("campaignData");
                        // For each current campaign a linear search finds its data entry; a
                        // campaign with no matching entry is skipped and keeps whatever data was
                        // stored for it before.
                        for (int i = 0; i < campaignsJSONArray.length(); i++) {
                            JSONObject dataToCompare = null;
                            String campId = campaignsJSONArray.getJSONObject(i).getString("campaignId");
                            int dataIdx = -1;
                            if (campaignData != null) {
                                for (int j = 0; j < campaignData.length(); j++) {
                                    if (campId.equals(campaignData.getJSONObject(j).getString("campaignId"))) {
                                        dataIdx = j;
                                        break;
                                    }
                                }
                            }
                            if (dataIdx != -1) {
                                dataToCompare = campaignData.getJSONObject(dataIdx);
                                prefs.setAppCampaign(campaignsJSONArray.getJSONObject(i).getString("campaignId"), dataToCompare.toString());
                                prefs.putBoolean("should_refresh_images_" + campaignsJSONArray.getJSONObject(i).getString("campaignId"), true);
                            }

                        }
                        updateRemindLaterCampaigns();
                    }
                    // "[]" is an empty stored list, so there is nothing to compare.
                    if (oldCampaigns != null && !oldCampaigns.equals("[]")) {
                        removeStaleCampaigns(oldCampaigns, campaignsJSONArray);
                    }
                    prefs.putString("campaigns_list", campaignsJSONArray.toString());
                    prefs.putBoolean("is_white_label", json.getString("whiteLabel").equalsIgnoreCase("False"));

                    instance.loadCampaignDetails();
                    // The ready flag is set only after loadCampaignDetails returns.
                    prefs.putBoolean("is_campaign_ready", true);
                } else {
                    prefs.putBoolean("is_campaign_ready", false);
                    if (oldCampaigns != null && !oldCampaigns.equals("[]")) {
                        // The list is cleared first, then each old id's data, image flag, popup
                        // date and popup count are removed.
                        prefs.putString("campaigns_list", null);
                        JSONArray array = new JSONArray(oldCampaigns);
                        for (int i = 0; i < array.length(); i++) {
                            String id = array.getJSONObject(i).getString("campaignId");
                            prefs.clearAppCampaign(id);
                            prefs.clearShouldRefreshImages(id);
                            prefs.clearPopupLastShownDate(id);
                            prefs.clearPopupShownCount(id);
                        }
                    }
                    // The in-memory details are emptied before reloading, so nothing from the old
                    // campaigns survives.
                    instance.campaignDetails.clear();
                    instance.loadCampaignDetails();

                }
            }
            // Runs after either branch and also when the reply has no JSON body.
            instance.refreshUserStats();
            instance.fetchRewardStatus();

        } catch (Exception e) {
            e.printStackTrace();
        }
        isFetching = false;
    }

    // Drops the remind-later entries whose remind period has passed
    private void updateRemindLaterCampaigns() {
        try {
            String remindLaterCampaigns = prefs.getRemindLaterCampaigns();
            if (remindLaterCampaigns != null) {
                // Each entry is split into id, remind days and last shown date, in that order.
                String[] remCampaigns = remindLaterCampaigns.split(":");

                String[] expiredCampaigns = new String[remCampaigns.length];
                String remainingCampaigns = null;
                int count = 0;

                for (String camp : remCampaigns) {
                    String data[] = camp.split("&");

                    String remDays = data[1];
                    long lastShownDate = SdkUtils.parseDateToMillis(data[2]);
                    // Integer division floors, so an entry shown 4.5 days ago counts as 4 days.
                    long days = (SdkUtils.getCurrentTimeMillis() - lastShownDate) / Constants.MILLIS_PER_DAY;

                    // Strictly greater: with 3 remind days, 4 elapsed days expire the entry, 3 do
                    // not.
                    if (days > Integer.parseInt(remDays)) {
                        expiredCampaigns[count++] = data[0];
                    }
                }


                // Unused slots in expiredCampaigns stay null and match no id; if any entry with an
                // id expired, every entry with that id is dropped.
                for (int i = 0; i < remCampaigns.length; i++) {
                    String data[] = remCampaigns[i].split("&");

                    if (!Arrays.asList(expiredCampaigns).contains(data[0])) {

                        if (remainingCampaigns == null) {
                            remainingCampaigns = remCampaigns[i];
                        } else {
                            remainingCampaigns = remainingCampaigns + ":" + remCampaigns[i];
                        }
                    }
                }

                // If every entry expired, remainingCampaigns is null and that null is written back.
                prefs.putString("remind_later_campaigns", remainingCampaigns);
            }
        } catch (Exception ex) {
            // A malformed entry, with missing parts or non-numeric days, aborts the whole update
            // and leaves the stored string unchanged.
            ex.printStackTrace();
        }
    }

    /**
     * isCurrentCampaign stays true only when an old id is absent from newCampaigns, and that case
     * clears its stored data; for old [A, B] and new [B, C], only A is cleared.
     */
    private void removeStaleCampaigns(String oldCampaigns, JSONArray newCampaigns) throws JSONException {
        JSONArray array = new JSONArray(oldCampaigns);

        for (int i = 0; i < array.length(); i++) {
            String campId = array.getJSONObject(i).getString("campaignId");
            boolean isCurrentCampaign = true;
            for (int j = 0; j < newCampaigns.length(); j++) {
                String newCampId = newCampaigns.getJSONObject(j).getString("campaignId");
                if (campId.equals(newCampId)) {
                    isCurrentCampaign = false;
                    break;
                }
            }
            if (isCurrentCampaign) {
                prefs.clearAppCampaign(campId);
                prefs.clearShouldRefreshImages(campId);
                prefs.clearPopupLastShownDate(campId);
                prefs.clearPopupShownCount(campId);
            }
        }
    }

    @Override
    public final void handleError(int responseCode, String errMsg, CyveRia instance) {
        isFetching = false;
        // Without a server message, one is looked up by response code.
        if (errMsg == null) errMsg = ErrorMessages.getErrorMessage(responseCode);
        instance.notifyCampaignDetails(errMsg);
    }

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            // If a later step throws, the returned params still hold userkey and whatever was put
            // before the exception.
            params.put("userkey", prefs.getUserKey());

            String campaigns = prefs.getCampaignsList();
            if (campaigns != null) {
                JSONArray currentCampaigns = new JSONArray(campaigns);
                params.put("currentcampaigns", currentCampaigns);
            }

            // A null result makes org.json's put remove the key, so remindlatercampaigns is then
            // omitted.
            JSONArray remindLaterCampaigns = getRemindLaterCampaigns();
            params.put("remindlatercampaigns", remindLaterCampaigns);

        } catch (Exception ex) {
        }
        return params;
    }

    // Builds a JSON array of the remind later campaign ids
    private JSONArray getRemindLaterCampaigns() {
        JSONArray array = new JSONArray();
        String setVal = prefs.getRemindLaterCampaigns();

        if (setVal != null) {
            String[] data = setVal.split(":");
            for (int i = 0; i < data.length; i++) {
                String entryParts[] = data[i].split("&");

                // Only ids that parse to a positive int are sent, as strings; a non-numeric id
                // throws NumberFormatException out to buildParams, where it is swallowed.
                if (entryParts[0] != null && Integer.parseInt(entryParts[0]) > 0) {
                    array.put(entryParts[0]);
                }

            }
            // An empty array is returned when a string is stored but no entry passes.
            return array;
        }

        return null;
    }
}
