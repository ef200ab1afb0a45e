/*
 * Processes the reply to an attribution request whose params are supplied by the caller. A
 * successful reply is stamped with the current time and saved as the attribution result. Until the
 * product check is marked done, a clickId that differs from the stored referrer key makes
 * recordProductAttribution run with that key instead of delivering this result. Otherwise the
 * body, or null, goes to the product-attribution callback, followed by the shared product data. A
 * new request without a userkey is also queued through queueFailedRequest.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the attribution request
 * and parse its response.</p>
 */

public final class AttributionRequest extends ApiRequest {

    public AttributionRequest(Context context, JSONObject params) {
        super(context, 23);
        this.params = params;
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {

        // With a pendingId, success removes the saved copy and lowers the retry count.
        if (pendingId != null) {
            DeviceUtils.removePendingRequest(prefs, pendingId);
            cyveRia.decrementRequestRetries();
        }
        boolean proceed = true;
        boolean attrResponse = false;
        try {
            // getBoolean throws when "success" is missing or not boolean. The catch then skips
            // saving and the referrer check, leaving proceed true and attrResponse false, so null
            // is delivered.
            final boolean  wrapperSuccess = wrapper.body.getBoolean("success");
            attrResponse = wrapperSuccess;
            // The time is added before saving, so the stored result and the body given to the
            // callback both carry attributionDate.
            wrapper.body.put("attributionDate", DeviceUtils.getCurrentTime());
            if (wrapperSuccess) {
                settings.saveAttributionResult(prefs, wrapper.body);
            }
            if (!prefs.preferences.getBoolean("prod_attr_check_done", false)) {
                // A mismatch needs all four: a product code was set, a referrer key is stored, the
                // reply has a non-empty clickId, and that clickId differs from the key ignoring
                // case. For example, stored "abc" and clickId "ABC" count as a match.
                if (CyveRia.productCodeSet && !TextUtils.isEmpty(prefs.preferences.getString("referrer_key", null)) && !TextUtils.isEmpty(wrapper.body.optString("clickId")) && !wrapper.body.getString("clickId").equalsIgnoreCase(prefs.preferences.getString("referrer_key", null))) {
                    // Delivery is left to the recordProductAttribution call below. The done flag
                    // stays unset, so the next reply goes through this check again.
                    proceed = false;
                    cyveRia.recordProductAttribution(prefs.preferences.getString("referrer_key", null), null);
                } else {
                    // Marking the check done and clearing the product code flag makes later
                    // replies skip this block.
                    prefs.saveBoolean(true, "prod_attr_check_done");
                    CyveRia.productCodeSet = false;
                }
            }
            // Only a new request (no pendingId) whose params lack a non-empty userkey, and which
            // is going on to deliver, is queued again.
            if ((!params.has("userkey") || TextUtils.isEmpty(params.getString("userkey"))) && proceed && pendingId == null) {
                cyveRia.queueFailedRequest(requestType, params);
            }

        } catch (Exception e) {
        }

        if (proceed) {
            if (attrResponse) {
                cyveRia.deliverProductAttributionResult(wrapper.body, null);
            } else {
                cyveRia.deliverProductAttributionResult(null, null);
            }
            cyveRia.deliverSharedProductData();
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {

        final String message = (errorMessage != null) ? errorMessage :
                ErrorMessages.getErrorMessage(errorCode);
        // A null errorMessage falls back to the text for errorCode. Nothing is queued or removed
        // on failure.
        cyveRia.deliverProductAttributionResult(null, message);
        cyveRia.deliverSharedProductData();
    }
}
