/*
 * Runs on the handler's thread and passes the QR result to the listener: a bitmap with no error,
 * or a null bitmap with a fixed error message.
 */
package com.cyveria;

import android.graphics.Bitmap;

public final class QrCodeResultRunnable implements Runnable {
    public final Bitmap qrBitmap;
    public final QrCodeGenerator generator;

    public QrCodeResultRunnable(QrCodeGenerator generator, Bitmap bitmap) {
        this.generator = generator;
        this.qrBitmap = bitmap;
    }

    @Override
    public final void run() {
        if (this.qrBitmap == null) {
            this.generator.callback.listener.onQRCodeReady(null, "Could not generate the QR code.");
        } else {
            this.generator.callback.listener.onQRCodeReady(this.qrBitmap, null);
        }
    }
}
