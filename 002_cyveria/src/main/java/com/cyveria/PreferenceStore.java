/*
 * Keeps the SDK's persistent state as typed values in one private SharedPreferences file. This
 * covers user and referral keys, the server version key, launch counts, per-campaign popup data
 * and the stored failed-request queue. Getters return null, 0 or false when a key is absent. As a
 * process-wide singleton, all callers share one editor. Other classes write through the generic
 * save methods with raw key strings, which must match the literal names the getters read.
 */
package com.cyveria;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the private "cyveria_user_details" file through one shared editor. Every write is
 * applied asynchronously with apply().
 */
final class PreferenceStore {
    /**
     * Created once in the constructor and reused. Each setter calls apply() right after its put,
     * so no change waits on another method.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    Context context;
    private static PreferenceStore instance;

    // constructor
    private PreferenceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("cyveria_user_details", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    // singleton implementation
    protected static PreferenceStore getInstance(Context context) {
        // The first context passed is kept, and later calls ignore theirs.
        if(instance == null)
            instance = new PreferenceStore(context);
        return instance;
    }

    // ---------- Getter Methods --------------

    protected final String getUserKey() {
        return preferences.getString("user_key", null);
    }

    protected final String getReferrerKey() {
        return preferences.getString("referrer_key", null);
    }

    protected final String getReferralCode() {
        return preferences.getString("referral_code", null);
    }

    protected final String getXVersionKey() {
        return preferences.getString("x_version_key", null);
    }

    protected final String getFirstLaunchDate() {
        return preferences.getString("first_launch_date", null);
    }

    protected final int getLaunchCount() {
        return preferences.getInt("launch_count", 0);
    }

    /**
     * Per-campaign key: campaign "12" reads "popup_last_shown_date_12". The clear and count
     * methods use the same suffix.
     */
    protected final String getPopupLastShownDate(String campaignId) {
        return preferences.getString("popup_last_shown_date_"+campaignId, null);
    }

    protected final void clearPopupLastShownDate(String campaignId) {
        this.removeKey("popup_last_shown_date_"+campaignId);
    }

    protected final int getPopupShownCount(String campaignId) {
        return preferences.getInt("popup_shown_count_"+campaignId, 0);
    }

    protected final void clearPopupShownCount(String campaignId) {
        this.removeKey("popup_shown_count_"+campaignId);
    }

    protected final String getAttributionSetting() {
        return preferences.getString("attribution_setting", null);
    }

    protected final boolean isAttributionConfirmed() {
        return preferences.getBoolean("is_attribution_confirmed", false);
    }

    protected final String getCustomUrl() {
        return preferences.getString("custom_url", null);
    }

    protected final String getRewardType() {
        return preferences.getString("reward_type", null);
    }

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

    protected final void clearAppCampaign(String campaign) {
        // Uses the same campaign-suffix scheme as the popup keys: campaign "12" clears
        // "app_campaign_12".
        this.removeKey("app_campaign_"+campaign);
    }

    protected final void clearRefreshImages(String campaign) {
        this.removeKey("should_refresh_images_"+campaign);
    }

    protected final String getUserEmail() {
        return preferences.getString("user_email", null);
    }

    protected final String getAppUserInfo() {
        return preferences.getString("app_user_info", null);
    }

    // ---------- Setter Methods --------------

    final void saveString(String key,String value) {
        // Skips the literal text "null" in any letter case and leaves the old value in place,
        // while a real null is written, which SharedPreferences treats as removing the key. For
        // example, saving "NULL" keeps the previous value, but saving null clears it.
        if (value == null || !value.equalsIgnoreCase("null")) {
            this.editor.putString(key, value);
            this.editor.apply();
        }
    }

    final void saveLong(String key,long value) {
        this.editor.putLong(key, value);
        this.editor.apply();
    }

    final void saveInt(String key,int value) {
        this.editor.putInt(key, value);
        this.editor.apply();
    }

    final void saveBoolean(String key,boolean value) {
        this.editor.putBoolean(key, value);
        this.editor.apply();
    }

    // --------- Reset method ---------------

    private void removeKey(String key) {
        // Queued on the shared editor and applied at once, like the setters.
        this.editor.remove(key);
        this.editor.apply();
    }

}
