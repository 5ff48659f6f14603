// Stand-in for Android Image Cropper (com.theartofdev.edmodo, not served): instead of the library's
// own crop screen it starts the system crop action on the image, asking for the aspect ratio, the
// size and the output URI given; the cropped image is written to that output URI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * start keeps its output URI in a static field that getActivityResult falls back on, so a result
 * can reflect the last crop started rather than the intent passed in.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    private static Uri lastOutput;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The outcome of the last crop: where the image was written, or why it failed. */
    public static ActivityResult getActivityResult(Intent data) {
        // The library reads the result from an extra of the intent and gives null for a null
        // intent; this stub never returns null and reports an error only when no URI is found.
        Uri uri = data != null && data.getData() != null ? data.getData() : lastOutput;
        return new ActivityResult(uri, uri == null ? new IllegalStateException("image not cropped") : null);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private Uri output;
        private int aspectX, aspectY, width, height;

        ActivityBuilder(Uri source) {
            this.source = source;
            this.output = source;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            aspectX = x;
            aspectY = y;
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight) {
            width = reqWidth;
            height = reqHeight;
            return this;
        }

        public ActivityBuilder setOutputUri(Uri uri) {
            output = uri;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(source, "image/*");
            intent.putExtra("crop", "true");
            if (aspectX > 0 && aspectY > 0) {
                intent.putExtra("aspectX", aspectX);
                intent.putExtra("aspectY", aspectY);
            }
            if (width > 0 && height > 0) {
                intent.putExtra("outputX", width);
                intent.putExtra("outputY", height);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            lastOutput = output;
            try {
                activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                lastOutput = null;
                android.util.Log.e("CropImage", "no crop activity on this device", e);
            }
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
