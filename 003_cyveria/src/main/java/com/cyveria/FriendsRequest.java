/*
 * Requests one page of the current user's friends by page index and page size. The response body
 * or the error message goes to sdk.notifyFriends, with the other argument null.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches paginated friends list for the current user.
 */
final class FriendsRequest extends ApiRequest {

    FriendsRequest(Context ctx, int pageIndex, int pageSize) {
        super(ctx, Constants.ApiEndpoint.RequestGetFriends);
        this.params = buildParams(pageIndex, pageSize);
    }

    @Override
    public final void handleResponse(ApiResponse response, CyveRia sdk) {
        // The body is passed through unparsed, as received.
        sdk.notifyFriends(response.body, null);
    }

    @Override
    public final void handleError(int code, String err, CyveRia sdk) {
        // A server message wins; otherwise the code is mapped through ErrorMessages.
        if (err == null) err = ErrorMessages.errorMessage(code);
        sdk.notifyFriends(null, err);
    }

    private JSONObject buildParams(int pageIndex, int pageSize) {
        JSONObject params = new JSONObject();
        try {
            params.put("userkey", prefs.getUserKey());
            params.put("pageindex", pageIndex);
            params.put("pagesize", pageSize);
        } catch (Exception e) {
        }
        return params;
    }
}
