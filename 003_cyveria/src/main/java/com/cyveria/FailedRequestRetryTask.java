/*
 * Runs off the main thread to turn a stored JSON array of failed requests back into request
 * objects, which it appends to the queue's list. Only the first 25 entries are read, so 30 stored
 * entries give at most 25 requests. Entries that createRequest returns null for are skipped.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FailedRequestRetryTask implements Runnable {
    public final String json;
    public final Context context;
    public final RequestQueue queue;

    public FailedRequestRetryTask(RequestQueue queue, String json, Context context) {
        this.queue = queue;
        this.json = json;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            JSONArray array = new JSONArray(this.json);
            int count = Math.min(array.length(), 25);
            for (int i = 0; i < count; i++) {
                JSONObject request = array.getJSONObject(i);
                ApiRequest nextRequest = this.queue.createRequest(this.context, request);
                if (nextRequest != null) {
                    this.queue.requests.add(nextRequest);
                }
            }
        } catch (Exception e) {
            // Stored requests that cannot be parsed are dropped
        }
    }
}
