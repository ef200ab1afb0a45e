/*
 * Sends one ApiRequest through the shared request executor in the background: as GET when it has a
 * query string, and as POST otherwise. The outcome is then routed on the main thread. Code 200
 * goes to handleResponse. Any other code goes to handleFailure, and a null response goes there as
 * code 0. After that, the current-request field is cleared before the queue is processed again.
 */
package com.cyveria;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

public final class RequestTask extends AsyncTask<Void, Void, ApiResponse> {
    public final ApiRequest request;
    public final CyveRia cyveRia;

    public RequestTask(CyveRia cyveRia, ApiRequest request) {
        this.cyveRia = cyveRia;
        this.request = request;
    }

    @Override
    public final ApiResponse doInBackground(Void[] voidArr) {
        if (this.request.hasQueryString()) {
            return this.cyveRia.requestExecutor.sendGetRequest(this.request, 0);
        }
        return this.cyveRia.requestExecutor.sendPostRequest(this.request, 0);
    }

    @Override
    public final void onPostExecute(ApiResponse response) {
        super.onPostExecute(response);
        if (response != null) {
            if (response.code == HttpURLConnection.HTTP_OK) {
                // Success
                this.request.handleResponse(response, CyveRia.instance);
            } else {
                // Failure
                this.request.handleFailure(response.code, response.message, CyveRia.instance);

                // A -100 code also fails the other pending requests with that code, unless the
                // instance is dispatching at the time.
                if (response.code == -100) {
                    if (!this.cyveRia.dispatching) {
                        this.cyveRia.failPendingRequests(-100, null);
                    }
                }
            }
        } else {
            // Failure
            this.request.handleFailure(0, null, CyveRia.instance);
        }

        this.cyveRia.currentRequest = null;
        this.cyveRia.processRequestQueue();
    }
}
