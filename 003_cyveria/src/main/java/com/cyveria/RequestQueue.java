/*
 * Holds pending API requests in a synchronized linked list, using user preferences for storage. On
 * construction it reads the stored failed-request JSON. If that JSON is non-empty and not "[]", it
 * hands it to a FailedRequestRetryTask on the shared executor. The task calls createRequest for
 * each entry and appends the results to the list. createRequest maps a stored request type to a
 * request class and tags the new request with its stored id. moveToFront promotes the first
 * request of a given class to the head.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class RequestQueue {
    public final List<ApiRequest> requests;
    public final UserPrefs storage;

    public RequestQueue(Context context) {
        this.storage = UserPrefs.getInstance(context);
        // The synchronized wrapper guards single calls, but iteration and multi-step changes below
        // lock on the list itself, as the wrapper requires.
        this.requests = Collections.synchronizedList(new LinkedList<>());
        loadFailedRequests(context);
    }

    public final void loadFailedRequests(Context context) {
        synchronized (this.requests) {
            String failedRequests = this.storage.preferences.getString("failed_requests", null);
            if (!TextUtils.isEmpty(failedRequests) && !failedRequests.equalsIgnoreCase("[]")) {
                // The shared executor is created here if it does not exist yet.
                if (CyveRia.executor == null) {
                    CyveRia.executor = Executors.newCachedThreadPool();
                }
                CyveRia.executor.execute(new FailedRequestRetryTask(this, failedRequests, context));
            }
        }
    }

    public final ApiRequest createRequest(Context context, JSONObject json) {
        ApiRequest request = null;
        try {
            int pendingId = json.getInt("id");
            String requestType = json.getString("request_type");
            JSONObject post = json.getJSONObject("post_data");
            int type = RequestType.fromName(requestType);
            // A missing or empty userkey in the stored post data is filled from the currently
            // saved user key.
            if (!post.has("userkey") || TextUtils.isEmpty(post.optString("userkey"))) {
                post.put("userkey", this.storage.preferences.getString("user_key", null));
            }
            // A type with no listed case leaves request null. The pendingId assignment below then
            // throws, the exception is caught, and null is returned, so the retry task skips that
            // entry.
            switch (RequestIds.toIndex(type)) {
                case 3:
                    request = new ClickIdRequest(context, post);
                    break;
                case 4:
                    request = new ConversionEventRequest(context, post);
                    break;
                case 7:
                    request = new ReferrerCodeRequest(context, null, post);
                    break;
                case 8:
                    request = new UpdateUserInfoRequest(context, post);
                    break;
                case 11:
                    request = new ShareRequest(context, post);
                    break;
                case 12:
                    request = new ImpressionRequest(context, post);
                    break;
                case 21:
                    request = new ClickRequest(context, post);
                    break;
                case 22:
                    // Attribution entries are rebuilt only once a user key is saved; otherwise
                    // they fall into the same null path.
                    if (!TextUtils.isEmpty(this.storage.preferences.getString("user_key", null))) {
                        request = new AttributionRequest(context, post);
                        break;
                    }
                    break;
            }
            request.pendingId = pendingId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    public final ApiRequest getFirstRequest() {
        try {
            // On an empty list the out-of-bounds exception is caught and null is returned.
            return this.requests.get(0);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public final boolean containsType(Class requestType) {
        synchronized (this.requests) {
            for (ApiRequest item : this.requests) {
                if (item != null && requestType.isInstance(item)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final void moveToFront(Class requestType) {
        synchronized (this.requests) {
            ApiRequest targetRequest = null;
            Iterator<ApiRequest> it = this.requests.iterator();
            // Only the first instance of the class is found; later matches keep their places.
            while (true) {
                if (it.hasNext()) {
                    ApiRequest request = it.next();
                    if (request != null && requestType.isInstance(request)) {
                        targetRequest = request;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (targetRequest != null) {
                // The target is removed before the size check, so the check counts only the
                // others. With 26 requests including the target, 25 remain after removal, the head
                // is dropped, and the target is inserted, leaving 25.
                this.requests.remove(targetRequest);
                try {
                    if (this.requests.size() >= 25) {
                        this.requests.remove(0);
                    }
                    this.requests.add(0, targetRequest);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
