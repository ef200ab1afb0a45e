/*
 * Holds up to 25 ApiRequests waiting to be sent, in a synchronized list. At creation it rebuilds
 * them from the JSON array that PreferenceStore keeps as failed requests. getInstance creates a
 * new queue only when called from the launcher activity; otherwise it returns the existing one,
 * which is null before any launcher call. New requests go to the back and push out the oldest when
 * the queue is full, while requeueOfType moves one to the front. Only the four endpoint types
 * handled in parseRequest can be restored from storage.
 */
package com.cyveria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RequestQueue {
    private static RequestQueue instance;
    private PreferenceStore preferences;
    List<ApiRequest> requests;

    // constructor
    private RequestQueue(Context context) {
        this.preferences = PreferenceStore.getInstance(context);
        // synchronizedList locks each single call. Loops over the list lock the list object
        // itself, as loadRequests, hasRequestOfType and requeueOfType do.
        this.requests = Collections.synchronizedList(new LinkedList<ApiRequest>());
        this.loadRequests(context);
    }

    // singleton implementation
    protected static RequestQueue getInstance(Context context) {
        // initialize only on launch activity
        if ((context instanceof Activity)) {
            Intent intent = ((Activity) context).getIntent();
            // Each launcher start replaces the instance and reloads from preferences, so requests
            // held only in the old queue's memory are not carried over.
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getAction().equals(Intent.ACTION_MAIN)) {
                synchronized (RequestQueue.class) {
                    instance = new RequestQueue(context);
                }
            }
        }
        return instance;
    }

    protected final void loadRequests(Context context) {
        synchronized (this.requests) {
            // get failed requests json
            String failedRequests = this.preferences.getFailedRequests();
            if (failedRequests != null) {
                try {
                    JSONArray json = new JSONArray(failedRequests);
                    // Reads at most the first 25 stored entries, matching addRequest's cap. An
                    // entry parseRequest can't build is skipped. An error reading the array itself
                    // ends the loop and keeps what was already added.
                    for (int i = 0; i < Math.min(json.length(), 25); i++) {
                        JSONObject request = json.getJSONObject(i);
                        ApiRequest apiRequest = this.parseRequest(context, request);
                        if (apiRequest != null) {
                            this.requests.add(apiRequest);
                        }
                    }
                } catch (Exception e) { }
            }
        }
    }

    // parse json object into ApiRequest object
    private ApiRequest parseRequest(Context context, JSONObject request) {
        ApiRequest apiRequest = null;
        try {
            // Each stored entry needs an id, a request_type naming a Constants.Endpoint constant,
            // and post_data. A missing field or an unknown name ends in the catch, and the method
            // returns null.
            int id = request.getInt("id");
            String requestType = request.getString("request_type");
            JSONObject postData = request.getJSONObject("post_data");

            Constants.Endpoint type = Constants.Endpoint.valueOf(requestType);

            // add current userkey in post data if not present
            if (!postData.has("userkey") || TextUtils.isEmpty(postData.optString("userkey")))
                postData.put("userkey", this.preferences.getUserKey());

            // initialize request objects
            switch (type) {
                case SaveConversionEvent:
                    // A SaveConversionEvent entry must carry claim_on_sign_up, or the whole entry
                    // is dropped.
                    boolean sendConfirmation = postData.getBoolean("claim_on_sign_up");
                    apiRequest = new SaveConversionEventRequest(context, postData, sendConfirmation);
                    break;
                case UpdateAppUserInfo:
                    apiRequest = new UpdateUserInfoRequest(context, postData);
                    break;
                case SetReferrerCode:
                    apiRequest = new SetReferrerCodeRequest(context, null, postData);
                    break;
                case SetClickId:
                    apiRequest = new SetClickIdRequest(context, postData);
                    break;
            }
            // Any endpoint not listed above leaves apiRequest null, so this call throws into the
            // catch and the method returns null.
            apiRequest.setRequestId(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  apiRequest;
    }

    // add request to queue
    protected final void addRequest(ApiRequest request) {
        if (request != null) {
            try {
                // Keeps the queue at 25 by dropping the oldest entry first; for example, a 26th
                // add removes index 0 and then appends.
                if (this.getSize() >= 25) {
                    this.requests.remove(0);
                }
                this.requests.add(request);
            } catch (IndexOutOfBoundsException e) { }
        }
    }

    // clear requests
    protected final void clearRequests() {
        try {
            this.requests.clear();
        } catch (UnsupportedOperationException e) { }
    }

    // get first request from queue
    protected final ApiRequest getFirstRequest() {
        try {
            // Returns null for an empty queue instead of throwing. The request is not removed.
            return this.requests.get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    // get request from queue
    protected final ApiRequest getRequest(int index) {
        try {
            return this.requests.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    // returns size of queue
    protected final int getSize() {
        return this.requests.size();
    }

    protected final boolean hasRequestOfType(Class requestClass) {
        synchronized (this.requests) {
            // Also matches subclasses of the given class, because it uses isInstance.
            for (ApiRequest request : this.requests) {
                if (request != null) {
                    if (requestClass.isInstance(request))
                        return true;
                }
            }
            return false;
        }
    }

    // move the first request of the given type to the front of the queue
    protected final void requeueOfType(Class requestClass) {
        synchronized (this.requests) {
            // Only the first matching request moves. The loop breaks right after the removal, so
            // the iterator does not advance again.
            for (ApiRequest request : this.requests) {
                if (request != null) {
                    if (requestClass.isInstance(request)) {
                        this.requests.remove(request);
                        try {
                            int position = 0;
                            if (position > this.getSize())
                                position = this.getSize();
                            if (this.getSize() >= 25) {
                                this.requests.remove(0);
                            }
                            // Reinserts at index 0, so the moved request is the next one
                            // getFirstRequest returns.
                            this.requests.add(position, request);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }
}
