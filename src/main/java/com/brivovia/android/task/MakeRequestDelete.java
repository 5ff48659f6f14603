/*
 * Deletes one Google Drive file by id on a background thread, using a Drive client built from the
 * given credential.
 */
package com.brivovia.android.task;

import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

public class MakeRequestDelete extends AsyncTask<Void, Void, Void> {
    private Drive mService = null;
    String fileId;

    public MakeRequestDelete(GoogleAccountCredential credential, String fileId) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        this.fileId = fileId;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            mService.files().delete(fileId).execute();
        } catch (Exception e) {
            cancel(true);
        }
        return null;
    }
}
