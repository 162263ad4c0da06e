// Stand-in for zxing's scanner screen (com.google.zxing.client.android.CaptureActivity, the
// "android" app, which no registry serves here). The camera is a device: a picture file stands in
// for the camera frame. Its path comes from the intent extra "SCAN_IMAGE", else from the system
// property "qixianmi.scanImage". The QR code in it is decoded with zxing core and returned as
// "SCAN_RESULT" with RESULT_OK, as the scanner answers; no picture or no code cancels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("SCAN_IMAGE");
        if (path == null) path = System.getProperty("qixianmi.scanImage");
        String text = path == null ? null : decode(path);
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        }
        finish();
    }

    private static String decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image).getText();
        } catch (ReaderException e) {
            Log.i(TAG, "no QR code in " + path);
            return null;
        }
    }
}
