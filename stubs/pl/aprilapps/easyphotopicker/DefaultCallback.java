/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker), which the registry does not
 * serve: what EasyImage.handleActivityResult reports back.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback {
    public abstract void onImagePickerError(Exception e, EasyImage.ImageSource source, int type);

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);

    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
