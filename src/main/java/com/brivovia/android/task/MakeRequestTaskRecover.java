/*
 * Restores a Drive backup archive entirely on the background thread. downloadBackup streams the
 * file with the given id to Rainbow/backup.zip, unzips it into the folder holding the app's
 * database, deletes the zip and then starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. An error at
 * any step is stored and cancels the task, so the remaining steps are skipped. onCancelled then
 * shows the Play services dialog or the account consent screen, and both paths cast ctx to
 * MainActivity.
 */
package com.brivovia.android.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.brivovia.android.Constants;
import com.brivovia.android.MainActivity;
import com.brivovia.android.ZipManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MakeRequestTaskRecover extends AsyncTask {
    String fileId;
    String dataPath, dataName;
    private Drive mService = null;
    private Exception mLastError = null;
    final String logTag = "GoogleActivity";
    public Context ctx;

    /**
     * dataPath and dataName are stored, but no code in this class reads them.
     */
    public MakeRequestTaskRecover(GoogleAccountCredential credential, String id, Context ctx, String dataPath, String dataName) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        this.fileId = id;
        this.dataPath = dataPath;
        this.dataName = dataName;
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadBackup();

    }

    @Override
    protected void onPostExecute(Object output) {
        finishBackup();
    }

    private static void finishBackup() {

    }

    @Override
    protected void onCancelled() {
        // Exceptions of any other type are dropped here with nothing shown.
        if (mLastError != null) {
            if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) mLastError)
                                .getConnectionStatusCode());
            } else if (mLastError instanceof UserRecoverableAuthIOException) {
                ((MainActivity) ctx).startActivityForResult(
                        ((UserRecoverableAuthIOException) mLastError).getIntent(),
                        Constants.REQUEST_AUTHORIZATION);
            }
        }
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        apiAvailability.getErrorDialog((MainActivity) ctx, connectionStatusCode,
                Constants.REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

    private Void downloadBackup() {
        try {
            // The name is fixed, so each run overwrites the archive left by an earlier download.
            File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/backup.zip");
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // The finally block closes, and so flushes, the stream before ZipManager opens the
                // same file, so the unzip sees the complete download.
                mService.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
            } finally {
                outputStream.close();
            }

            ZipManager zipManager = new ZipManager();
            // The unzip target is the folder holding brivovia.db, so archive entries land beside
            // the live database files and may replace them.
            String dataFolder = ctx.getDatabasePath("brivovia.db").getParent();
            zipManager.unzip(ctx, Environment.getExternalStorageDirectory() + "/Rainbow/backup.zip", dataFolder);
            // The archive is removed only after unzip returns. If unzip or the download throws,
            // the zip stays on disk.
            file.delete();
            outputStream.close();


            // CLEAR_TOP finishes any activities above an existing MainActivity in the task and
            // brings MainActivity to the front.
            ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        } catch (Exception e) {
            mLastError = e;
            cancel(true);
            return null;
        }

        return null;
    }

}
