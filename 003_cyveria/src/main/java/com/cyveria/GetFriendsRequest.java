/*
 * Requests one page of the user's friends for a given page size and index. The response body and
 * an optional error message go to the registered getFriendsListener, which is cleared after one
 * call. Failures send the listener null data and an error text. Nothing is delivered when no
 * listener is registered.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>GetFriends</b> request
 * and parse its response.</p>
 */

public final class GetFriendsRequest extends ApiRequest {

    public GetFriendsRequest(Context context, int pagesize, int pageindex) {

        super(context, 21);

        final JSONObject p = new JSONObject();
        try {
            p.put("userkey", prefs.preferences.getString("user_key", null));
            p.put("pageindex", pageindex);
            p.put("pagesize", pagesize);
        } catch (Exception e) {
        }
        // params is assigned even if a put threw, and then holds only the fields added before the
        // exception.
        params = p;
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {

        // optString returns "" for a missing Message, and the check below turns that into null. A
        // null body gives both a null error and null data.
        String wrapperError = (wrapper.body != null) ? wrapper.body.optString("Message") : null;
        JSONObject data = wrapper.body;   

        if (TextUtils.isEmpty(wrapperError) || wrapperError.equalsIgnoreCase("Success")) {
            wrapperError = null;
        }

        CyveRia.GetFriendsListener l = cyveRia.getFriendsListener;
        if (l != null) {
            // The full body goes to the listener even when Message reports an error, so callers
            // must check both arguments.
            l.onGetFriends(data, wrapperError);
            cyveRia.getFriendsListener = null;
        }
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {

        // A null errorMessage falls back to the text looked up by errorCode.
        String message = (errorMessage != null) ? errorMessage :
                ErrorMessages.getErrorMessage(errorCode);

        CyveRia.GetFriendsListener l = cyveRia.getFriendsListener;
        if (l != null) {
            l.onGetFriends(null, message);
            cyveRia.getFriendsListener = null;
        }
    }

    @Override
    public final String toString() {
        // Size and index are joined with no separator: size 20 and index 1 give the class name
        // followed by "201".
        return GetFriendsRequest.class.getName()
                + params.optInt("pagesize")
                + params.optInt("pageindex");
    }
}
