/*
 * Sends ApiRequest payloads over HttpURLConnection and turns each outcome into an ApiResponse.
 * executeGet appends the payload to the URL as an encoded query string. executePost first fills in
 * a missing user key from SessionStore, then posts the payload as JSON with version and client-key
 * headers. Both retry a 5xx response after two seconds while retryCount is below 2, map socket
 * errors and timeouts to -101, an unknown host to -100 and any other exception to 0, and parse a
 * 200 body into response.json through readResponse.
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

final class HttpClient {
    Context context;
    SdkHelper helper;
    SessionStore session;
    /**
     * Set at the start of executePost and cleared in its finally block, so it is non-null only
     * while a POST is running; executeGet never sets it.
     */
    Constants.Endpoint lastEndpoint;

    HttpClient(Context context) {
        this.context = context;
        helper = SdkHelper.getInstance(context);
        session = SessionStore.getInstance(context);
    }

    final ApiResponse executeGet(ApiRequest request, int retryCount) {
        HttpURLConnection urlConnection = null;

        String serverURL = request.getUrl();
        // The query string begins with "?", so it is appended directly to the endpoint URL;
        // {"a":"b c"} becomes "?a=b+c".
        String payload = toQueryString(request.payload);
        payload = serverURL + payload;

        try {
            urlConnection = (HttpURLConnection) new URL(payload).openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            SdkHelper.log("CyveRiaSDK", "Trying "
                    + request.endpoint.name() + " request. Retry count is " + retryCount);
            // Each retry recurses with retryCount + 1, giving at most three attempts (0, 1, 2); a
            // 5xx on the last attempt falls through to the failure branch. GET retries without
            // consulting shouldRetry.
            if ((urlConnection.getResponseCode() >= 500) && retryCount < 2) {
                disconnectQuietly(urlConnection);
                SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                        + " request got failed. Retry count is "
                        + retryCount);
                try {
                    // The sleep blocks the calling thread for two seconds before the next attempt.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return executeGet(request, retryCount + 1);
            }
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                        + " request is successful. Retry count is " + retryCount);
                ApiResponse response = readResponse(urlConnection.getResponseCode(),
                        urlConnection.getInputStream());
                // A version value returned in this header is kept in the session under
                // x_version_key.
                String version = urlConnection.getHeaderField("x-version-av1.1");
                if (!TextUtils.isEmpty(version)) {
                    session.saveString("x_version_key", version);
                }
                return response;
            } else {
                SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                        + " request got failed. Retry count is " + retryCount + ". Aborting request.");
                // Non-200 responses carry only their status code, with no parsed body.
                return readResponse(urlConnection.getResponseCode(), null);
            }
        } catch (SocketException | SocketTimeoutException exception) {
            SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                    + " request got timed out. Retry count is " + retryCount
                    + ". Aborting request.");
            // -101 stands for a socket error or timeout, so callers can tell it apart from -100
            // and 0.
            return new ApiResponse(-101);
        } catch (UnknownHostException exception) {
            SdkHelper.log("CyveRiaSDK", "Exception while executing "
                    + request.endpoint.name() + " request. " + exception.getMessage()
                    + " Retry count is " + retryCount + ". Aborting request.");
            return errorResponse(-100);
        } catch (Exception exception) {
            SdkHelper.log("CyveRiaSDK", "Exception while executing "
                    + request.endpoint.name() + " request. " + exception.getMessage()
                    + " Retry count is " + retryCount + ". Aborting request.");
            return errorResponse(0);
        } finally {
            // The connection is always disconnected, whether the call returns, retries or fails.
            disconnectQuietly(urlConnection);
        }
    }

    final ApiResponse executePost(ApiRequest request, int retryCount) {
        HttpURLConnection urlConnection = null;

        // avoiding payload with no userKey/install call/config call
        if (!request.payload.has("userkey") || TextUtils.isEmpty(request.payload.optString("userkey")))  {
            if ((!(request instanceof AppConfigRequest)) && (!(request instanceof InstallRequest))) {
                // Check for user key
                if (!TextUtils.isEmpty(session.getUserKey())) {
                    try {
                        request.payload.put("userkey", session.getUserKey());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    SdkHelper.log("CyveRiaSDK", "User Key not available . Aborting "
                            + request.endpoint.name() + " request.");
                    return new ApiResponse(-102);
                }
            }
        }

        try {
            lastEndpoint = request.endpoint;
            String serverURL = request.getUrl();
            urlConnection = (HttpURLConnection) new URL(serverURL).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("x-version-av1.1", session.getVersionHeader());
            urlConnection.setRequestProperty("avsdk-clientkey", helper.getClientKey());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);

            // The payload is written as request.payload's JSON text, using the platform default
            // charset.
            OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
            osw.write(request.payload.toString());
            osw.flush();
            SdkHelper.log("CyveRiaSDK", "Trying "
                    + request.endpoint.name() + " request. Retry count is " + retryCount);

            // Unlike GET, a POST is retried only when the request's shouldRetry returns true.
            if ((urlConnection.getResponseCode() >= 500)
                    && request.shouldRetry() && retryCount < 2) {
                disconnectQuietly(urlConnection);
                SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                        + " request got failed. Retry count is "
                        + retryCount);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return executePost(request, retryCount + 1);
            }

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                        + " request is successful. Retry count is " + retryCount);
                return readResponse(urlConnection.getResponseCode(), urlConnection.getInputStream());
            } else {
                SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                        + " request got failed. Retry count is " + retryCount + ". Aborting request.");
                return readResponse(urlConnection.getResponseCode(), null);
            }
        } catch (SocketException | SocketTimeoutException exception) {
            SdkHelper.log("CyveRiaSDK", request.endpoint.name()
                    + " request got timed out. Retry count is " + retryCount
                    + ". Aborting request.");
            return new ApiResponse(-101);
        } catch (UnknownHostException exception) {
            SdkHelper.log("CyveRiaSDK", "Exception while executing "
                    + request.endpoint.name() + " request. " + exception.getMessage()
                    + " Retry count is " + retryCount + ". Aborting request.");
            return errorResponse(-100);
        } catch (Exception exception) {
            SdkHelper.log("CyveRiaSDK", "Exception while executing "
                    + request.endpoint.name() + " request. " + exception.getMessage()
                    + " Retry count is " + retryCount + ". Aborting request.");
            return errorResponse(0);
        } finally {
            disconnectQuietly(urlConnection);
            lastEndpoint = null;
        }
    }

    private static void disconnectQuietly(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Builds a status-only response with no parsed body and a null errorMessage.
     */
    private static ApiResponse errorResponse(int statusCode) {
        ApiResponse response = new ApiResponse(statusCode);
        response.errorMessage = null;
        return response;
    }

    /**
     * Joins every key and URL-encoded value with "&" after a leading "?", returns an empty string
     * for null or empty params, and returns null if any value cannot be read or encoded.
     */
    private static String toQueryString(JSONObject params) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Iterator iter = params.keys(); iter.hasNext(); ) {
                if (first) {
                    sb.append("?");
                    first = false;
                } else {
                    sb.append("&");
                }
                String key = (String) iter.next();
                String value;
                try {
                    value = params.getString(key);
                    sb.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return sb.toString();
    }

    /**
     * All lines are concatenated without separators and parsed as one JSONObject; a read or parse
     * failure leaves json null but keeps the status code, so callers must handle a null json.
     */
    private static ApiResponse readResponse(int statusCode, InputStream inputStream) {
        ApiResponse response = new ApiResponse(statusCode);
        response.errorMessage = null;

        if (inputStream != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                response.json = new JSONObject(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
