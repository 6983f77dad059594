package org.belrito.iris.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.FileProviderUtils;

import java.io.File;

/**
 * Picking, taking and square-cropping a picture, over SoundCloud's android-crop (REQUEST_PICK 9162,
 * REQUEST_CROP 6709); the camera picture (request 1200) is written to a file in the app's cache.
 */
public class ImageCropHelper {

    public static final int REQUEST_CAPTURE = 1200;
    private static final int MAX_SIZE = 512;

    private final Uri source;
    private Uri destination;
    private boolean defaults;

    public ImageCropHelper(Uri source) {
        this.source = source;
        this.destination = source;
    }

    public ImageCropHelper setOutput(Uri destination) {
        this.destination = destination;
        return this;
    }

    public ImageCropHelper applyDefaults() {
        defaults = true;
        return this;
    }

    public void start(Activity activity) {
        Crop crop = Crop.of(source, destination);
        if (defaults) {
            crop.asSquare().withMaxSize(MAX_SIZE, MAX_SIZE);
        }
        crop.start(activity);
    }

    public static Uri getOutput(Intent result) {
        return Crop.getOutput(result);
    }

    public static Throwable getError(Intent result) {
        return Crop.getError(result);
    }

    public static void pickImage(Activity activity) {
        Crop.pickImage(activity);
    }

    public static String getCapturedImagePath() {
        return new File(AppUtils.getAppContext().getCacheDir(), "capture.jpg").getAbsolutePath();
    }

    private static Intent captureIntent() {
        File file = new File(getCapturedImagePath());
        Uri uri = FileProvider.getUriForFile(AppUtils.getAppContext(),
                FileProviderUtils.getAuthority(AppUtils.getAppContext()), file);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public static void captureImage(Activity activity) {
        activity.startActivityForResult(captureIntent(), REQUEST_CAPTURE);
    }

    public static void openCamera(Activity activity) {
        captureImage(activity);
    }

    public static void openCamera(Fragment fragment) {
        fragment.startActivityForResult(captureIntent(), REQUEST_CAPTURE);
    }

    public static void openGallery(Activity activity) {
        pickImage(activity);
    }

    public static void openGallery(Fragment fragment) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Crop.REQUEST_PICK);
    }
}
