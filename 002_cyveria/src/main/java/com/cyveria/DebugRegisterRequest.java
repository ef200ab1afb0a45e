/*
 * Registers this device for debug mode. The body carries the stored user key and the Android id,
 * and a reply whose body has success true shows a long toast. Errors get no handling.
 */
package com.cyveria;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

/*********************** SEND DEBUG REGISTER REQUEST *****************************/

final class DebugRegisterRequest extends ApiRequest {
    // constructor
    DebugRegisterRequest(Context context) {
        super(context, Constants.Endpoint.DebugRegister);
        this.params = this.buildRequestBody();
    }

    // handle server response implementation
    @Override
    public final void handleResponse(ServerResponse response, CyveRia cyveRia) {
        JSONObject body = response.body;
        try {
            // A missing or non-boolean success field throws, the empty catch swallows it, and no
            // toast is shown.
            if(body != null && body.getBoolean("success")) {
                Toast.makeText(this.context, "Your device started in debug mode.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){}
    }

    // handle error implementation
    @Override
    public final void handleError(int code, String message, CyveRia cyveRia) { }

    // ---------- params required for task
    private JSONObject buildRequestBody() {
        JSONObject postData = new JSONObject();
        try {
            // The user key is read once, at construction. If it is null, org.json's put leaves
            // userkey out, and sendPost adds it at send time or stops with -102.
            postData.put("userkey", this.preferences.getUserKey());
            postData.put("deviceId",this.settings.getAndroidId());
        } catch (Exception e) { }
        return postData;
    }

}
