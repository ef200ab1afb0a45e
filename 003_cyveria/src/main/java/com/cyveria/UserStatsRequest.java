/*
 * Builds a usage-stats report. The user key, screen size, UTC timestamp, SDK version and optional
 * advertising id are sent in plain fields. Device name, OS version, app version, network type name
 * and the first non-loopback IP address are encrypted together as udls. Reply handling only
 * records the send time, which InitRequest checks so that stats go out at most once a day. A
 * failure leaves that time unchanged, so a later session can send again.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * <p>Internal class used to build the <b>UserStats</b> request
 * and parse its response.</p>
 */

public final class UserStatsRequest extends ApiRequest {

    public UserStatsRequest(Context context) {

        super(context, 11);

        final JSONObject p = new JSONObject();
        final JSONObject metadata = new JSONObject();
        try {
            final DateFormat dateFormat = DeviceUtils.dateFormat;
            // The time zone is set on the shared DeviceUtils formatter itself, so the recorded
            // time is in UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String currentDate = dateFormat.format(new Date());

            p.put("userkey", prefs.preferences.getString("user_key", null));

            metadata.put("devicename", DeviceUtils.getDeviceName());
            metadata.put("osversion", Build.VERSION.RELEASE);
            metadata.put("applicationversion", settings.getAppVersionName());

            p.put("devicewidth", settings.getScreenWidth());
            p.put("deviceheight", settings.getScreenHeight());

            // network type name looked up by the telephony network type code
            String networkType;
            try {
                final TelephonyManager tm = (TelephonyManager) settings.context.getSystemService(Context.TELEPHONY_SERVICE);
                // The telephony network type code indexes the networkTypes table. Any exception,
                // such as a null service or a code past the table end, falls back to entry 0.
                networkType = DeviceUtils.networkTypes[tm.getNetworkType()];
            } catch (final Exception ex) {
                networkType = DeviceUtils.networkTypes[0];
            }
            metadata.put("networktype", networkType);

            p.put("recordeddatetime", currentDate);

            // first non-loopback address of any network interface
            String ipAddress;
            try {
                ipAddress = null;
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                // The labelled break leaves both loops at the first match. Which address wins
                // follows the enumeration order of interfaces and their addresses.
                search:
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            ipAddress = inetAddress.getHostAddress();
                            break search;
                        }
                    }
                }
            } catch (Exception ex) {
                // continue
                ipAddress = null;
            }
            // A null ipAddress removes the key from metadata rather than storing null, as
            // JSONObject.put does with null values.
            metadata.put("maskedipaddress", ipAddress);

            p.put("sdkversion", "V2.0.17");
            if (CyveRia.config.collectAdvertisingId) {
                // The same cached advertising id key is used as in DeviceProfileRequest, and it is
                // fetched only when not yet stored.
                String advid = prefs.preferences.getString("advertising_id", null);
                if (advid == null) {
                    advid = settings.getAdvertisingId();
                    prefs.saveString("advertising_id", advid);
                }
                p.put("advid", advid);
            }
            // Encryption is skipped when metadata ended up empty, and udls is then absent.
            if (metadata.length() > 0) {
                p.put("udls", DeviceUtils.encrypt(metadata.toString()));
            }
        } catch (Exception e) {
        }
        // params is assigned even if a put threw, and then holds only the fields added before the
        // exception.
        params = p;
    }

    @Override
    public final void handleResponse(final ApiResponse wrapper, final CyveRia cyveRia) {
        prefs.saveLong("last_user_stats_time", System.currentTimeMillis());                     // store UserStats request's last execution time
    }

    @Override
    public final void handleFailure(final int errorCode, final String errorMessage, final CyveRia cyveRia) {
        // do nothing
    }

    @Override
    public final String toString() {
        // A bare class name lets InitRequest find any queued stats request by this string.
        return UserStatsRequest.class.getName();
    }
}
