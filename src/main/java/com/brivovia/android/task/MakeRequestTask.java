/*
 * Two stages share names and ids: doInBackground fills both lists off the UI thread, then
 * onPostExecute reads them on the UI thread. When an exception occurs, the task stores it in
 * mLastError and cancels itself, so AsyncTask calls onCancelled instead of onPostExecute.
 * onCancelled then chooses a recovery path from the exception's type. The value returned from the
 * background step is not read; the work depends only on the shared lists.
 */
package com.brivovia.android.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.GoogleDrive;
import com.brivovia.android.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Restore list of GoogleDrive (recover mode): lists the backups in the app's Drive appDataFolder,
 * newest first, and lets the user pick one; the pick is downloaded and restored by
 * MakeRequestTaskRecoverData. Closing the list, or finding no backup, closes GoogleDrive.
 */
public class MakeRequestTask extends AsyncTask {
    private Drive mService = null;
    private Exception mLastError = null;
    GoogleAccountCredential credential;
    GoogleDrive activity;
    /**
     * names and ids are parallel lists filled in the same order, so one index gives a backup's
     * shown name and its Drive file id.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();

    public MakeRequestTask(GoogleAccountCredential credential, GoogleDrive activity) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The Drive client is built once here from the credential, and its calls run only in
        // getDataFromApi on the background thread.
        mService = new Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        this.credential = credential;
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return getDataFromApi();
        } catch (Exception e) {
            mLastError = e;
            // Cancelling routes the finish to onCancelled rather than onPostExecute, and
            // onCancelled reads the stored mLastError.
            cancel(true);
            return null;
        }
    }

    private List<String> getDataFromApi() throws IOException {
        names.clear();
        ids.clear();
        // A single page of up to 300 files is read and nextPageToken is not followed, so with more
        // backups only the 300 newest are listed.
        FileList result = mService.files().list()
                .setSpaces("appDataFolder")
                .setOrderBy("createdTime desc")
                .setPageSize(300)
                .setFields("nextPageToken, files(id, name, createdTime, size)")
                .execute();
        List<File> files = result.getFiles();
        // If Drive returns no file list, names stays empty and onPostExecute reports that there
        // are no backups.
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
                ids.add(file.getId());
            }
        }
        return names;
    }

    @Override
    protected void onPostExecute(Object output) {
        // Checks the shared list rather than output; both hold the same names when the background
        // step succeeds.
        if (names.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.no_backups), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names);
        // Because the dialog is not cancelable, back or outside taps do nothing, so the user must
        // pick a backup or press Cancel.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.backups))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, the same index in ids and names, so the picked
                        // file's id and name travel together.
                        new MakeRequestTaskRecoverData(credential, ids.get(which), names.get(which), activity).execute();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onCancelled() {
        // Play Services and authorization errors do not finish the activity; their dialog or
        // intent carries a request code from Constants.
        if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
            GoogleApiAvailability.getInstance().getErrorDialog((Activity) activity,
                    ((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode(),
                    Constants.REQUEST_GOOGLE_PLAY_SERVICES).show();
        } else if (mLastError instanceof UserRecoverableAuthIOException) {
            activity.startActivityForResult(((UserRecoverableAuthIOException) mLastError).getIntent(),
                    Constants.REQUEST_AUTHORIZATION);
        } else {
            // Only doInBackground's catch sets mLastError, so it is null when the task was
            // cancelled some other way, and no toast appears.
            if (mLastError != null)
                Toast.makeText(activity, mLastError.getMessage(), Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
