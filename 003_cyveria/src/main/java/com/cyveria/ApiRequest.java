package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * params is the JSON body for POST, or the source of the query string for GET.
 */
abstract class ApiRequest {

    Constants.ApiEndpoint endpoint;
    protected Context context;
    protected AppPreferences prefs;
    protected DeviceInfo deviceInfo;
    JSONObject params;
    /**
     * Null for new requests; replayed requests carry their stored id.
     */
    protected Integer requestId = null;

    ApiRequest(Context context, Constants.ApiEndpoint apiEndpoint) {
        this.context = context;
        endpoint = apiEndpoint;
        params = new JSONObject();
        deviceInfo = DeviceInfo.getInstance(context);
        prefs = AppPreferences.getInstance(context);
    }

    ApiRequest(Context context, Constants.ApiEndpoint apiEndpoint, JSONObject postData) {
        this.context = context;
        endpoint = apiEndpoint;
        params = postData;
        deviceInfo = DeviceInfo.getInstance(context);
        prefs = AppPreferences.getInstance(context);
    }

    /**
     * Endpoint path followed by a slash and the client key.
     */
    String buildUrl() {
        return "https://sdk.cyveria.com/sdk/v2_0"
                + endpoint.path + "/" + deviceInfo.getClientKey();
    }

    abstract void handleResponse(ApiResponse response, CyveRia avInstance);

    abstract void handleError(int status, String failureMsg, CyveRia avInstance);

    boolean requiresUserKey() {
        return false;
    }

    final void setRequestId(int id) {
        requestId = id;
    }

    /**
     * Never goes below zero; a null id stays null.
     */
    final void decrementRequestId() {
        if (requestId != null && requestId > 0) requestId -= 1;
    }

}
