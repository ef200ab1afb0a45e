/*
 * Waits for campaigns to load, then starts QR code creation for the Word_of_Mouth campaign's share
 * URL. A load error, a missing campaign or an empty URL is reported straight to the listener with
 * a null bitmap. Otherwise a handler on the main looper is created here and passed to a new thread
 * running QrCodeGenerator, so the result is delivered back on the main thread.
 */
package com.cyveria;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class QrCodeCallback implements CyveRia.CampaignsReadyCallback {
    public final CyveRia.QRCodeListener listener;
    public final int size;
    public final CyveRia cyveRia;

    public QrCodeCallback(CyveRia cyveRia, CyveRia.QRCodeListener listener, int size) {
        this.cyveRia = cyveRia;
        this.listener = listener;
        this.size = size;
    }

    @Override
    public final void onCampaignsReady(String error) {
        if (!TextUtils.isEmpty(error)) {
            this.listener.onQRCodeReady(null, error);
            return;
        }
        CampaignDetail detail = this.cyveRia.getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, this.cyveRia.campaigns);
        String qrCodeShareUrl = detail == null ? null : detail.qrShareUrl;
        if (TextUtils.isEmpty(qrCodeShareUrl)) {
            this.listener.onQRCodeReady(null, "Referral QR code is not available yet. Please try again after the user is registered.");
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new QrCodeGenerator(this, qrCodeShareUrl, handler)).start();
    }
}
