/*
 * Base class for SDK requests. It holds the request type, the JSON params and the shared
 * preference and device helpers. It builds the request URL from the SDK base, the type's path, the
 * API key and an optional query string. Subclasses supply handleResponse and handleFailure, and
 * they may override isFormRequest, requiresUserKey and hasQueryString.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

abstract class ApiRequest {

    int requestType;
    protected Context context;
    protected UserPrefs prefs;
    protected DeviceUtils settings;
    JSONObject params;
    /**
     * Sent after the URL when set; a request with one goes out as GET.
     */
    String queryString;
    protected Integer pendingId = null;

    ApiRequest(Context context, int requestType) {
        this.context = context;
        this.requestType = requestType;
        params = new JSONObject();
        settings = DeviceUtils.getInstance(context);
        prefs = UserPrefs.getInstance(context);
    }

    /**
     * postData is used as given, so null params stay null unless a subclass replaces them.
     */
    ApiRequest(Context context, int requestType, JSONObject postData) {
        this.context = context;
        this.requestType = requestType;
        params = postData;
        settings = DeviceUtils.getInstance(context);
        prefs = UserPrefs.getInstance(context);
    }

    /**
     * For example, a type whose path is /x with API key k gives .../v2_0/x/k, followed by ?q when
     * queryString is q.
     */
    String buildUrl() {
        return "https://sdk.cyveria.com/sdk/v2_0"
                + RequestType.getPath(requestType) + "/" + settings.getApiKey() + (hasQueryString() ? "?" + queryString : "");
    }

    final int getRequestType() {
        return requestType;
    }

    boolean hasQueryString() {
        return queryString != null;
    }

    /**
     * A form request is sent again when the server answers 5xx.
     */
    boolean isFormRequest() {
        return false;
    }

    /**
     * Any failure, including params being null, is only logged.
     */
    final void setUserKey(String userKey) {
        try {
            params.put("userkey", userKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void handleResponse(ApiResponse response, CyveRia cyveRia);

    abstract void handleFailure(int status, String failureMsg, CyveRia cyveRia);

    boolean requiresUserKey() {
        return false;
    }

    final void setRequestId(int id) {
        pendingId = id;
    }

    /**
     * Lowers the id by one but never below 0; a null id stays null.
     */
    final void decrementRequestId() {
        if (pendingId != null && pendingId > 0) pendingId -= 1;
    }

}
