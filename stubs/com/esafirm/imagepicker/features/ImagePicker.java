// Stand-in for the esafirm image picker (not served by the registry): it hands the choice to the
// system's image chooser (ACTION_GET_CONTENT) and reads the picked images back as file paths.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    /** Kept from the last create(), to resolve content URIs in getImages. */
    private static Context activityContext;
    private final Activity activity;
    private boolean multi;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        activityContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    // The system chooser has no folder view, titles, camera entry or count limit: these options
    // are accepted and have no effect.
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker folderTitle(String title) {
        return this;
    }

    public ImagePicker imageTitle(String title) {
        return this;
    }

    public ImagePicker limit(int count) {
        return this;
    }

    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker imageDirectory(String directory) {
        return this;
    }

    public ImagePicker origin(ArrayList<Image> images) {
        return this;
    }

    public ImagePicker single() {
        multi = false;
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The images of a chooser result; content URIs are resolved to their file paths. */
    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            String path = uri.getPath();
            if ("content".equals(uri.getScheme()) && activityContext != null) {
                Cursor c = activityContext.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst() && c.getString(0) != null) path = c.getString(0);
                    c.close();
                }
            }
            images.add(new Image(images.size(), uri.getLastPathSegment(), path));
        }
        return images;
    }
}
