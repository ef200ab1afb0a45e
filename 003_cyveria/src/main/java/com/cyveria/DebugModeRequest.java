/*
 * Sends the user key and the device's Android id to request debug mode, and logs and shows a short
 * toast when the response reports success. Failures and malformed responses are ignored, and no
 * listener is called on either path.
 */
package com.cyveria;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public final class DebugModeRequest extends ApiRequest {
    public DebugModeRequest(Context context) {
        super(context, 10);
        JSONObject json = new JSONObject();
        try {
            json.put("userkey", prefs.preferences.getString("user_key", null));
            json.put("deviceId", settings.getAndroidId());
        } catch (Exception e) {
        }
        params = json;
    }

    @Override
    public final void handleResponse(ApiResponse resp, CyveRia cyveRia) {
        if (null != resp.body) {
            try {
                if (resp.body.getBoolean("success")) {
                    Log.i("CyveRiaSDK", "Your device started in debug mode.");
                    // Toast.show needs a thread with a Looper, so this handler must run on such a
                    // thread.
                    Toast.makeText(context, "Your device started in debug mode.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void handleFailure(int statusCode, String errorMessage, CyveRia cyveRia) {
        /* do nothing */
    }
}
