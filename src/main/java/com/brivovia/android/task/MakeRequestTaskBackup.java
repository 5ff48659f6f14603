/*
 * Zips brivovia.db and bookmarks.db into a timestamped archive under Rainbow/Backup on external
 * storage, on a background thread. The same archive is then uploaded to the Drive app data folder
 * when the g_drive and sync preferences and the constructor's syncEnabled flag all allow it and a
 * network is connected. A progress dialog brackets the work when showProgress is set. On success
 * onPostExecute may offer to share the archive; any exception makes runBackup cancel the task, so
 * onCancelled runs instead and tries to recover from Play Services or authorization errors. The
 * backup preference is stamped with the current time either way.
 */
package com.brivovia.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.DbBookmark;
import com.brivovia.android.R;
import com.brivovia.android.ZipManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

public class MakeRequestTaskBackup extends AsyncTask {
    /**
     * Drive client built once in the constructor from the caller's credential and used for the
     * upload in runBackup.
     */
    private com.google.api.services.drive.Drive mService = null;
    /**
     * Holds the exception caught by runBackup; onCancelled reads it on the UI thread after
     * cancel(true).
     */
    private Exception mLastError = null;
    boolean showProgress;
    boolean syncEnabled;
    public ProgressDialog mProgress;
    /**
     * Absolute path of the zip written by runBackup; the share button in showBackupDialog reads it
     * later, so it is empty until a backup has run.
     */
    String backupPath = "";
    public SharedPreferences sp;
    Context context;
    DB database;

    /**
     * Runs on the calling thread, which must be able to create a ProgressDialog from context; the
     * dialog is always built but only shown when showProgress is true.
     */
    public MakeRequestTaskBackup(GoogleAccountCredential credential, Context context, boolean showProgress, boolean syncEnabled) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.showProgress = showProgress;
        this.syncEnabled = syncEnabled;
        mProgress = new ProgressDialog(context);
        mProgress.setMessage(context.getString(R.string.please_wait));
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Params are ignored and the result is always null, so onPostExecute gets no data from the
        // background work.
        return runBackup();
    }

    private Void runBackup() {
        try {
            File file = context.getDatabasePath("brivovia.db");
            // When brivovia.db is absent, a DB is constructed, passed to
            // DatabaseManager.initializeInstance and opened for writing before zipping.
            if (!file.exists()){
                database = new DB(context);
                DatabaseManager.initializeInstance(database);
                database.getWritableDatabase();
            }
            // bookmarks.db gets the same treatment when missing: opened for writing once and
            // closed straight away.
            if (!context.getDatabasePath("bookmarks.db").exists()) {
                new DbBookmark(context).getWritableDatabase().close();
            }
            String[] stringFiles = {context.getDatabasePath("brivovia.db").getAbsolutePath(), context.getDatabasePath("bookmarks.db").getAbsolutePath()};
            ZipManager zipManager = new ZipManager();
            // The formatter and calendar are reused for the Drive file name below, so the uploaded
            // copy has the same name as the local zip. The pattern gives year, month, day, three
            // underscores, hour and minute, so two backups in the same minute share one name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd___HH_mm");
            Calendar calendar = Calendar.getInstance();
            backupPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + "Backup" + File.separator + sdf.format(calendar.getTime()) + ".zip";
            File backupFile = new File(backupPath);
            zipManager.zip(context, stringFiles, backupFile.getPath());

            // Each setting and connectivity are checked in turn; if any fails the zip stays local
            // and the task still ends in onPostExecute.
            if (sp.getBoolean("g_drive", false)) {
                if (isDeviceOnline()) {
                    if (sp.getBoolean("sync", false) && syncEnabled) {
                        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                        fileMetadata.setName(sdf.format(calendar.getTime()) + ".zip");
                        // appDataFolder is Drive's hidden per-app folder, so the archive does not
                        // appear among the user's ordinary Drive files.
                        fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                        FileContent mediaContent = new FileContent("application/zip", backupFile);
                        // Blocking upload on this worker thread; setFields("id") trims the
                        // response to the new file's id. Auth and Play Services problems surface
                        // here as the exceptions that onCancelled handles.
                        com.google.api.services.drive.model.File file2 = mService.files().create(fileMetadata, mediaContent).setFields("id").execute();
                        System.out.println("File ID: " + file2.getId());
                    }
                }
            }

            // commit() writes synchronously, which is acceptable because this runs off the UI
            // thread.
            sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();

        } catch (Exception e) {
            // A failure while zipping or uploading still stamps the backup time, then records the
            // error and cancels. AsyncTask then calls onCancelled instead of onPostExecute, so no
            // share dialog follows an error.
            Log.e("err", String.valueOf(e));
            sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();
            mLastError = e;
            cancel(true);
        }
        return null;
    }

    /**
     * Runs on the UI thread from onPostExecute. Both buttons stamp backup_file and restart the
     * wait. Closing the dialog with back or an outside tap leaves the stamp alone, so the offer
     * returns after the next backup.
     */
    private void showBackupDialog() {
        try {
            // 345600000 ms is 4 × 24 × 60 × 60 × 1000; with the default of 0 the first backup
            // always passes the check.
            Calendar calendar = Calendar.getInstance();
            // offer to share the backup file at most once every four days
            if (sp.getLong("backup_file", 0)+345600000<calendar.getTimeInMillis()) {
                AlertDialog.Builder builderS = new AlertDialog.Builder(context);
                builderS.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        sp.edit().putLong("backup_file", Calendar.getInstance().getTimeInMillis()).commit();
                    }
                });
                builderS.setTitle(context.getString(R.string.backup));
                builderS.setMessage(context.getString(R.string.save_file));
                builderS.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The archive is handed out as a FileProvider content URI, not a file
                        // path. The authority must match a provider declared for the app and the
                        // file must lie in one of its configured paths, or getUriForFile throws
                        // IllegalArgumentException.
                        Uri apkURI = FileProvider.getUriForFile(context, "com.brivovia.android.imagepicker.provider", new File(backupPath));
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(context.getContentResolver().getType(apkURI));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                        // The flag grants read access, and putting the URI in ClipData lets that
                        // grant carry through the chooser to the app the user picks.
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setClipData(ClipData.newRawUri(null, apkURI));
                        Intent chooserIntent = Intent.createChooser(shareIntent, null);
                        context.startActivity(chooserIntent);
                        sp.edit().putLong("backup_file", Calendar.getInstance().getTimeInMillis()).commit();
                    }
                });
                AlertDialog alertD = builderS.create();
                alertD.show();
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
        try {
            // Exceptions from showing are swallowed, for example when the context's window is no
            // longer valid.
            if (showProgress) {
                mProgress.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        try {
            if (showProgress) mProgress.dismiss();
        } catch (Exception e) {
        }
        // Called whether or not the progress dialog was shown; only reached when runBackup did not
        // cancel.
        showBackupDialog();
    }

    @Override
    protected void onCancelled() {
        try {
            // Runs on the UI thread. Both recovery paths cast context to Activity, and if it is
            // not one the ClassCastException is swallowed by the catch.
            if (showProgress) mProgress.dismiss();
            if (mLastError != null) {
                // The Play Services dialog lets the user install or update the services, with the
                // answer returned under REQUEST_GOOGLE_PLAY_SERVICES. For an auth exception its
                // intent asks the user to grant access, answered under REQUEST_AUTHORIZATION.
                // Other exceptions get no UI.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    int statusCode = ((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode();
                    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    Dialog dialog = apiAvailability.getErrorDialog(
                            (Activity) context,
                            statusCode,
                            Constants.REQUEST_GOOGLE_PLAY_SERVICES);
                    dialog.show();
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    ((Activity) context).startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            Constants.REQUEST_AUTHORIZATION);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the same Play Services error dialog as onCancelled for a given status code; context
     * must be an Activity.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(
            int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                (Activity) context,
                connectionStatusCode,
                Constants.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * True only when there is an active network and it reports connected; a null NetworkInfo, as
     * with no network at all, counts as offline.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());

    }
}
