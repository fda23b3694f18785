/*
 * Stand-in for the phone camera (a device, which is not rebuilt here): its "lens" sees a picture
 * file. aim(path) names the file that the next capture() takes; when nothing is aimed, the system
 * property camera.picture names it. What it returns is decoded for real by the scanners (zxing core).
 */
package com.zxing.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
}
