/*
 * Sends SDK requests over HttpURLConnection as GET or POST and turns each reply into an
 * ApiResponse. Both send methods first check network permissions and connectivity, then open the
 * request's URL with 10-second connect and read timeouts. They retry by calling themselves with
 * retryCount plus one, and pass the status and stream to readResponse. POST also fills in the
 * stored user key, sends the params as a JSON body with version and client-key headers, and sets
 * the shared endpoint field only while the call runs. A GET stores the reply's version header
 * while getVersionKey returns null, and POST sends getVersionKey back in that same header.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {

    Context context;
    AppPreferences prefs;
    DeviceInfo deviceInfo;
    /**
     * Set to the request's endpoint at the start of sendPost and cleared in its finally block, so
     * it is non-null only while a POST is running.
     */
    Constants.ApiEndpoint endpoint;

    ApiClient(Context context) {
        this.context = context;
        deviceInfo = DeviceInfo.getInstance(context);
        prefs = AppPreferences.getInstance(context);
    }

    /**
     * Starting from retryCount 0, the `< 2` checks allow at most three attempts: failures at 0 and
     * 1 recurse, and the attempt at 2 returns whatever it gets.
     */
    final ApiResponse sendGet(ApiRequest request, int retryCount) {
        if (!deviceInfo.hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, true)
                || !deviceInfo.hasPermission(android.Manifest.permission.INTERNET, true) || !deviceInfo.isNetworkAvailable()) {
            // Negative statuses mark failures decided locally: -100 here with no connection
            // opened, -101 when retries run out, and -102 for a missing user key.
            return new ApiResponse(-100);
        }

        final String urlString = request.buildUrl();
        // Params are appended unencoded in key iteration order, so {a:1, b:2} gives url?a=1&b=2.
        final String urlWithQuery = urlString + toQueryString(request.params);

        HttpURLConnection connection = null;
        try {
            URL reqUrl = new URL(urlWithQuery);
            connection = (HttpURLConnection) reqUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // getResponseCode performs the request; a 5xx with retries left recurses, and this
            // attempt's finally still disconnects the connection.
            if (connection.getResponseCode() >= 500 && retryCount < 2) {
                return sendGet(request, retryCount + 1);
            }
            // A non-200 reply that has an error stream returns only its status, and the body is
            // not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getErrorStream() != null) {
                return readResponse(connection.getResponseCode(), null);
            }
            ApiResponse apiResponse = readResponse(connection.getResponseCode(), connection.getInputStream());
            // The version header is stored only while no version key is kept, so later GETs leave
            // the saved value alone.
            if (prefs.getVersionKey() == null) {
                String versionKey = connection.getHeaderField("x-version-av1.1");
                prefs.putString("x_version_key", versionKey);
            }
            return apiResponse;
        }
        catch (final SocketException | SocketTimeoutException | RuntimeException e) {
            e.printStackTrace();
            if (retryCount < 2) {
                closeConnection(connection);
                return sendGet(request, retryCount + 1);
            }
            return new ApiResponse(-101);
        }
        catch (Exception e) {
            e.printStackTrace();
            return errorResponse(e.getMessage());
        }
        finally {
            closeConnection(connection);
        }
    }

    final ApiResponse sendPost(ApiRequest request, int retryCount) {
        if (!deviceInfo.hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, true)
                || !deviceInfo.hasPermission(android.Manifest.permission.INTERNET, true) || !deviceInfo.isNetworkAvailable()) {
            return new ApiResponse(-100);
        }

        // Attribution checks go out without a user key; other requests get the stored one
        if ((!request.params.has("userkey") || TextUtils.isEmpty(request.params.optString("userkey")))
                && !(request instanceof CheckAttributionRequest)) {
            // With no stored key, only a ProductAttributionRequest goes out keyless; any other
            // request stops with -102 before connecting.
            if (!TextUtils.isEmpty(prefs.getUserKey())) {
                try {
                    request.params.put("userkey", prefs.getUserKey());
                }
                catch (JSONException e) {
                    // A failed put is only logged, and the request is still sent without the key.
                    e.printStackTrace();
                }
            }
            else if (!(request instanceof ProductAttributionRequest)) {
                return new ApiResponse(-102);
            }
        }

        HttpURLConnection connection = null;
        OutputStreamWriter streamWriter;
        try {
            endpoint = request.endpoint;
            final URL parsedUrl = new URL(request.buildUrl());
            connection = (HttpURLConnection) parsedUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("x-version-av1.1", prefs.getVersionKey());
            connection.setRequestProperty("avsdk-clientkey", deviceInfo.getClientKey());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // The body has to be written before getResponseCode, which sends the request and reads
            // the reply.
            streamWriter = new OutputStreamWriter(connection.getOutputStream());
            streamWriter.write(request.params.toString());
            streamWriter.flush();

            if (connection.getResponseCode() >= 500 && retryCount < 2) {
                return sendPost(request, retryCount + 1);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getErrorStream() != null) {
                return readResponse(connection.getResponseCode(), null);
            }
            return readResponse(connection.getResponseCode(), connection.getInputStream());
        }
        catch (final SocketException | SocketTimeoutException | RuntimeException e) {
            e.printStackTrace();
            if (retryCount < 2) {
                closeConnection(connection);
                return sendPost(request, retryCount + 1);
            }
            return new ApiResponse(-101);
        }
        catch (Exception e) {
            e.printStackTrace();
            return errorResponse(e.getMessage());
        }
        finally {
            closeConnection(connection);
            // Runs after every attempt, including the recursive ones, so the field is null again
            // once sendPost returns.
            endpoint = null;
        }
    }

    /**
     * Returns "" for null or empty params, and null if getString throws for a key.
     */
    private static String toQueryString(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        if (json != null) {
            boolean first = true;
            for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
                if (first) {
                    sb.append("?");
                    first = false;
                }
                else {
                    sb.append("&");
                }
                String key = (String) iterator.next();
                try {
                    String value = json.getString(key);
                    sb.append(key).append("=").append(value);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins the lines without newlines and parses them as one JSONObject; body is assigned only
     * when the parse succeeds, and the status is kept either way.
     */
    private static ApiResponse readResponse(int statusCode, InputStream stream) {
        ApiResponse apiResponse = new ApiResponse(statusCode);
        apiResponse.errorMessage = null;

        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                apiResponse.body = new JSONObject(sb.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return apiResponse;
    }

    private static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Status 0 marks an exception that is not retried, and the message is its only detail.
     */
    private static ApiResponse errorResponse(String errorMessage) {
        ApiResponse response = new ApiResponse(0);
        response.errorMessage = errorMessage;
        return response;
    }

}
