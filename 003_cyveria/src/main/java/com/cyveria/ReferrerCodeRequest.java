package com.cyveria;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Submits a referral code to link a user to a referrer.
 *
 * <p>Payload: {@code userkey}, {@code ReferrerCode} and {@code UserAgent}.
 *
 * <p>{@code toString()} returns the class name followed by the referrer code.
 *
 * <h3>Response handling</h3>
 * <ul>
 *   <li>Success: persists the session data unless the app was updated.</li>
 *   <li>Failure: queued for retry unless already pending or the code is 400 / 103.</li>
 * </ul>
 */
public final class ReferrerCodeRequest extends ApiRequest {

    public ReferrerCodeRequest(Context context, String reqParam, JSONObject injectedParams) {
        // When injectedParams is given it is used as-is. Otherwise params are built from the
        // stored user key.
        super(context, 8, injectedParams);
        if (injectedParams == null) {
            JSONObject params = new JSONObject();
            try {
                // If no user key is stored, the put removes userkey, so it is omitted.
                params.put("userkey", prefs.preferences.getString("user_key", null));
                params.put("ReferrerCode", reqParam);
                params.put("UserAgent", System.getProperties().getProperty("http.agent"));
            } catch (Exception e) {
            }
            this.params = params;
        }
    }

    @Override public final void handleResponse(ApiResponse response, CyveRia sdk) {
        if (pendingId != null) {
            settings.removePendingRequest(prefs, pendingId);
            sdk.decrementRequestRetries();
        }

        boolean status = false;
        String message = null;
        try {
            JSONObject jsonObject = response.body;
            if (jsonObject != null) {
                status = jsonObject.getBoolean("success");
                message = jsonObject.optString("Message");

                if (status) {
                    // Session data is saved only when the app was not updated.
                    if (!settings.isAppUpdated()) {
                        settings.saveUserSession(prefs, jsonObject);
                    } else {
                        Log.i("CyveRiaSDK", "Existing user and App got updated");
                    }
                }
            }
        } catch (Exception e) {
            // If saving the session throws after success was read as true, status stays true and
            // this message is delivered with it.
            message = "Exception while parsing response data.";
        }

        if (TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success")) {
            message = null;
        }

        sdk.deliverSubmitReferralResult(status, message);
    }

    @Override public final void handleFailure(int errorCode, String message, CyveRia sdk) {
        // Only a first attempt is queued for retry. Codes 400 and 103 are never queued.
        if ((null == pendingId) && (errorCode < 0 || (errorCode != HttpURLConnection.HTTP_BAD_REQUEST && errorCode != 103)))
            sdk.queueFailedRequest(requestType, params);

        if (null == message) message = ErrorMessages.getErrorMessage(errorCode);

        sdk.deliverSubmitReferralResult(false, message);
    }

    @Override public final String toString() {
        // No separator is used. Class name plus code "AB12" gives
        // "com.cyveria.ReferrerCodeRequestAB12", and an absent code gives just the class name.
        return ReferrerCodeRequest.class.getName() + params.optString("ReferrerCode");
    }
}
