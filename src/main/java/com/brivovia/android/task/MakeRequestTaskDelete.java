/*
 * Cleans old files out of the Drive app data folder in the background. doInBackground goes through
 * fetchFileList to getDataFromApi, which reads one page of files, newest first, and deletes each
 * one created more than 31 days ago. Any exception is stored in mLastError and the task is
 * cancelled, so onCancelled runs instead of onPostExecute. onCancelled then shows the Play
 * services dialog or starts the consent intent, which needs context to be an Activity, and a
 * MainActivity for the dialog.
 */
package com.brivovia.android.task;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;

import com.brivovia.android.Constants;
import com.brivovia.android.MainActivity;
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

public class MakeRequestTaskDelete extends AsyncTask {
    public GoogleAccountCredential mCredential;
    private Drive mService = null;
    private Exception mLastError = null;
    Context context;
    ArrayList<String> cachedNames = new ArrayList<>();
    ArrayList<String> cachedIds = new ArrayList<>();
    /**
     * INTERVAL_DAY is a long of 86,400,000 ms, so the product is computed as a long: 2,678,400,000
     * ms, with no int overflow.
     */
    final long retentionMillis = 31 * AlarmManager.INTERVAL_DAY; //31 days

    public MakeRequestTaskDelete(GoogleAccountCredential credential, Context ctx) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // Each task builds its own Drive client, and the passed credential authorizes every
        // request it makes.
        mService = new Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        context = ctx;
        mCredential = credential;
    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected Object doInBackground(Object[] params) {

        return fetchFileList();
    }

    private List<String> fetchFileList() {
        try {
            return getDataFromApi();
        } catch (Exception e) {
            mLastError = e;
            // cancel(true) makes AsyncTask call onCancelled rather than onPostExecute, and
            // onCancelled is the only place that reads mLastError.
            cancel(true);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object output) {
        finishTask();
    }

    private static void finishTask() {

    }

    @Override
    protected void onCancelled() {
        // Exceptions of any other type end here with nothing shown to the user.
        if (mLastError != null) {
            if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) mLastError)
                                .getConnectionStatusCode());
            } else if (mLastError instanceof UserRecoverableAuthIOException) {
                ((Activity) context).startActivityForResult(
                        ((UserRecoverableAuthIOException) mLastError).getIntent(),
                        Constants.REQUEST_AUTHORIZATION);
            }
        }
    }

    /**
     * Lists up to 300 files in the app data folder and deletes those older
     * than the retention period.
     *
     * @return List of Strings describing the listed files, or an empty list if no files
     * found.
     */
    private List<String> getDataFromApi() throws IOException {
        // Both cached lists are cleared, but nothing in this method adds to them.
        cachedNames.clear();
        cachedIds.clear();
        List<String> fileInfo = new ArrayList<String>();

        // Only this one page is read, and the nextPageToken it returns is not followed.
        FileList result = mService.files().list()
                .setSpaces("appDataFolder")
                .setOrderBy("createdTime desc")
                .setPageSize(300)
                .setFields("nextPageToken, files(id, name, webContentLink ,webViewLink, createdTime, size )")
                .execute();

        List<com.google.api.services.drive.model.File> files = result.getFiles();
        if (files != null) {
            for (File file : files) {
                // Each entry holds the name, id and creation time, and ends with a newline.
                fileInfo.add(String.format("%s (%s)(%s)\n",
                        file.getName(), file.getId(), file.getCreatedTime()));
                // Worked case: a file created 40 days ago has createdTime plus 31 days still 9
                // days in the past, so it is deleted, while one created 10 days ago is kept. A
                // failed delete throws out of the loop, so later files in the page are left
                // untouched.
                if (file.getCreatedTime().getValue() + retentionMillis < System.currentTimeMillis()) {
                    mService.files().delete(file.getId()).execute();
                }
            }
        }
        return fileInfo;
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        // The cast requires context to be a MainActivity.
        apiAvailability.getErrorDialog((MainActivity) context, connectionStatusCode,
                Constants.REQUEST_GOOGLE_PLAY_SERVICES).show();
    }


}
