package org.belrito.iris.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Picks or takes a picture and crops it square, over SoundCloud's android-crop (request codes:
 * Crop.REQUEST_PICK 9162, Crop.REQUEST_CROP 6709, error result 404; the camera's is REQUEST_CAPTURE 1200).
 */
public class ImageCropHelper {

    public static final int REQUEST_CAPTURE = 1200;
    private static final int MAX_SIZE = 512;
    private static String capturedImagePath;

    private final Uri source;
    private Uri output;

    public ImageCropHelper(Uri source) {
        this.source = source;
    }

    public ImageCropHelper setOutput(Uri output) {
        this.output = output;
        return this;
    }

    public Crop applyDefaults() {
        return Crop.of(source, output).asSquare().withMaxSize(MAX_SIZE, MAX_SIZE);
    }

    public static Uri getOutput(Intent result) {
        return Crop.getOutput(result);
    }

    public static Throwable getError(Intent result) {
        return Crop.getError(result);
    }

    public static String getCapturedImagePath() {
        return capturedImagePath;
    }

    private static Intent captureIntent(Context context) {
        File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(),
                "capture_" + System.currentTimeMillis() + ".jpg");
        capturedImagePath = file.getAbsolutePath();
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
    }

    private static Intent galleryIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    public static void openCamera(Activity activity) {
        activity.startActivityForResult(captureIntent(activity), REQUEST_CAPTURE);
    }

    public static void openCamera(Fragment fragment) {
        fragment.startActivityForResult(captureIntent(fragment.requireContext()), REQUEST_CAPTURE);
    }

    public static void openGallery(Activity activity) {
        Crop.pickImage(activity);
    }

    public static void openGallery(Fragment fragment) {
        fragment.startActivityForResult(galleryIntent(), Crop.REQUEST_PICK);
    }
}
