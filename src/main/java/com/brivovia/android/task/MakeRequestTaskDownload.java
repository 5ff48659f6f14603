/*
 * Downloads one Drive file's content to Rainbow/Images/<fileName>.jpeg on external storage on a
 * background thread. On the UI thread it then shows that file in the given SimpleDraweeView
 * through a FileProvider content URI. Before anything is written, the target path is checked to
 * stay inside the Images folder. A failure is stored in mLastError and cancels the task, so
 * onPostExecute does not run.
 */
package com.brivovia.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MakeRequestTaskDownload extends AsyncTask {
    private Drive mService = null;
    private Exception mLastError = null;
    String fileName;
    String fileId;
    Context context;
    SimpleDraweeView imageView;


    public MakeRequestTaskDownload(Context context, GoogleAccountCredential credential, String fileName, String fileId, SimpleDraweeView imageView) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("Drive API Android Quickstart")
                .build();
        this.fileName = fileName;
        this.fileId = fileId;
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] params) {

        return downloadImage();

    }


    @Override
    protected void onPostExecute(Object output) {
        File imageFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + fileName + ".jpeg");
        // getUriForFile throws IllegalArgumentException unless this authority matches a
        // FileProvider whose configured paths cover the Rainbow/Images folder.
        imageView.setImageURI(FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", imageFile));

    }


    private Void downloadImage() {
        try {
            java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + fileName + ".jpeg");
            // Canonical paths resolve ".." and symbolic links, so a fileName such as "../x"
            // resolves outside Images and is rejected before any file is created.
            requireInside(new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images"), file);
            // Opening the stream fails if Rainbow/Images does not already exist, because the
            // folder is not created here.
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // The body streams straight into the file. The finally block closes the stream
                // even when the download throws, but a partial file stays on disk.
                mService.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            mLastError = e;
            cancel(true);
            return null;
        }

        return null;
    }

    private static void requireInside(File folder, File file) throws IOException {
        // The trailing separator keeps a sibling folder such as "Images2" from passing the prefix
        // test.
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    private void showImage() {

        File imageFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Images/" + fileName + ".jpeg");
        imageView.setImageURI(FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", imageFile));
    }


}
