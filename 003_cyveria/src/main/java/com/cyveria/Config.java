/*
 * Holds SDK settings that the host app sets. Custom social actions are kept per action name as
 * small JSON objects holding a package, a class, a custom-implementation flag and an icon id.
 */
package com.cyveria;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class Config {
    public String apiKey;
    public boolean printLogs;
    public final HashMap<String, JSONObject> customSocialActions = new HashMap<>();
    public boolean runRootChecks;
    public boolean runEmulatorChecks;
    public boolean collectAdvertisingId = true;

    /**
     * Null or empty names are ignored, and a repeated name replaces the earlier entry.
     */
    public void setCustomSocialActionData(String socialActionName, String pkgName, String clsName, boolean isCustomImplemented, int iconId) {
        if (!TextUtils.isEmpty(socialActionName)) {
            JSONObject json = new JSONObject();
            try {
                json.put("pkg_name", pkgName);
                json.put("cls_name", clsName);
                json.put("is_custom_impl", isCustomImplemented);
                json.put("icon_id", iconId);
            } catch (Exception e) {
            }
            customSocialActions.put(socialActionName, json);
        }
    }
}
