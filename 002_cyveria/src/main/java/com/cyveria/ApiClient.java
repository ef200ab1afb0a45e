/*
 * Sends the SDK's HTTP calls. sendGet and sendPost each take an ApiRequest, check network
 * permissions and connectivity through SdkUtils, open an HttpURLConnection to the request's URL,
 * and turn the reply into a ServerResponse through readResponse. Both retry themselves recursively
 * on 5xx replies and socket errors. A GET stores the server's version header in PreferenceStore
 * when none is stored yet, and each POST sends the stored value back as a header, so POSTs carry
 * it only after some GET has saved it. Negative codes mark local failures: -100 means no network
 * and -101 means the retries ran out.
 */
package com.cyveria;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    PreferenceStore preferences;
    SdkUtils settings;
    Context context;

    // constructor
    public ApiClient(Context context) {
        this.context = context;
        this.settings = SdkUtils.getInstance(context);
        this.preferences = PreferenceStore.getInstance(context);
    }

    // get request
    final ServerResponse sendGet(ApiRequest request, int retries) {
        // If either permission is missing or there is no connection, the method returns -100
        // without opening a connection.
        if (settings.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, true) &&
                settings.checkPermission(Manifest.permission.INTERNET, true) &&
                settings.isNetworkConnected()) {
            // A GET sends its params as a URL query built by buildQuery, with no request body and
            // no custom headers.
            String url = request.getUrl() + buildQuery(request.params);
            HttpURLConnection connection = null;
            try {
                URL server = new URL(url);
                connection = (HttpURLConnection) server.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // When first called with retries 0, a 5xx reply gives at most two more attempts,
                // at retries 1 and 2. A third 5xx falls through to the checks below. The recursive
                // call runs before this method's finally, so this connection stays open until the
                // retry returns.
                if (connection.getResponseCode() >= 500 && retries < 2)
                    return sendGet(request, retries + 1);
                // A non-200 reply that has an error body is returned together with its status
                // message. A non-200 reply without an error body reaches getInputStream, which
                // throws IOException for codes 400 and up, and the method then returns null below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getErrorStream() != null)
                    return readResponse(connection.getResponseCode(), connection.getResponseMessage(), connection.getErrorStream());
                else {
                    ServerResponse response = readResponse(connection.getResponseCode(), null, connection.getInputStream());
                    // Only the first GET that reaches this branch while no key is stored saves the
                    // header. If the header is missing, the value is null, and saveString stores
                    // it as null.
                    if (this.preferences.getXVersionKey() == null) {
                        String key = connection.getHeaderField(Constants.X_VERSION_KEY);
                        this.preferences.saveString("x_version_key", key);
                    }
                    return response;
                }
            } catch (SocketException | SocketTimeoutException st) {
                st.printStackTrace();
                if (retries < 2)
                    return sendGet(request, retries + 1);
                else
                    return new ServerResponse(-101);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every return path, including after a recursive retry has returned.
                if (connection != null)
                    connection.disconnect();
            }
        } else {
            return new ServerResponse(-100);
        }
    }

    // post request
    final ServerResponse sendPost(ApiRequest request, int retries) {
        if (this.settings.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, true) &&
                this.settings.checkPermission(Manifest.permission.INTERNET, true) &&
                this.settings.isNetworkConnected()) {
            // add current userkey in post data if not present
            if (!request.params.has("userkey") || TextUtils.isEmpty(request.params.optString("userkey"))) {
                if (TextUtils.isEmpty(this.preferences.getUserKey()))
                    return new ServerResponse(-102);
                else
                    request.putParam("userkey", preferences.getUserKey());
            }
            // create connection
            HttpURLConnection connection = null;
            try {
                URL server = new URL(request.getUrl());
                connection = (HttpURLConnection) server.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // set headers
                connection.setRequestProperty(Constants.X_VERSION_KEY,preferences.getXVersionKey());
                connection.setRequestProperty(Constants.AV_SDK_CLIENT_KEY,settings.getApiKey());
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("Accept", "application/json");
                // set timeout
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // send data
                OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream());
                output.write(request.params.toString());
                output.flush();
                // handle response
                if (connection.getResponseCode() >= 500 && retries < 2)
                    return sendPost(request, retries + 1);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getErrorStream() != null)
                    return readResponse(connection.getResponseCode(), connection.getResponseMessage(), connection.getErrorStream());
                else
                    return readResponse(connection.getResponseCode(), null, connection.getInputStream());
            } catch (SocketException | SocketTimeoutException st) {
                st.printStackTrace();
                if (retries < 2)
                    return sendPost(request,retries+1);
                else
                    return new ServerResponse(-101);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        } else {
            return new ServerResponse(-100);
        }
    }

    // build request parameter string from json data
    private static String buildQuery (JSONObject json) {
        // Puts "?" before the first key and "&" between the rest, in keys() order. For example
        // {"a":1,"b":"x"} gives "?a=1&b=x". A null or empty json gives "". Values are appended
        // URL-encoded.
        StringBuilder query = new StringBuilder();
        if (json != null) {
            boolean first = true;
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                if (first) {
                    query.append("?");
                    first = false;
                } else {
                    query.append("&");
                }
                String key = (String) iterator.next();
                try {
                    String value = json.getString(key);
                    query.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // A key whose value can't be read as a string, or an encoding failure, makes
                    // the whole query null, not just that pair.
                    return null;
                }
            }
        }
        return query.toString();
    }

    // read http response (code, message, inputstream)
    private static ServerResponse readResponse(int code, String message, InputStream stream) {
        ServerResponse response = new ServerResponse(code);
        response.message = message;
        if (stream != null) {
            BufferedReader input = new BufferedReader(new InputStreamReader(stream));
            StringBuilder body = new StringBuilder();
            String readString;
            // Lines are joined without separators and parsed as one JSON object. An empty or
            // non-JSON body throws into the catch and leaves body null, while code and message
            // stay set.
            try {
                while ((readString = input.readLine()) != null) {
                    body.append(readString);
                }
                // set server response body as json
                response.body = new JSONObject(body.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
