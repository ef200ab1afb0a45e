/*
 * Base for each endpoint call. It holds the endpoint type, the JSON params that ApiClient sends as
 * the POST body or GET query, and the shared PreferenceStore and SdkUtils singletons. Subclasses
 * fill params and react to the outcome through handleResponse and handleError.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/***************************** BASE REQUEST CLASS ***********************************/

abstract class ApiRequest {
    protected Context context;
    protected PreferenceStore preferences;
    protected SdkUtils settings;
    JSONObject params;
    /**
     * Stays null until setRequestId is called. decrementRetries counts it down but never below 0,
     * and does nothing while it is null.
     */
    protected Integer requestId = null;
    Constants.Endpoint type;
    boolean ready;

    // constructor
    public ApiRequest(Context context, Constants.Endpoint type) {
        this.context = context;
        this.type = type;
        this.params = new JSONObject();
        this.settings = SdkUtils.getInstance(context);
        this.preferences = PreferenceStore.getInstance(context);
    }

    // constructor with params
    public ApiRequest(Context context, Constants.Endpoint type, JSONObject postData) {
        this.context = context;
        this.type = type;
        // Keeps the given object itself as params, so later putParam calls also change the
        // caller's object.
        this.params = postData;
        this.settings = SdkUtils.getInstance(context);
        this.preferences = PreferenceStore.getInstance(context);
    }

    // add key value to post data
    public final void putParam(String key, Object value) {
        // A JSONException is only logged, and params stay unchanged.
        try {
            this.params.put(key, value);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    // --------- Abstract Methods To Be Implemented in Sub classes ------------ //

    public abstract void handleResponse(ServerResponse response, CyveRia cyveRia);

    public abstract void handleError(int code, String message, CyveRia cyveRia);

    public String getUrl() {
        // The URL is the fixed base, then the endpoint's path, then the API key as the last path
        // segment.
        return "https://sdk1.referral-api.example/sdk/v2_0" + this.type.path + "/" +settings.getApiKey();
    }

    protected boolean isEnabled() {
        return false;
    }

    protected final void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    protected final void decrementRetries() {
        if (this.requestId != null && this.requestId > 0)
            this.requestId--;
    }

}
