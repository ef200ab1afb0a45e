/*
 * Stand-in for the Play install referrer client, which no registry serves. It has only the members
 * that the SDK calls, and hands the SDK the referrer that the host app (the example or a test) set
 * with setInstallReferrer, as the Play Store would. It is not packed into the SDK's jar.
 */
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    private static String installReferrer;

    private boolean connected;

    /**
     * What the Play Store would report as this install's referrer; null reports that none can be had.
     */
    public static void setInstallReferrer(String referrer) {
        installReferrer = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = installReferrer != null;
        listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected)
            throw new IllegalStateException("Not connected");
        return new ReferrerDetails(installReferrer);
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }
}
