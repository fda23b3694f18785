/*
 * Stand-in for the phone camera (a device, which is not rebuilt here): its "lens" sees a picture
 * file. aim(path) names the file that the next capture() takes; when nothing is aimed, the system
 * property camera.picture names it. What it returns is decoded for real by the scanners (zxing core,
 * decode(picture) for the frame loops of the QR scanner stand-ins).
 */
package com.zxing.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.File;

public final class PictureCamera {
    private static String picture;

    private PictureCamera() {
    }

    /** The picture file that the lens sees next; null goes back to the camera.picture property. */
    public static void aim(String path) {
        picture = path;
    }

    /** The picture the lens sees, decoded; null when there is none. */
    public static Bitmap capture() {
        String path = picture != null ? picture : System.getProperty("camera.picture");
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The code that zxing core reads in a captured picture; null when there is none. The one-code
     * QR finder can take a mark in a dense code's data for a finder pattern and miss the code, so a
     * missed QR code is looked for again with the multi-code finder, which tries each candidate.
     */
    public static Result decode(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        try {
            return new MultiFormatReader().decode(image);
        } catch (ReaderException e) {
            try {
                return new QRCodeMultiReader().decodeMultiple(image)[0];
            } catch (ReaderException again) {
                return null;
            }
        }
    }
}
