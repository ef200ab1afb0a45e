/*
 * Fetches the current campaign list from the server and reconciles it with the campaigns stored
 * through helper and held in cyveRia.campaigns. The constructor builds the request payload from
 * the user key, the stored campaign list and the remind-later ids. onSuccess records the check
 * time and saves each returned campaign's details. It marks a stored campaign stale when its image
 * or any social share image differs, prunes expired remind-later entries and deletes stored
 * campaigns missing from the response, then saves the new list and asks cyveRia to refresh. An
 * empty response list clears all stored campaign data instead, and every failure path ends in
 * cyveRia.showCampaignError.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignFetchRequest extends ApiRequest {

    CampaignFetchRequest(Context context) {
        super(context,Constants.Endpoint.GetCampaign);
        payload = buildCampaignPayload();
    }

    @Override
    final boolean shouldRetry() {
        // Returning true lets HttpClient.executePost retry this request after a 5xx response, up
        // to its retry limit.
        return true;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        // Saved before any parsing, so the check time advances even when the body is null or
        // malformed.
        helper.saveLong("last_campaign_checked_date", SdkHelper.currentTime());
        String errorMessage = null;
        try {
            JSONObject json = response.json;
            if (json != null) {
                // Read first so that the catch block below can show the server's own message
                // instead of the generic parse error.
                errorMessage = json.optString("Message");
                // getJSONArray throws when "currentCampaigns" is absent, which sends control to
                // the catch block and the parse error.
                JSONArray jsonCurrentCampaigns = json.getJSONArray("currentCampaigns");
                String currentCampaigns = helper.getCurrentCampaigns();
                // An empty list of current campaigns takes the else branch, which wipes everything
                // stored locally.
                if (jsonCurrentCampaigns.length() > 0) {
                    // whether the stored campaign list has to be replaced
                    boolean isUpdated = false;
                    if (json.optJSONArray("campaignData").length() > 0) {
                        isUpdated = true;
                        // check stale campaigns
                        JSONArray campaignDetails = json.getJSONArray("campaignData");
                        // For each current campaign, its entry in campaignData is looked up by
                        // campaignId; n stays -1 when there is none, and such a campaign is
                        // neither saved nor checked.
                        for (int c = 0; c < jsonCurrentCampaigns.length(); c++) {
                            int n = -1;
                            String campaignId = jsonCurrentCampaigns.getJSONObject(c).getString("campaignId");
                            if (campaignDetails != null) {
                                for (int k = 0; k < campaignDetails.length(); k++) {
                                    if (campaignId.equals(campaignDetails.getJSONObject(k).getString("campaignId"))) {
                                        n = k;
                                        break;
                                    }
                                }
                            }
                            if (n != -1) {
                                // campaign data available in service response
                                // check the campaign is there in local list or not
                                JSONObject clCampaignDetails = campaignDetails.getJSONObject(n);
                                // Details are saved before the comparison, so a stale mark set
                                // below refers to the freshly stored data.
                                helper.saveCampaign(jsonCurrentCampaigns.getJSONObject(c).getString("campaignId"),
                                        clCampaignDetails.toString());
                                // The local copy is found by growth hack type in cyveRia.campaigns, not
                                // by campaign id.
                                CampaignDetail detail = SdkHelper.findCampaignDetail(
                                        SdkHelper.toCampaignType(jsonCurrentCampaigns.getJSONObject(c).getString("growthHackType")),
                                        cyveRia.campaigns);
                                // Both flags are false when there is no local copy, and the check
                                // below then marks the campaign stale.
                                boolean clientHasImage = detail != null && !detail.campaignImgUrl.equalsIgnoreCase("");
                                boolean serviceHasImage = detail != null
                                        && !clCampaignDetails.optString("campaignImage").equalsIgnoreCase("");
                                // The local copy counts as current only if both sides agree on
                                // having an image and the local URL contains the service image
                                // name; an empty service image always passes contains, but fails
                                // the flag check when the local copy has an image.
                                if (detail != null && clientHasImage == serviceHasImage
                                        && detail.campaignImgUrl.contains(clCampaignDetails.optString("campaignImage"))) {
                                    // compare local existing campaign details and services response
                                    JSONArray clCampaignSocials = clCampaignDetails.getJSONArray("socialActions");
                                    for (int s = 0; s < clCampaignSocials.length(); s++) {
                                        boolean unchanged = true;
                                        String socialname = clCampaignSocials.getJSONObject(s).getString("socialActionName");
                                        // Only these four networks are compared; any other action
                                        // name is ignored.
                                        switch (socialname) {
                                            case "Twitter":
                                            case "WhatsApp":
                                            case "Instagram":
                                            case "Pinterest":
                                                // contains depends on how SocialAction defines
                                                // equals, since a new instance built from the name
                                                // is searched for.
                                                if (!detail.campaignSocialActions.contains(new SocialAction(socialname))) {
                                                    // social action is not present in existing campaign
                                                    helper.markCampaignStale(jsonCurrentCampaigns.getJSONObject(c).getString("campaignId"));
                                                    unchanged = false;
                                                    break;
                                                }
                                                SocialAction matched = null;
                                                Iterator iterator = detail.campaignSocialActions.iterator();
                                                while (iterator.hasNext()) {
                                                    SocialAction sa = (SocialAction) iterator.next();
                                                    if (sa.socialActionName.equalsIgnoreCase(socialname)) {
                                                        matched = sa;
                                                        break;
                                                    }
                                                }
                                                // The share image URLs are compared ignoring case;
                                                // any difference marks the whole campaign stale.
                                                if (matched != null && !matched.shareImageUrl.equalsIgnoreCase(
                                                        clCampaignSocials.getJSONObject(s).getString("shareImageUrl"))) {
                                                    helper.markCampaignStale(jsonCurrentCampaigns.getJSONObject(c).getString("campaignId"));
                                                    unchanged = false;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // After the first stale mark the remaining social actions
                                        // are not checked.
                                        if (!unchanged) {
                                            break;
                                        }
                                    }
                                } else {
                                    // Mark stale campaigns
                                    helper.markCampaignStale(jsonCurrentCampaigns.getJSONObject(c).getString("campaignId"));
                                }
                            }
                        }

						// Each stored remind-later entry is split on "&" into an id, an allowed
						// count and a time string. An entry is dropped once the elapsed time in
						// Constants.TIME_UNIT steps exceeds its count: with 5 units elapsed and an
						// allowed count of 3, the entry is removed.
						if (isUpdated) {
							try {
								// remindlater campaigns
								String previouscls = helper.getRemindLaterCampaigns();
								if (previouscls != null) {
									String clsStore[] = previouscls.split(":");
									String remindCampaigns = null;
									String staleRemindLater[] = new String[clsStore.length];
									int index = 0;
									for (String str : clsStore) {
										String[] campaignData = str.split("&");
										String time = campaignData[1];
										long daysdifference = ((SdkHelper.currentTime() - SdkHelper.remindLaterTime(campaignData[2])) / Constants.TIME_UNIT);
										if (daysdifference > Integer.parseInt(time)) {
											staleRemindLater[index] = campaignData[0];
											index++;
										}
									}
									for (int i = 0; i < clsStore.length; i++) {
										String[] campaignData = clsStore[i].split("&");
										// The surviving entries are joined again with ":"; if
										// every entry expired, remindCampaigns stays null and null
										// is saved.
										if (!Arrays.asList(staleRemindLater).contains(campaignData[0])) {
											if (remindCampaigns == null) {
												remindCampaigns = clsStore[i];
											} else {
												remindCampaigns = remindCampaigns + ":" + clsStore[i];
											}
										}
									}
									helper.saveString("remind_later_campaigns", remindCampaigns);
								}
							} catch (Exception e) {
								// Failures while parsing remind-later entries are caught here, so
								// they do not abort the campaign update.
								e.printStackTrace();
							}
						}
					}

					// This runs even when campaignData was empty, so a list that only shrank still
					// triggers a refresh.
					if (currentCampaigns != null && !(currentCampaigns.equals("[]"))) {

						if (removeStaleCampaigns(currentCampaigns, jsonCurrentCampaigns)) {
							isUpdated = true;
						}
					}
					// check hyperlink campaign label is false or true
					helper.saveBoolean("is_white_label", (json.getString("whiteLabel").equalsIgnoreCase("False")));

					if (isUpdated) {
						// add jsonCurrentCampaigns to preferences campaigns_list key
						helper.saveString("campaigns_list", jsonCurrentCampaigns.toString());
						cyveRia.refreshCampaigns();
					}
					helper.saveBoolean("is_campaign_ready", true);
				} else {
					// no active campaigns: clear the locally stored campaigns
					helper.saveBoolean("is_campaign_ready", false);
					// Each stored campaign's details, social data, entry and timestamp are
					// cleared; image files are only deleted by removeStaleCampaigns.
					if (currentCampaigns != null && !(currentCampaigns.equals("[]"))) {
						helper.saveString("campaigns_list", null);
						JSONArray jsonCurrCampaigns = new JSONArray(currentCampaigns);
						for (int p = 0; p < jsonCurrCampaigns.length(); p++) {
							String key = jsonCurrCampaigns.getJSONObject(p).getString("campaignId");
							helper.clearCampaignDetails(key);
							helper.clearCampaignSocial(key);
							helper.removeCampaign(key);
							helper.clearCampaignTimestamp(key);
						}
					}
					cyveRia.campaigns.clear();
					String error = "You have no active campaigns at this moment.";
					// A server message replaces the default text unless it is empty or "Success".
					if (errorMessage != null && !errorMessage.isEmpty() && !errorMessage.equalsIgnoreCase("Success")) {
						error = errorMessage;
					}
					cyveRia.showCampaignError(error);
				}
			}
			// Reached after either branch, including a null body, but skipped whenever parsing
			// throws.
			cyveRia.hideLoading();
			cyveRia.onCampaignsReady();
		} catch (Exception e) {
			e.printStackTrace();
			String error = "Exception while parsing response data.";
			if (!TextUtils.isEmpty(errorMessage)) {
				if (!errorMessage.equalsIgnoreCase("Success")) {
					error = errorMessage;
				}
			}
			cyveRia.showCampaignError(error);
		}
	}

	@Override
	public final void onFailure(int statusCode, String reason, CyveRia cyveRia) {
		// When no reason is given, one is derived from the status code.
		reason = reason != null ? reason : ErrorMessages.describe(statusCode);
		cyveRia.showCampaignError(reason);
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

	/**
	 * Exceptions are swallowed, so a partly filled payload can still be sent.
	 */
	private JSONObject buildCampaignPayload() {
		JSONObject params = new JSONObject();
		try {
			params.put("userkey", helper.getUserKey());
			String currentCampaigns;
			// The stored list is sent as a JSON array and is left out when nothing is stored.
			if ((currentCampaigns = helper.getCurrentCampaigns()) != null) {
				params.put("currentcampaigns", new JSONArray(currentCampaigns));
			}
			// When buildRemindLaterList returns null, org.json's put with a null value removes the
			// key, so it is omitted.
			params.put("remindlatercampaigns", buildRemindLaterList());
		} catch (Exception ignored) {
		}
		return params;
	}

	/**
	 * Collects the id part of each stored entry, keeping only ids that parse to a positive
	 * integer: "7&3&t:0&1&t" yields [7]. A non-numeric id throws NumberFormatException, which the
	 * caller swallows. Returns null when nothing is stored.
	 */
	private JSONArray buildRemindLaterList() {
		JSONArray json = new JSONArray();
		String remindLater = helper.getRemindLaterCampaigns();
		if (remindLater != null) {
			String rl[] = remindLater.split(":");
			for (int i = 0; i < rl.length; i++) {
				String clsStore[] = rl[i].split("&");
				if (clsStore[0] != null) {
					if (Integer.parseInt(clsStore[0]) > 0) {
						json.put(clsStore[0]);
					}
				}
			}
			return json;
		}
		return null;
	}

	/**
	 * Returns true if any stored campaign is absent from the response; for example, stored [A, B]
	 * against response [B] deletes A's images and data and returns true.
	 */
	private boolean removeStaleCampaigns(String storedCampaigns, JSONArray jsonCurrentCampaigns) throws JSONException {
		boolean isUpdated = false;
		JSONArray jsonCurrCampaigns = new JSONArray(storedCampaigns);
		for (int p = 0; p < jsonCurrCampaigns.length(); p++) {
			String campaignId = jsonCurrCampaigns.getJSONObject(p).getString("campaignId");
			// on compare the campaigns array if some campaignId is not present in new service response then we can
			// remove the campaignid from existing details and current campaigns array
			boolean isMissing = true;
			for (int c = 0; c < jsonCurrentCampaigns.length(); c++) {
				String currentCampaignId = jsonCurrentCampaigns.getJSONObject(c).getString("campaignId");
				if (campaignId.equals(currentCampaignId)) {
					isMissing = false;
					break;
				}
			}
			if (isMissing) {
				isUpdated = true;
				// clean campaign images if it exists
				deleteCampaignImages(campaignId);
				helper.clearCampaignDetails(campaignId);
				helper.clearCampaignSocial(campaignId);
				helper.removeCampaign(campaignId);
				helper.clearCampaignTimestamp(campaignId);
			}
		}
		return isUpdated;
	}

	/**
	 * Checks the stored image path of four share channels; a file is deleted, and its path
	 * cleared, only when the path contains the campaign id and the file exists.
	 */
	private void deleteCampaignImages(String key) {
		for (int i = 0; i <= 3; i++) {
			Constants.ShareChannel channel = null;
			String imgPath = null;
			switch (i) {
				case 0:
					channel = Constants.ShareChannel.CustomLink;
					imgPath = helper.getCampaignImagePath(channel);
					break;
				case 1:
					channel = Constants.ShareChannel.Instagram;
					imgPath = helper.getCampaignImagePath(channel);
					break;
				case 2:
					channel = Constants.ShareChannel.Pinterest;
					imgPath = helper.getCampaignImagePath(channel);
					break;
				case 3:
					channel = Constants.ShareChannel.Twitter;
					imgPath = helper.getCampaignImagePath(channel);
					break;
			}
			// A null path, or a path that belongs to another campaign, is left untouched.
			if (imgPath != null && imgPath.contains(key)) {
				try {
					File imageFile = new File(imgPath);
					if (imageFile.exists()) {
						imageFile.delete();
						if (channel != null) {
							helper.setCampaignImagePath(channel, null);
						}
					}
				} catch (Exception ignored) {
				}
			}
		}
	}
}
