package com.cyveria;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * Handles the local SharedPreferences to store small data.
 */
final class UserPrefs {

    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    private static UserPrefs instance = null;

    /**
     * All values live in the private "cyveria_user_details" file. One editor is reused for
     * every write.
     */
    private UserPrefs(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("cyveria_user_details", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Created on first call. Later calls ignore their context and return that first instance.
     */
    protected static UserPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UserPrefs(context);
        }

        return instance;
    }

    // Gets the value of the userkey
    protected final String getUserKey() {
        return preferences.getString("user_key", null);
    }

    // Gets the value of the referrer's key (OR)
    protected final String getReferrerKey() {
        return preferences.getString("referrer_key", null);
    }

    // Gets the value of the referrer's reference code (OR)
    protected final String getReferrerRefCode() {
        return preferences.getString("referrer_ref_code", null);
    }

    /**
     * Holds the "x-version-av1.1" header taken from a GET while unset. It is sent back on every
     * POST.
     */
    protected final String getXVersionKey() {
        return preferences.getString("x_version_key", null);
    }

    // Gets the value to check whether if its an existing user or not
    protected final boolean isExistingUser() {
        return preferences.getBoolean("is_existing_user", false);
    }

    // Gets the value indicating whether if its an existing user or not
    protected final String getExistingUserByUser() {
        return preferences.getString("is_existing_user_by_user", null);
    }

    // Gets the date of the first launch
    protected final String getFirstLaunchDate() {
        return preferences.getString("first_launch_date", null);
    }

    // Gets the launch count
    protected final int getLaunchCount() {
        return preferences.getInt("launch_count", 0);
    }

    // Returns the date and time when the popup was last shown
    protected final String getPopupLastShownDate(String campaignKey) {
        // Popup data is keyed per campaign by appending the campaign key to the prefix.
        return preferences.getString("popup_last_shown_date_" + campaignKey, null);
    }

    protected final void clearPopupLastShownDate(String campaignKey) {
        remove("popup_last_shown_date_" + campaignKey);
    }

    // Returns the count saying how many times the popup was shown
    protected final int getPopupShownCount(String campaignKey) {
        return preferences.getInt("popup_shown_count_" + campaignKey, 0);
    }

    protected final void clearPopupShownCount(String campaignKey) {
        remove("popup_shown_count_" + campaignKey);
    }

    protected final boolean isReferredUser() {
        return preferences.getBoolean("is_referred_user", false);
    }

    protected final String getAttributionSetting() {
        return preferences.getString("attribution_setting", null);
    }

    protected final boolean isAttributionConfirmed() {
        return preferences.getBoolean("is_attribution_confirmed", false);
    }

    protected final String getRewardType() {
        return preferences.getString("reward_type", null);
    }

    /**
     * JSON array of saved requests read by RequestQueue, or null when none are saved.
     */
    protected final String getFailedRequests() {
        return preferences.getString("failed_requests", null);
    }

    protected final String getCampaignsList() {
        return preferences.getString("campaigns_list", null);
    }

    protected final String getRemindLaterCampaigns() {
        return preferences.getString("remind_later_campaigns", null);
    }

    protected final boolean isCampaignReady() {
        return preferences.getBoolean("is_campaign_ready", false);
    }

    /**
     * Campaign JSON is stored per type under "app_campaign_" plus the type.
     */
    protected final String getAppCampaign(String campaignType) {
        return preferences.getString("app_campaign_" + campaignType, null);
    }

    protected final void setAppCampaign(String campaignType, String jsonData) {
        saveString("app_campaign_" + campaignType, jsonData);
    }

    protected final void clearAppCampaign(String campaignType) {
        remove("app_campaign_" + campaignType);
    }

    protected final void clearShouldRefreshImages(String campaignKey) {
        remove("should_refresh_images_" + campaignKey);
    }

    protected final boolean isWhiteLabel() {
        return preferences.getBoolean("is_white_label", false);
    }

    protected final String getUserEmail() {
        return preferences.getString("user_email", null);
    }

    protected final String getAdvertisingId() {
        return preferences.getString("advertising_id", null);
    }

    protected final String getAppUserInfo() {
        return preferences.getString("app_user_info", null);
    }

    /**
     * The share image path saved for a platform, under its name in lower case.
     */
    protected final String getImagePath(int platform) {
        return preferences.getString("image_path_" + SharePlatform.getDisplayName(platform).toLowerCase(), null);
    }

    // Helper functions
    final void saveString(String key, String value) {
        // The text "null" in any letter case is never stored. A real null goes to the editor,
        // which removes the key.
        if(value != null && value.equalsIgnoreCase("null"))
            return;

        // While CyveRia.loggingOut is set every put is dropped. remove is not gated and still
        // applies.
        if(!CyveRia.loggingOut) {
            editor.putString(key, value);
            // apply updates memory at once and disk in the background, so an immediate read sees
            // the new value.
            editor.apply();
        }
    }

    final void saveLong(String key, long value) {
        if(!CyveRia.loggingOut) {
            editor.putLong(key, value);
            editor.apply();
        }
    }

    final void saveInt(int value, String key) {
        if(!CyveRia.loggingOut) {
            editor.putInt(key, value);
            editor.apply();
        }
    }

    final void saveBoolean(boolean value, String key) {
        if(!CyveRia.loggingOut){
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    private void remove(String key) {
        editor.remove(key);
        editor.apply();
    }
}
