/*
 * Encodes a URL as a QR code bitmap on a worker thread and posts the result to the given handler
 * through QrCodeResultRunnable. The result is null if encoding fails. The requested size comes
 * from the callback. An empty URL, or a size of zero or less, skips encoding and posts null.
 */
package com.cyveria;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class QrCodeGenerator implements Runnable {
    public final String url;
    public final Handler handler;
    public final QrCodeCallback callback;

    public QrCodeGenerator(QrCodeCallback callback, String url, Handler handler) {
        this.callback = callback;
        this.url = url;
        this.handler = handler;
    }

    @Override
    public final void run() {
        Bitmap bigBitmap = null;
        if (!TextUtils.isEmpty(this.url) && this.callback.size > 0) {
            try {
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                // Medium error correction, UTF-8 text and a quiet zone of one module are passed to
                // the zxing writer.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                hints.put(EncodeHintType.MARGIN, 1);
                QRCodeWriter writer = new QRCodeWriter();
                BitMatrix matrix = writer.encode(this.url, BarcodeFormat.QR_CODE, this.callback.size, this.callback.size, hints);
                // zxing can return a matrix larger than the requested size when the code needs
                // more modules, so the bitmap takes its dimensions from the matrix.
                int mWidth = matrix.getWidth();
                int mHeight = matrix.getHeight();
                int[] pixels = new int[mWidth * mHeight];
                for (int y = 0; y < mHeight; y++) {
                    // Pixels are stored row by row: (x, y) lands at y * width + x, so (3, 2) in a
                    // 100-wide matrix is index 203.
                    int offset = y * mWidth;
                    for (int x = 0; x < mWidth; x++) {
                        // Set modules become opaque black, and unset ones become -1, which in ARGB
                        // is opaque white.
                        pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : -1;
                    }
                }
                bigBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                bigBitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            } catch (Exception e) {
                e.printStackTrace();
                bigBitmap = null;
            }
        }
        // Posting also happens when encoding was skipped or caught an exception, so the listener
        // then gets a null bitmap.
        this.handler.post(new QrCodeResultRunnable(this, bigBitmap));
    }
}
