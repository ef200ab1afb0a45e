/*
 * Sends caller-supplied product attribution data and reports the outcome. A response from a queued
 * request first removes it from the queue, and the attribution is saved when success is true.
 * Until the check is marked done, a differing server clickId with the referrer key set makes it
 * re-send with the stored clickId instead of notifying. A request with no userkey that did not
 * come from the queue is saved for retry.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Sends deferred product attribution data.
 */
final class ProductAttributionRequest extends ApiRequest {

    ProductAttributionRequest(Context ctx, JSONObject data) {
        super(ctx,Constants.ApiEndpoint.RecordProductAttribution);
        // The caller's object becomes the params directly, so later changes to it also change the
        // request.
        this.params = data;
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        if (requestId != null) {
            DeviceInfo.removeQueuedRequest(prefs, requestId);
            sdk.notifyQueueTasks();
        }
        boolean success = false, notify = true;
        try {

            success = response.body.getBoolean("success");
            // The timestamp is added before saving, so the stored attribution carries it.
            response.body.put("attributionDate", DeviceInfo.nowMillis());
            if (success) {
                deviceInfo.saveAttribution(prefs,response.body);
            }

            // Runs only until the product attribution check has been marked done.
            if (!prefs.isProductAttrCheckDone()) {
                if (CyveRia.referrerKeySet && !TextUtils.isEmpty(prefs.getClickId())
                        && !TextUtils.isEmpty(response.body.optString("clickId")) && !response.body.getString("clickId").equalsIgnoreCase(prefs.getClickId())) {

                    // Notification is deferred to the re-sent request, which also suppresses the
                    // retry save below.
                    notify = false;
                    String clickId = prefs.getClickId();
                    sdk.recordProductAttribution(clickId, null);
                } else {
                    // Mark the check done unless a different stored clickId is being recorded.
                    prefs.putBoolean("prod_attr_check_done", true);
                    CyveRia.referrerKeySet = false;
                }
            }

            // Only requests lacking a userkey, not taken from the queue and still notifying are
            // saved for retry.
            if ((!this.params.has("userkey") || TextUtils.isEmpty(this.params.getString("userkey"))) && notify && requestId == null) {
                sdk.saveFailedRequest(endpoint,this.params);
            }
        } catch (Exception e) {}

        if (notify) {
            // A false success reports a null body.
            sdk.notifyProductAttribution(success ? response.body : null, null);
            sdk.notifyProductAttributionData();
        }
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        if (err == null) err = ErrorMessages.errorMessage(code);
        sdk.notifyProductAttribution(null, err);
        sdk.notifyProductAttributionData();
    }

}
