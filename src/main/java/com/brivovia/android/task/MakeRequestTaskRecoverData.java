/*
 * Downloads the Drive file with the given id to Rainbow/<backupName> on a background thread, then
 * chooses how to restore it from its name on the UI thread. If the name, without ".zip", parses as
 * yyyy_MM_dd__HH_mm, the file is passed to a Recover task. Any other name is unzipped straight
 * into the database folder. In both cases MainActivity is restarted with CLEAR_TOP. A failed
 * download deletes its partial file, stores the exception and cancels the task, so restoreBackup
 * is skipped. onCancelled then handles Play services and authorization errors, and needs ctx to be
 * an Activity.
 */
package com.brivovia.android.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.brivovia.android.Constants;
import com.brivovia.android.MainActivity;
import com.brivovia.android.ZipManager;
import com.brivovia.android.backup.Recover;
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
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class MakeRequestTaskRecoverData extends AsyncTask {
    String fileId, backupName, localPath;
    private Drive mService = null;
    private Exception mLastError = null;
    final String logTag = "GoogleActivity";
    public Context ctx;
    /**
     * Set in downloadBackup and read in restoreBackup. onPostExecute runs only after
     * doInBackground has returned normally, so the field is set by then.
     */
    private File localFile;
    GoogleAccountCredential credential;

    public MakeRequestTaskRecoverData(GoogleAccountCredential credential, String id, String backupName, Context ctx) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        this.fileId = id;
        this.ctx = ctx;
        this.credential = credential;
        this.backupName = backupName;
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
        restoreBackup();
    }


    @Override
    protected void onCancelled() {
        if (mLastError != null) {
            if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) mLastError)
                                .getConnectionStatusCode());
            } else if (mLastError instanceof UserRecoverableAuthIOException) {
                ((Activity) ctx).startActivityForResult(
                        ((UserRecoverableAuthIOException) mLastError).getIntent(),
                        Constants.REQUEST_AUTHORIZATION);
            }
        }
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        apiAvailability.getErrorDialog((Activity) ctx, connectionStatusCode,
                Constants.REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

    private Void downloadBackup() {
        try {
            File backupFolder = new File(Environment.getExternalStorageDirectory(), "/Rainbow");
            localFile = new File(Environment.getExternalStorageDirectory(), "/Rainbow/" + backupName);
            // A backupName such as "../../x.zip" resolves outside Rainbow and throws before any
            // file is opened.
            requireInside(backupFolder, localFile);

            localPath = localFile.getPath();
            OutputStream outputStream = new FileOutputStream(localFile);
            // The flag turns true only after the full body is written. The finally block uses it
            // to delete a partial file, while the exception still reaches the catch below.
            boolean downloaded = false;
            try {
                mService.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
                downloaded = true;
            } finally {
                outputStream.close();
                if (!downloaded) {
                    localFile.delete();
                }
            }

        } catch (Exception e) {
            Log.e("eee", "=" + e);
            mLastError = e;
            cancel(true);
            return null;
        }


        return null;
    }

    private static void requireInside(File folder, File file) throws IOException {
        // The trailing separator keeps a sibling such as "Rainbow2" from passing the prefix test.
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid backup name: " + file.getName());
        }
    }

    private void restoreBackup() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm");
        // replace removes every ".zip" in the name, not only a suffix. For example, "data.zip"
        // becomes "data", which fails to parse, so that file is unzipped directly.
        String tmpName = backupName.replace(".zip", "");
        try {
            // A name that parses as a date marks a backup handled by Recover
            simpleDateFormat.parse(tmpName);
            Log.e("true", "true");
            // Recover receives the absolute path of the downloaded file and is left to handle that
            // file.
            new Recover(credential, ctx, false, localFile.getAbsolutePath(), backupName, false, true).execute(new Void[0]);

        } catch (ParseException e) {
            e.printStackTrace();
            ZipManager zipManager = new ZipManager();
            String dataFolder = ctx.getDatabasePath("brivovia.db").getParent();
            // This path names the same file as localFile: external storage, then Rainbow, then
            // backupName.
            zipManager.unzip(ctx, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + backupName, dataFolder);
            // Only this branch deletes the archive after extracting it.
            localFile.delete();
        }


        // Runs after either branch. Recover's execute returns at once, so MainActivity restarts
        // without waiting for that task to finish.
        ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

}
