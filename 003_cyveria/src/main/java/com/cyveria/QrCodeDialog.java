/*
 * Builds the QR dialog in onCreate from its layout: the image, message and the save and share
 * buttons. Each button's click hands the current qrCode field to the matching CyveRia call. That
 * field is filled only when the asynchronous getQRCodeBitmap request answers with a bitmap, which
 * also shows the image and enables both buttons.
 */
package com.cyveria;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the user's referral QR code, with buttons that save it and share it.
 */
final class QrCodeDialog extends Dialog {
    private static final int QR_CODE_SIZE = 512;

    private final Activity activity;
    private final CyveRia cyveRia;
    /**
     * Null until the listener receives a bitmap; the click handlers read it when clicked, not when
     * they are attached.
     */
    private Bitmap qrCode;

    QrCodeDialog(Activity activity, CyveRia cyveRia) {
        super(activity);
        this.activity = activity;
        this.cyveRia = cyveRia;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cyveria_qr_title);
        setContentView(R.layout.cyveria_qr_dialog);
        final ImageView image = findViewById(R.id.cyveria_qr_image);
        final TextView message = findViewById(R.id.cyveria_qr_message);
        final Button save = findViewById(R.id.cyveria_qr_save);
        final Button share = findViewById(R.id.cyveria_qr_share);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cyveRia.saveQRCode(activity, qrCode);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cyveRia.shareQRCode(activity, qrCode);
            }
        });
        // Asks for a 512-pixel code; on a null bitmap the error text is shown and the image and
        // buttons are left untouched.
        cyveRia.getQRCodeBitmap(QR_CODE_SIZE, new CyveRia.QRCodeListener() {
            @Override
            public void onQRCodeReady(Bitmap bitmap, String error) {
                if (bitmap == null) {
                    message.setText(error);
                    return;
                }
                qrCode = bitmap;
                image.setImageBitmap(bitmap);
                message.setVisibility(View.GONE);
                // Enabling happens only after qrCode is assigned, so any later click passes the
                // received bitmap.
                save.setEnabled(true);
                share.setEnabled(true);
            }
        });
    }
}
