/*
 * Downloads one Google Drive file into external storage on a background thread and then shows it
 * in a Fresco SimpleDraweeView. doInBackground picks the target path from mediaType and streams
 * the file there, reporting progress to an optional ProgressBar through CustomProgressListener. On
 * success onPostExecute hides the bar, reveals the placeholder and loads the local file. On any
 * error the task cancels itself and onCancelled deletes the partial file. Both endings remove
 * fileName from the shared Constants.map, and setHold may swap the target views while the download
 * runs.
 */
package com.brivovia.android.task;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MakeRequestDownload extends AsyncTask<Void, Void, Void> {
    private Drive mService = null;
    /**
     * Holds the exception that made doInBackground cancel, so that onCancelled can report it on
     * the main thread.
     */
    private Exception mLastError = null;
    int mediaType;
    String fileId, fileName;
    /**
     * Local destination chosen in doInBackground; it stays null when mediaType is neither 2 nor 3.
     */
    File file = null;
    ProgressBar progressBar;
    ImageView placeholder;
    SimpleDraweeView draweeView;
    Context context;

    /**
     * progressBar and draweeView may be null, in which case progress or display is skipped;
     * placeholder must be non-null whenever progressBar is, because completion makes it visible.
     */
    public MakeRequestDownload(Context context, GoogleAccountCredential credential, int mediaType, String fileId, String fileName, SimpleDraweeView draweeView, ProgressBar progressBar, ImageView placeholder) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName(context.getString(R.string.app_name))
                .build();
        this.mediaType = mediaType;
        this.fileId = fileId;
        this.fileName = fileName;
        this.draweeView = draweeView;
        this.progressBar = progressBar;
        this.placeholder = placeholder;
        this.context = context;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            // mediaType 2 saves under Rainbow/Photos as fileName.jpeg and 3 under Rainbow/Videos
            // as fileName.mp4. For any other value file remains null and the FileOutputStream
            // constructor throws, which the catch below turns into cancellation.
            if (mediaType == 2)
                file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Photos/" + fileName + ".jpeg");
            else if (mediaType == 3)
                file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Videos/" + fileName + ".mp4");
            OutputStream outputStream = new FileOutputStream(file);
            try {
                Drive.Files.Get get = mService.files().get(fileId);
                // The listener is attached only if a ProgressBar exists at this point; the
                // downloader then fetches in 500000-byte chunks and reports progress as the chunks
                // arrive.
                if (progressBar != null)
                    get.getMediaHttpDownloader().setProgressListener(new CustomProgressListener())
                            .setChunkSize(500000);
                get.executeMediaAndDownloadTo(outputStream);
            } finally {
                // The stream is closed even when the download throws, before the outer catch
                // records the error.
                outputStream.close();
            }
        } catch (Exception e) {
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute after this
            // method returns.
            mLastError = e;
            cancel(true);
        }
        return null;
    }

    /**
     * Replaces the views that progress and completion update later, so a running download can
     * report to different views; each field is read when used, not at construction.
     */
    public void setHold(ProgressBar progressBar, ImageView placeholder, SimpleDraweeView draweeView) {
        this.progressBar = progressBar;
        this.placeholder = placeholder;
        this.draweeView = draweeView;
    }


    /**
     * Called by MediaHttpDownloader during the download. getProgress is the downloaded fraction,
     * so 0.37 becomes 37 on the bar.
     */
    class CustomProgressListener implements MediaHttpDownloaderProgressListener {
        @Override
        public void progressChanged(MediaHttpDownloader downloader) {
            switch (downloader.getDownloadState()) {
                case MEDIA_COMPLETE:
                    break;
                case MEDIA_IN_PROGRESS:
                    if (progressBar != null)
                        progressBar.setProgress((int) (downloader.getProgress() * 100));
                    break;
                case NOT_STARTED:
                    break;
            }

        }
    }

    @Override
    protected void onCancelled() {
        if (Constants.map != null)
            Constants.map.remove(fileName);
        // The partly written file is deleted, so a failed download leaves nothing at the target
        // path.
        if (file.exists())
            file.delete();
        // Play Services and recoverable auth errors are not shown to the user
        if (mLastError != null
                && !(mLastError instanceof GooglePlayServicesAvailabilityIOException)
                && !(mLastError instanceof UserRecoverableAuthIOException)) {
            Toast.makeText(context, mLastError.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Performs the same view updates and map removal as onPostExecute.
     */
    private void showResult() {
        if (progressBar != null) {
            placeholder.setVisibility(View.VISIBLE);
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }

        if (draweeView != null) {
            Uri uri = Uri.fromFile(file);

            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(400, 400))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()

                    .setImageRequest(imageRequest)
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFailure(
                                String id,
                                Throwable throwable) {
                        }

                        @Override
                        public void onFinalImageSet(
                                String id,
                                final ImageInfo imageInfo,
                                Animatable animatable) {
                            Fresco.getImagePipeline().isInBitmapMemoryCache(uri);
                        }
                    })
                    .build();
            draweeView.setController(controller);
        }
        Constants.map.remove(fileName);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressBar != null) {
            placeholder.setVisibility(View.VISIBLE);
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
        if (draweeView != null) {
            Uri uri = Uri.fromFile(file);

            // The image is decoded from the downloaded local file and downsampled to about 400 by
            // 400 pixels, with local thumbnail previews allowed while the full decode runs.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(400, 400))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()

                    .setImageRequest(imageRequest)
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFailure(
                                String id,
                                Throwable throwable) {
                        }

                        @Override
                        public void onFinalImageSet(
                                String id,
                                final ImageInfo imageInfo,
                                Animatable animatable) {
                            Fresco.getImagePipeline().isInBitmapMemoryCache(uri);
                        }
                    })
                    .build();
            draweeView.setController(controller);
        }
        Constants.map.remove(fileName);
    }
}
