/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker), which the registry does not
 * serve. openChooser starts the platform's chooser between the gallery (ACTION_GET_CONTENT of an
 * image) and the camera (ACTION_IMAGE_CAPTURE) from the given fragment; handleActivityResult turns
 * the result into a file in the app's cache (the gallery picture copied, or the camera's picture
 * saved as JPEG) and hands it to the callback. The camera gives back the picture it returns in the
 * result (its preview size): no file is shared with the camera app.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    public enum ImageSource { GALLERY, CAMERA }

    static final int REQUEST_CODE = 0x3A11;
    private static int lastType;

    public static void openChooser(Fragment fragment, String chooserTitle, int type) {
        lastType = type;
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
        fragment.startActivityForResult(chooser, REQUEST_CODE);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
            DefaultCallback callback) {
        if (requestCode != REQUEST_CODE)
            return;
        Uri uri = data == null ? null : data.getData();
        ImageSource source = uri != null ? ImageSource.GALLERY : ImageSource.CAMERA;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCanceled(source, lastType);
            return;
        }
        try {
            File dir = new File(activity.getCacheDir(), "EasyImage");
            dir.mkdirs();
            File file = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
            if (uri != null) {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                in.close();
                out.close();
            } else {
                Bitmap bitmap = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                if (bitmap == null)
                    throw new IllegalStateException("the camera returned no picture");
                OutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            callback.onImagePicked(file, source, lastType);
        } catch (Exception e) {
            callback.onImagePickerError(e, source, lastType);
        }
    }
}
