/*
 * Uploads an existing zip, named by fileName, from Rainbow/Backup on external storage into the
 * Drive app data folder on a background thread. Afterwards it shows a success toast on the UI
 * thread when showToast is set and no exception occurred. Failures are only logged and kept in
 * mLastError. The task never cancels itself, so onPostExecute runs after every attempt.
 */
package com.brivovia.android.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.brivovia.android.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

public class MakeRequestTaskBackupData extends AsyncTask {
    private com.google.api.services.drive.Drive mService = null;
    /**
     * Set only by runBackupData; onPostExecute uses it to tell success from failure.
     */
    private Exception mLastError = null;
    String fileName;
    boolean showToast;
    public SharedPreferences sp;
    Context context;

    public MakeRequestTaskBackupData(GoogleAccountCredential credential, Context context, boolean showToast, String fileName) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.showToast = showToast;
        this.fileName = fileName;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runBackupData();
    }

    private Void runBackupData() {
        try {
            // The file must already exist. FileContent reads it during execute, so a missing file
            // fails there, is caught below, and skips the timestamp.
            File backupFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + "Backup" + File.separator + fileName);
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(fileName);
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            FileContent mediaContent = new FileContent("application/zip", backupFile);
            mService.files().create(fileMetadata, mediaContent).setFields("id").execute();
            // Reached only after execute returns, so the backup time records completed uploads
            // only.
            sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();

        } catch (Exception e) {
            mLastError = e;
            Log.e("eee", String.valueOf(e));
        }
        return null;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Object o) {
        try {
            // Any exception from the toast, such as a context that can no longer show one, is
            // swallowed.
            if (showToast && mLastError == null) {
                Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){}
    }

    /**
     * Shows the same success toast when showToast is set, without looking at mLastError.
     */
    private void showSuccessToast() {
        try {
            if (showToast) {
                Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){}
    }

}
