/*
 * Keeps the stored campaign set in step with the server. The constructor builds a body from the
 * stored user key, the stored campaign list and the remind-later ids. handleResponse stores each
 * returned campaign's data under its id. It then clears the per-campaign keys of ids no longer
 * returned, replaces the stored list and asks CyveRia to reload. The static campaignCheckRunning
 * flag ends up false after every response or error, and the result is reported through
 * onCampaignCheckComplete or onCampaignCheckFailed.
 */
package com.cyveria;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetCampaignRequest extends ApiRequest {
  /**
   * Shared by all instances; it is set to false in the constructor and at the end of both
   * handlers.
   */
  protected static boolean campaignCheckRunning = false;

  public GetCampaignRequest(Context context) {
    super(context, Constants.Endpoint.GetCampaign);
    params = buildRequestBody();
    campaignCheckRunning = false;
  }

  @Override
  public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
    // The check time is saved before any parsing, so a null body or a parse failure still counts
    // as a check.
    preferences.saveLong("last_campaign_checked_date", SdkUtils.currentTimeMillis());
    try {
      JSONObject jsonObject = response.body;
      if (jsonObject != null) {
        // A missing "currentCampaigns" key throws into the catch, so onCampaignCheckComplete is
        // skipped for that response.
        JSONArray currentCamaigns = jsonObject.getJSONArray("currentCampaigns");
        // Read before the new list is saved, so the old ids can still be compared with the new
        // ones.
        String previousCampaigns = preferences.getCampaignsList();
        if (currentCamaigns.length() > 0) {
          // JSONObject.NULL.equals(null) is true, so a JSON null campaignData skips the copy step,
          // while a missing key throws instead.
          if (!jsonObject.get("campaignData").equals(null)) {
            int campaignArrIndex;
            JSONArray campaignData = jsonObject.getJSONArray("campaignData");
            for (int i = 0; i < currentCamaigns.length(); i++) {
              String strCamapignId = currentCamaigns.getJSONObject(i).getString("campaignId");
              // -1 marks "no data entry for this id", and that campaign's stored data is then left
              // as it was. For example, currentCampaigns [{campaignId:"7"}] with campaignData
              // [{campaignId:"3"},{campaignId:"7"}] finds index 1, so app_campaign_7 gets the
              // second entry.
              campaignArrIndex = -1;
              if (campaignData != null) {
                for (int j = 0; j < campaignData.length(); j++) {
                  String dataCampaignId = campaignData.getJSONObject(j).getString("campaignId");
                  if (strCamapignId.equals(dataCampaignId)) {
                    campaignArrIndex = j;
                    break;
                  }
                }
              }
              if (campaignArrIndex != -1) {
                preferences.saveString("app_campaign_" + currentCamaigns.getJSONObject(i).getString("campaignId"), campaignData.getJSONObject(campaignArrIndex).toString());
                // Each rewrite of a campaign's data also marks its images for refresh.
                preferences.saveBoolean("should_refresh_images_" + currentCamaigns.getJSONObject(i).getString("campaignId"), true);
              }
            }
            // Expired remind-later entries are pruned only when fresh campaign data was copied.
            cleanRemindLaterCampaigns();
          }
          // "[]" is an empty stored list, which has nothing stale to remove.
          if (previousCampaigns != null && !previousCampaigns.equals("[]")) {
            removeStaleCampaigns(previousCampaigns, currentCamaigns);
          }
          // Saved only after the stale comparison, which needs the old list.
          preferences.saveString("campaigns_list", currentCamaigns.toString());
          boolean whiteLabeled = jsonObject.getString("whiteLabel").equalsIgnoreCase("False");
          preferences.saveBoolean("is_white_label", whiteLabeled);
          // The reload runs after the list and data are stored, and only then is the ready flag
          // set.
          cyveRia.reloadCampaigns();
          preferences.saveBoolean("is_campaign_ready", true);
        } else {
          // An empty current list clears the ready flag and the stored list, and drops the four
          // per-campaign keys of every previously stored campaign.
          preferences.saveBoolean("is_campaign_ready", false);
          if (previousCampaigns != null && !previousCampaigns.equals("[]")) {
            preferences.saveString("campaigns_list", null);
            JSONArray previousCampaignsArray = new JSONArray(previousCampaigns);
            for (int i = 0; i < previousCampaignsArray.length(); i++) {
              String campaignId = previousCampaignsArray.getJSONObject(i).getString("campaignId");
              preferences.clearAppCampaign(campaignId);
              preferences.clearRefreshImages(campaignId);
              preferences.clearPopupLastShownDate(campaignId);
              preferences.clearPopupShownCount(campaignId);
            }
          }
          // The in-memory list is emptied before the reload.
          cyveRia.campaigns.clear();
          cyveRia.reloadCampaigns();
        }
      }
      cyveRia.onCampaignCheckComplete();
    } catch (Exception e) {
      e.printStackTrace();
    }
    campaignCheckRunning = false;
  }

  @Override
  public final void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
    campaignCheckRunning = false;
    if (errorMsg == null) {
      // A null message is replaced by the text for the error code.
      errorMsg = ErrorMessages.errorMessage(errorCode);
    }
    cyveRia.onCampaignCheckFailed(errorMsg);
  }

  /**
   * Any exception is swallowed and the partly filled body is returned. "currentcampaigns" is left
   * out when no list is stored, and a null remind-later list leaves that key unset.
   */
  private JSONObject buildRequestBody() {
    JSONObject json = new JSONObject();
    try {
      json.put("userkey", preferences.getUserKey());

      String curCampaigns = preferences.getCampaignsList();
      if (curCampaigns != null)
        json.put("currentcampaigns", new JSONArray(curCampaigns));

      JSONArray remindLaterCampaigns = buildRemindLaterList();
      json.put("remindlatercampaigns", remindLaterCampaigns);
    } catch (Exception ex) {
    }
    return json;
  }

  /**
   * Entries are id&days&timestamp triples separated by ';'. Each first field that parses to a
   * positive integer is sent, so "12&3&x;0&1&y" gives ["12"]. A non-numeric first field throws.
   * Returns null when nothing is stored.
   */
  private JSONArray buildRemindLaterList() {
    JSONArray list = new JSONArray();
    String remindLaterCampaignString = preferences.getRemindLaterCampaigns();
    if (remindLaterCampaignString != null) {
      String[] arrRemindLaterCampaigns = remindLaterCampaignString.split(";");
      for (int i = 0; i < arrRemindLaterCampaigns.length; i++) {
        String[] fields = arrRemindLaterCampaigns[i].split("&");
        if (fields[0] != null) {
          int campaignId = Integer.parseInt(fields[0]);
          if (campaignId > 0) {
            list.put(fields[0]);
          }
        }
      }
      return list;
    }
    return null;
  }

  // Drops remind-later entries whose waiting period in days has passed
  private void cleanRemindLaterCampaigns() {
    try {
      String remindLaterCampaigns = preferences.getRemindLaterCampaigns();
      if (remindLaterCampaigns != null) {
        String[] arrRemindLaterCampaigns = remindLaterCampaigns.split(";");
        // Sized to the entry count; slots past idxTobeRemoved stay null.
        String[] campaignIdsToBeRemoved = new String[arrRemindLaterCampaigns.length];
        int idxTobeRemoved = 0;
        for (String oneCampaignStr : arrRemindLaterCampaigns) {
          String[] oneCampaigns = oneCampaignStr.split("&");
          // Entry "5&3&ts" with ts four days old gives diffDays 4 > 3, so it is removed. At
          // exactly three days it is kept, because the division truncates and the test is strict.
          int remindLaterDays = Integer.parseInt(oneCampaigns[1]);
          long dateDiff = SdkUtils.currentTimeMillis() - SdkUtils.parseTimestamp(oneCampaigns[2]);
          long diffDays=dateDiff/ Constants.DAY_MILLIS;
          if (diffDays > remindLaterDays) {
            campaignIdsToBeRemoved[idxTobeRemoved] = oneCampaigns[0];
            idxTobeRemoved++;
          }
        }

        // The kept entries are rejoined with ';'. Matching is by id, so every entry that shares a
        // removed id is dropped, and null is saved when nothing remains.
        String newRemindLaterCampaigns = null;
        for (int i = 0; i < arrRemindLaterCampaigns.length; i++) {
          String[] fields = arrRemindLaterCampaigns[i].split("&");
          if (!Arrays.asList(campaignIdsToBeRemoved).contains(fields[0])) {
            if (newRemindLaterCampaigns == null) {
              newRemindLaterCampaigns = arrRemindLaterCampaigns[i];
            } else {
              newRemindLaterCampaigns += ";" + arrRemindLaterCampaigns[i];
            }
          }
        }
        preferences.saveString("remind_later_campaigns", newRemindLaterCampaigns);
      }
    } catch (Exception ex) {
      // A malformed entry (missing field or bad number) aborts the whole pass and leaves the
      // stored string unchanged.
      ex.printStackTrace();
    }
  }

  private void removeStaleCampaigns(String previousCampaigns, JSONArray currentCamaigns) throws JSONException {
    JSONArray previousCampaignsArray = new JSONArray(previousCampaigns);
    for (int i = 0; i < previousCampaignsArray.length(); i++) {
      String campaignId = previousCampaignsArray.getJSONObject(i).getString("campaignId");
      // A previous id is kept only if some current entry has the same id. Previous [1,2] with
      // current [2,3] clears only campaign 1's keys.
      boolean shouldRemove = true;
      for (int j = 0; j < currentCamaigns.length(); j++) {
        String currentCampaignId = currentCamaigns.getJSONObject(j).getString("campaignId");
        if (campaignId.equals(currentCampaignId)) {
          shouldRemove = false;
          break;
        }
      }
      if (shouldRemove) {
        preferences.clearAppCampaign(campaignId);
        preferences.clearRefreshImages(campaignId);
        preferences.clearPopupLastShownDate(campaignId);
        preferences.clearPopupShownCount(campaignId);
      }
    }
  }

}
