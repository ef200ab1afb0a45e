package com.cyveria;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Waits for campaigns to load, then reports an error or starts QR generation. Results come back on
 * the main looper.
 */
public final class QrCodeCallback implements CyveRia.CampaignsReadyCallback {
    public final CyveRia.QRCodeListener listener;
    public final int size;
    public final CyveRia virality;

    public QrCodeCallback(CyveRia virality2, CyveRia.QRCodeListener listener2, int size2) {
        this.virality = virality2;
        this.listener = listener2;
        this.size = size2;
    }

    @Override
    public final void onCampaignsReady(String error) {
        if (!TextUtils.isEmpty(error)) {
            this.listener.onQRCodeReady(null, error);
            return;
        }
        CampaignDetail detail = this.virality.getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, this.virality.campaigns);
        String qrCodeShareUrl = detail == null ? null : detail.qrShareUrl;
        // Without a Word_of_Mouth campaign that has a QR share URL, the listener gets an error
        // instead of a bitmap.
        if (TextUtils.isEmpty(qrCodeShareUrl)) {
            this.listener.onQRCodeReady(null, "Referral QR code is not available yet. Please try again after the user is registered.");
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // Encoding runs on its own thread.
        new Thread(new QrCodeGenerator(this, qrCodeShareUrl, handler)).start();
    }
}
