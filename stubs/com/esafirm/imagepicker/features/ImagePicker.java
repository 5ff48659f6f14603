// Stand-in for esafirm ImagePicker (not served): instead of the library's own gallery screen it
// opens the system picker for images (several in multi mode) and hands back the picked images as
// files; images that come as content URIs are copied into the app's cache first.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private static Context appContext;
    private static int lastLimit = Integer.MAX_VALUE;

    private final Activity activity;
    private boolean multi = true;
    private int limit = Integer.MAX_VALUE;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    /** The system picker shows its own folders; kept for the library's API. */
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker folderTitle(String title) {
        return this;
    }

    public ImagePicker imageTitle(String title) {
        return this;
    }

    /** The system picker offers the camera where the device has one. */
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker imageDirectory(String directory) {
        return this;
    }

    /** Images already picked; the system picker cannot preselect them. */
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

    public ImagePicker limit(int count) {
        limit = count;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
        lastLimit = multi ? limit : 1;
        activity.startActivityForResult(intent, requestCode);
    }

    /** The images in the picker's result, at most as many as the limit that was asked for. */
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
            if (images.size() >= lastLimit) break;
            String path = toFile(uri);
            if (path != null) images.add(new Image(path));
        }
        return images;
    }

    private static String toFile(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File dir = new File(appContext.getCacheDir(), "imagepicker");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()) + ".jpg");
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return file.getPath();
        } catch (IOException e) {
            Log.e("ImagePicker", "cannot read " + uri, e);
            return null;
        }
    }
}
