/*
 * Sends an ApiRequest over HttpURLConnection, either as a GET with a query string or as a POST
 * with a JSON body, and returns the outcome as an ApiResponse. Both send methods add the stored
 * x-version value and the API key as headers and allow 20 seconds for connecting and for reading.
 * On a 5xx code they pause two seconds and call themselves again with a higher retry count.
 * Socket, unknown-host and other exceptions become responses with codes -101, -100 and 0. Only the
 * GET path stores a returned x-version header in preferences, and later requests of either kind
 * then send it.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to perform HTTP calls based on create Ap Request
 */
public final class RequestExecutor {

    /**
     * Holds the shared DeviceUtils.instance, so every executor logs through the same helper and
     * gets the API key from it.
     */
    public final DeviceUtils sdkHelper;
    public final UserPrefs storage;
    /**
     * Set to the request type while sendPostRequest runs and reset to 0 in its finally block;
     * sendGetRequest never changes it.
     */
    public int requestCode;

    public RequestExecutor(Context context) {
        // The shared helper is created on the first construction only; later executors reuse it
        // and ignore their own context for it.
        if (DeviceUtils.instance == null) {
            DeviceUtils.instance = new DeviceUtils(context);
        }
        sdkHelper = DeviceUtils.instance;
        storage = UserPrefs.getInstance(context);
    }

//------------------------------ Public Methods

    /**
     * Performs an HTTP GET. Make sure to call this method from a background thread.
     */
    public final ApiResponse sendGetRequest(ApiRequest request, int retryCount) {

        String param = null;
        JSONObject jsonObject = request.params;
        StringBuilder requestParamBuilder = new StringBuilder();
        // A key that cannot be read leaves the whole parameter part null
        buildParams:
        {
            if (jsonObject != null) {
                Iterator<String> keys = jsonObject.keys(); // Iterator for keys in json
                // Example: keys a="1" and b="x y" give "?a=1&b=x+y", because URLEncoder turns a
                // space into '+'. With null params or no keys, the builder stays empty and the URL
                // is buildUrl() unchanged.
                boolean firstParam = true; // to know if '?' or '&' to be used
                while (keys.hasNext()) {
                    if (firstParam) {
                        requestParamBuilder.append("?");
                        firstParam = false;
                    } else {
                        requestParamBuilder.append("&");
                    }
                    String key = keys.next();
                    try {
                        String value = jsonObject.getString(key);
                        // Keys are appended as their raw text and values URL-encoded, in the
                        // order keys() returns them.
                        requestParamBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));

                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // Leaving the labeled block skips the assignment below, so param keeps its
                        // initial null.
                        break buildParams;
                    }
                }
            }
            param = requestParamBuilder.toString();
        }
        // String concatenation turns a null param into the text "null" at the end of the URL.
        String urlRequest = request.buildUrl() + param;

        HttpURLConnection connection = null;
        long startTime;
        try {
            URL url = new URL(urlRequest);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("x-version-av1.1", storage.preferences.getString("x_version_key", null));
            connection.setRequestProperty("avsdk-clientkey", sdkHelper.getApiKey());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // Both limits are in milliseconds, so connecting and each read may take 20 seconds
            // before a SocketTimeoutException.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            logRequest("GET", urlRequest, null);
            sdkHelper.log("Trying " + RequestType.getName(request.requestType) + " request. Retry count is " + retryCount);

            startTime = System.currentTimeMillis();
            // getResponseCode sends the request and waits for the status, so the time measured
            // here covers the whole round trip up to the status line.
            final int responseCode = connection.getResponseCode();
            long endTime = System.currentTimeMillis();
            // Starting from retryCount 0, attempts at counts 0 and 1 can retry, so there are at
            // most three attempts. A 5xx on the third attempt falls through to the non-200 branch.
            if (responseCode >= 500 && retryCount < 2) {
                InputStream errorStream = connection.getErrorStream();
                String error = readStream(errorStream);
                logResponse(responseCode, endTime - startTime, urlRequest, error);
                connection.disconnect();

                sdkHelper.log(RequestType.getName(request.requestType) + " request got failed. Retry count is " + retryCount);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The pre-increment passes the new count; the finally block below still runs for
                // this call after the nested call returns.
                return sendGetRequest(request, ++retryCount);
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                sdkHelper.log(RequestType.getName(request.requestType) + " request got failed. Retry count is " + retryCount + ". Aborting request.");
                InputStream errorStream = connection.getErrorStream();
                String error = readStream(errorStream);
                logResponse(responseCode, endTime - startTime, urlRequest, error);
                return parseResponse(responseCode, null);
            }

            sdkHelper.log(RequestType.getName(request.requestType) + " request is successful. Retry count is " + retryCount);
            final InputStream responseStream = connection.getInputStream();

            ApiResponse apiResponse = parseResponse(responseCode, responseStream);
            logResponse(responseCode, endTime - startTime, urlRequest, apiResponse.body != null ? apiResponse.body.toString() : null);

            // The x-version header is read after the body; storing it here lets later GET and POST
            // calls send the value back in their x-version-av1.1 header.
            final String xVersion = connection.getHeaderField("x-version-av1.1");
            if (!TextUtils.isEmpty(xVersion))
                storage.saveString("x_version_key", xVersion);
            return apiResponse;
        } catch (SocketException | SocketTimeoutException ex) {
            sdkHelper.log(RequestType.getName(request.requestType) + " request got timed out. Retry count is " + retryCount + ". Aborting request.");
            return new ApiResponse(-101);
        } catch (UnknownHostException ex) {
            sdkHelper.log("Exception while executing " + RequestType.getName(request.requestType) + " request. " + ex.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
            return new ApiResponse(-100);
        } catch (Exception ex) {
            sdkHelper.log("Exception while executing " + RequestType.getName(request.requestType) + " request. " + ex.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
            return new ApiResponse(0);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Performs an HTTP POST. Make sure to call this method from a background thread.
     */
    public final ApiResponse sendPostRequest(ApiRequest request, int retryCount) {
        // When params lack a non-empty userkey, every request except the attribution and keyless
        // types takes the stored user_key. Without a stored key, the method returns -102 and never
        // opens a connection.
        if (!request.params.has("userkey")
                || TextUtils.isEmpty(request.params.optString("userkey"))) {
            if (!(request instanceof CheckAttributionRequest)
                    && !(request instanceof KeylessRequest)) {
                if (TextUtils.isEmpty(storage.preferences.getString("user_key", null))) {
                    sdkHelper.log("User Key not available . Aborting " + RequestType.getName(request.getRequestType()) + " request.");
                    return new ApiResponse(-102);
                }
                request.setUserKey(storage.preferences.getString("user_key", null));
            }
        }

        HttpURLConnection connection = null;
        long startTime;
        requestCode = request.getRequestType();
        try {
            URL url = new URL(request.buildUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("x-version-av1.1", storage.preferences.getString("x_version_key", null));
            connection.setRequestProperty("avsdk-clientkey", sdkHelper.getApiKey());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            // The body must be written and flushed before getResponseCode below, because asking
            // for the status ends the request.
            String postJson = request.params.toString();
            OutputStreamWriter post = new OutputStreamWriter(connection.getOutputStream());
            post.write(postJson);
            post.flush();

            // The request is logged only after its body has been written, so the log follows the
            // send.
            logRequest("POST", request.buildUrl(), postJson);
            sdkHelper.log("Trying " + RequestType.getName(request.getRequestType()) + " request. Retry count is " + retryCount);

            startTime = System.currentTimeMillis();
            final int responseCode = connection.getResponseCode();
            long endTime = System.currentTimeMillis();
            // Unlike GET, only form requests retry on a 5xx code; any other request goes straight
            // to the failure branch.
            if (responseCode >= 500 && request.isFormRequest() && retryCount < 2) {
                InputStream errorStream = connection.getErrorStream();
                String error = readStream(errorStream);
                logResponse(responseCode, endTime - startTime, request.buildUrl(), error);
                closeConnection(connection);
                sdkHelper.log(RequestType.getName(request.getRequestType()) + " request got failed. Retry count is " + retryCount);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return sendPostRequest(request, ++retryCount);
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                sdkHelper.log(RequestType.getName(request.getRequestType()) + " request got failed. Retry count is " + retryCount + ". Aborting request.");
                InputStream errorStream = connection.getErrorStream();
                String error = readStream(errorStream);
                logResponse(responseCode, endTime - startTime, request.buildUrl(), error);
                return parseResponse(responseCode, null);
            }
            sdkHelper.log(RequestType.getName(request.getRequestType()) + " request is successful. Retry count is " + retryCount);
            final InputStream responseStream = connection.getInputStream();
            ApiResponse apiResponse = parseResponse(responseCode, responseStream);
            logResponse(responseCode, endTime - startTime, request.buildUrl(), apiResponse.body != null ? apiResponse.body.toString() : null);
            return apiResponse;
        } catch (SocketException | SocketTimeoutException ex) {
            sdkHelper.log(RequestType.getName(request.getRequestType()) + " request got timed out. Retry count is " + retryCount + ". Aborting request.");
            return new ApiResponse(-101);
        } catch (UnknownHostException ex) {
            sdkHelper.log("Exception while executing " + RequestType.getName(request.getRequestType()) + " request. " + ex.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
            return new ApiResponse(-100);
        } catch (Exception ex) {
            sdkHelper.log("Exception while executing " + RequestType.getName(request.getRequestType()) + " request. " + ex.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
            return new ApiResponse(0);
        } finally {
            closeConnection(connection);
            // Resetting in finally clears requestCode on every exit path, including the early
            // returns and the exceptions.
            requestCode = 0;
        }
    }

    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Lines are joined with no separator, so line breaks are lost. A null stream gives null, and a
     * read error returns whatever text was read before it.
     */
    public static String readStream(InputStream is) {
        if (is == null)
            return null;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Prints nothing unless CyveRia.config exists and has printLogs set. Otherwise it logs the
     * method, URL, the four headers as sent and any body between "-->" markers.
     */
    public final void logRequest(String requestType, String url, String params) {
        if (CyveRia.config == null
                || !CyveRia.config.printLogs)
            return;

        StringBuilder request;
        request = new StringBuilder("--> ");
        request.append(requestType).append(' ').append(url);

        request.append("\nx-version-av1.1: ").append(storage.preferences.getString("x_version_key", null));
        request.append("\navsdk-clientkey: ").append(sdkHelper.getApiKey());
        request.append("\nContent-Type: ").append("application/json");
        request.append("\nAccept: ").append("application/json");

        if (!TextUtils.isEmpty(params))
            request.append('\n').append(params);
        request.append("\n--> END ").append(requestType);
        sdkHelper.log(request.toString());
    }

    /**
     * Example: a 200 that took 153 ms is logged as "<-- 200 (153ms) " followed by the URL, then
     * the body if it is non-empty, then "<-- END HTTP".
     */
    public final void logResponse(int responseCode, long time, String url, String responseBody) {
        if (CyveRia.config == null
                || !CyveRia.config.printLogs)
            return;
        StringBuilder response;
        response = new StringBuilder("<-- ");
        response.append(responseCode).append(" (").append(time).append("ms) ").append(url);

        if (!TextUtils.isEmpty(responseBody))
            response.append('\n').append(responseBody);
        response.append("\n<-- END HTTP");
        sdkHelper.log(response.toString());
    }

    /**
     * The body is parsed only from a non-null stream; text that is not a JSON object is caught,
     * which leaves body unset while the status code is kept.
     */
    public static ApiResponse parseResponse(int responseCode, InputStream inputStream) {
        ApiResponse apiResponse = new ApiResponse(responseCode);
        apiResponse.message = null;
        if (inputStream != null) {
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                // Joining the lines with no separators does not change the JSON, because line
                // breaks between tokens are only whitespace.
                apiResponse.body = new JSONObject(sb.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return apiResponse;
    }
}
