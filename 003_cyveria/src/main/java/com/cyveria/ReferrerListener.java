/*
 * Handles the install referrer client's setup result: on OK it reads the referrer string, passes
 * it with the stored context to CyveRia.setReferrerKey and ends the connection.
 */
package com.cyveria;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * Takes the install referrer from the Play Store on first launch and sets it as the referrer key.
 */
final class ReferrerListener implements InstallReferrerStateListener {
    private final InstallReferrerClient client;
    private final Context context;

    ReferrerListener(InstallReferrerClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Any other response code returns at once, so nothing is read or set.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK)
            return;
        try {
            CyveRia.setReferrerKey(context, client.getInstallReferrer().getInstallReferrer());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached whether reading or saving threw or not, since the catch only logs.
        client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
