/*
 * Turns a text into a QR code bitmap with ARGB_8888 pixels through ZXing. Both methods encode into
 * a BitMatrix and copy it row by row into an int array, at index y*width+x, then load that array
 * into a new Bitmap. create2DCoderBitmap sets UTF-8 as character set, paints light modules white
 * and returns null on empty text or an encoding failure. createQRCode uses the default hints,
 * leaves light modules transparent and lets WriterException reach the caller.
 */
package com.google.zxing.client.android.encode;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class EncodeUtils {
    /**
     * Opaque black in ARGB.
     */
    private static final int BLACK = 0xff000000;

    /**
     * Returns null for null or empty text, and when encoding throws WriterException, which is only
     * logged.
     */
    public static final Bitmap create2DCoderBitmap(String url, int widthPix,
            int heightPix) {
        try {
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            // 配置参数
            Hashtable hst = new Hashtable();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, widthPix,
                    heightPix, hst);
            // The pixel array takes the requested size, e.g. 200 by 200 gives 40000 pixels, with
            // pixel (x, y) at index y*200+x.
            int width = widthPix;
            int height = heightPix;
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = BLACK;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            Log.i("log", "生成二维码错误" + e.getMessage());
        }
        return null;
    }

    /**
     * One side length serves as both width and height of the request; the bitmap then takes the
     * size the matrix reports.
     */
    public static Bitmap createQRCode(String url, int widthAndHeight) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(url,
            BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // A new int array is all zero, which is fully transparent in ARGB, so only dark modules
        // need writing.
        int[] pixels = new int[width * height];

        // Only dark modules are set; the rest stay transparent
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[offset + x] = BLACK;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
