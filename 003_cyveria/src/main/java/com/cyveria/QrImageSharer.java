package com.cyveria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the QR code as a PNG file, and shares it with other apps through the app's
 * CyveRiaFileProvider (authority: the package name followed by ".provider").
 */
final class QrImageSharer {
    static final String FILE_NAME = "cyveria_qr_code.png";

    private QrImageSharer() {
    }

    /**
     * Saves the image in the app's pictures folder.
     *
     * @return The saved file, or <code>null</code> if it could not be written
     */
    static File saveQrImage(Activity activity, Bitmap bitmap) {
        File file = writePng(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), bitmap);
        if (file != null)
            Toast.makeText(activity, R.string.cyveria_qr_saved, Toast.LENGTH_SHORT).show();
        return file;
    }

    /**
     * Writes the image to the cache and opens the share chooser with its content uri.
     */
    static void shareQrImage(Activity activity, Bitmap bitmap) {
        File file = writePng(activity.getCacheDir(), bitmap);
        if (file == null)
            return;
        Uri uri = CyveRia.getInstance(activity).getFileProviderUri(file.getPath(), activity.getPackageName() + ".provider");
        if (uri == null)
            return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, null));
    }

    private static File writePng(File folder, Bitmap bitmap) {
        if (folder == null || bitmap == null)
            return null;
        File file = new File(folder, FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
