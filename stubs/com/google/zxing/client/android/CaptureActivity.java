/*
 * Stand-in for zxing's camera scan screen (com.google.zxing.client.android), which no registry
 * serves. There is no camera here: once the camera permission is granted it takes the image that
 * the intent's data names as the camera frame, decodes a QR code in it with com.google.zxing:core
 * and hands the result to handleDecode.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

public abstract class CaptureActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        Uri frame = getIntent().getData();
        if (frame == null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try (InputStream in = getContentResolver().openInputStream(frame)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            handleDecode(result, bitmap, 1f);
        } catch (Exception e) {
            // no QR code in this frame
        }
    }

    public abstract void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
}
