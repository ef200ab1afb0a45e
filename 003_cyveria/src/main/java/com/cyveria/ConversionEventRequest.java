/*
 * Sends a conversion event as form request type 5 and reports the server reply to the SDK's
 * conversion listener. The listener is cleared after each call, so a listener set once hears about
 * one event. handleResponse first drops any stored retry copy of the request. It then reads
 * success, Message and the conversions array. For a SignUp event it reports whether a reward was
 * found; otherwise it reports plain success or failure. handleFailure queues first-attempt
 * failures for retry and reports an error message.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks a conversion event.
 *
 * <h3>Response handling</h3>
 * <ul>
 *   <li>For a {@code SignUp} event, a reward counts as given if the {@code conversions} array has an
 *       entry whose {@code friend} or {@code user} carries a non-null {@code rewarddtlid}.</li>
 *   <li>Success: the cached user balance is cleared.</li>
 *   <li>Failure: queued for retry unless already pending or the code is 400 / 103.</li>
 * </ul>
 */
public final class ConversionEventRequest extends ApiRequest {

    public ConversionEventRequest(Context context, JSONObject params) {
        super(context, 5, params);
    }

    @Override public final boolean isFormRequest() { return true; }

    @Override public final void handleResponse(ApiResponse response, CyveRia sdk) {
        // A set pendingId means this request was replayed from the retry store. Its stored copy is
        // removed and the SDK retry count is lowered before any parsing, whether or not the reply
        // parses.
        if (pendingId != null) {
            settings.removePendingRequest(prefs, pendingId);
            sdk.decrementRequestRetries();
        }

        boolean success = false;
        String message = null;
        try {
            JSONObject jsonObject = response.body;
            // A missing "success" key throws into the empty catch with success false and message
            // null. A missing "conversions" array throws after both are read, which skips the
            // SignUp branch and leaves the result to the generic callback below.
            success = jsonObject.getBoolean("success");
            message = jsonObject.optString("Message");

            boolean rewardGiven = false;
            JSONArray conversions = jsonObject.getJSONArray("conversions");
            for (int index = 0; index < conversions.length(); index++) {
                JSONObject conversion = conversions.getJSONObject(index);
                // equals(null) is true for JSONObject.NULL, so a present but JSON-null friend,
                // user or rewarddtlid does not count. A friend or user object with no rewarddtlid
                // key throws into the catch instead. For example, {"user":{"rewarddtlid":7}} sets
                // rewardGiven.
                if ((conversion.has("friend") && (!conversion.get("friend").equals(null)
                        && !conversion.getJSONObject("friend").get("rewarddtlid").equals(null)))
                        || (conversion.has("user") && (!conversion.get("user").equals(null)
                        && !conversion.getJSONObject("user").get("rewarddtlid").equals(null)))) {
                    rewardGiven = true;
                    break;
                }
            }

            String eventName = this.params.has("eventName") ? this.params.getString("eventName") : null;
            // eventName is read from the request's own params, not the reply, and matched in any
            // letter case.
            if (eventName != null && eventName.equalsIgnoreCase("SignUp")) {
                String msg = rewardGiven ? "Hurray..! You will receive the reward shortly." :
                        "Sorry..! Reward is only for first time app users, but you can still earn by referring your friends.";
                if (TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success")) {
                    message = null;
                }
                // Clearing the listener here means the generic callback at the end is skipped for
                // SignUp events, so the listener gets the reward text rather than the success
                // text.
                if (sdk.conversionEventListener != null) {
                    sdk.conversionEventListener.onResponse(rewardGiven, msg, message);
                    sdk.conversionEventListener = null;
                }
            }
        } catch (Exception e) {
        }

        // The stored balance reply is cleared only on success; a failed or unparsable reply keeps
        // it.
        if (success) prefs.saveString("user_balance_resp", null);

        String resultMessage = success ? "Conversion event successful." : "Conversion event failed.";
        if (TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success")) {
            message = null;
        }
        if (sdk.conversionEventListener != null) {
            sdk.conversionEventListener.onResponse(success, resultMessage, message);
            sdk.conversionEventListener = null;
        }
    }

    @Override public final void handleFailure(int errorCode, String message, CyveRia sdk) {
        // Only first attempts are queued. A negative code is always queued; other codes are queued
        // unless they are 400 or 103. For example, 500 or -1 is queued and 400 is not.
        if ((null == pendingId) && (errorCode < 0 || (errorCode != HttpURLConnection.HTTP_BAD_REQUEST && errorCode != 103)))
            sdk.queueFailedRequest(requestType, params);

        if (null == message) message = ErrorMessages.getErrorMessage(errorCode);

        if (sdk.conversionEventListener != null) {
            sdk.conversionEventListener.onResponse(false, null, message);
            sdk.conversionEventListener = null;
        }
    }
}
