/*
 * Zips brivovia.db and bookmarks.db into a timestamped file in the app's cache directory on a
 * background thread. When an id_key preference is stored, it queues a Volley POST that sends the
 * archive as Base64 together with identifying preference values. The task finishes as soon as the
 * request is queued. The Volley listeners later update db_date and device_db_date on success,
 * cancel the notification with id 55555555 and delete the cache zip. The backupFile field is
 * shared by the background method, Volley's body builder and the listeners. Exceptions cancel the
 * task so onCancelled runs.
 */
package com.brivovia.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivovia.android.Utils;
import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.R;
import com.brivovia.android.ZipManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeRequestTaskBackupSync extends AsyncTask {
    private com.google.api.services.drive.Drive mService = null;
    private Exception mLastError = null;
    boolean showProgress;
    boolean syncEnabled;
    public ProgressDialog mProgress;
    /**
     * Zip in the cache directory: set in runSyncBackup, reassigned in getParams from the captured
     * path, and deleted by either listener.
     */
    File backupFile;
    public SharedPreferences sp;
    Context context;
    DB database;
    /**
     * Fetched once in the constructor; both listeners use it to clear notification 55555555 when
     * the upload ends.
     */
    NotificationManager notificationManager;

    public MakeRequestTaskBackupSync(GoogleAccountCredential credential, Context context, boolean showProgress, boolean syncEnabled) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("BrivoVia")
                .build();
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.showProgress = showProgress;
        this.syncEnabled = syncEnabled;
        mProgress = new ProgressDialog(context);
        mProgress.setMessage(context.getString(R.string.please_wait));
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runSyncBackup();
    }

    private Void runSyncBackup() {
        try {
            Log.e("sync", "backup");
            File file = context.getDatabasePath("brivovia.db");
            // When brivovia.db is absent, a DB is constructed, passed to
            // DatabaseManager.initializeInstance and opened for writing before zipping.
            if (!file.exists()) {
                database = new DB(context);
                DatabaseManager.initializeInstance(database);
                database.getWritableDatabase();
            }
            String[] stringFiles = {context.getDatabasePath("brivovia.db").getAbsolutePath(), context.getDatabasePath("bookmarks.db").getAbsolutePath()};
            ZipManager zipManager = new ZipManager();
            // Pattern gives year_month_day, two underscores, then hour_minute, so a second run in
            // the same minute reuses the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd__HH_mm");
            Calendar calendar = Calendar.getInstance();
            // Written to getCacheDir() rather than external storage; the system may clear this
            // directory on its own.
            backupFile = new File(context.getCacheDir(), sdf.format(calendar.getTime()) + ".zip");
            zipManager.zip(context, stringFiles, backupFile.getPath());

            // Captured as a final local so the anonymous request can rebuild the File in
            // getParams, which Volley calls later on its own thread.
            final String path = backupFile.getPath();
            // With no stored id_key nothing is sent and the zip stays in the cache directory; the
            // backup timestamp is still written below.
            if (!sp.getString("id_key", "").equals("")) {
                // Volley delivers onResponse and onErrorResponse on the main thread, after this
                // method has returned.
                StringRequest request = new StringRequest(Request.Method.POST, "https://sync.example/sync_data.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonO = new JSONObject(response);
                                    // Only a JSON body whose response field is true counts as
                                    // success. Then the server's date becomes db_date and the
                                    // device clock at that moment becomes device_db_date. A false
                                    // flag leaves the zip and notification in place, and so does
                                    // malformed JSON, which is only printed.
                                    if (jsonO.getBoolean("response")) {
                                        Long date = jsonO.getLong("date");
                                        sp.edit().putLong("db_date", date).commit();
                                        sp.edit().putLong("device_db_date", Calendar.getInstance().getTimeInMillis()).commit();
                                        if (backupFile != null) {
                                            backupFile.delete();
                                        }
                                        notificationManager.cancel(55555555);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    // Any network or server error clears the notification and
                                    // removes the zip before showing the toast.
                                    notificationManager.cancel(55555555);
                                    if (backupFile != null) {
                                        backupFile.delete();
                                    }
                                    // Falls back to the error's toString when Volley supplies no
                                    // message; exceptions from the toast are swallowed.
                                    Toast.makeText(context, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception ee) {
                                }
                            }
                        }
                ) {
                    @Override
                    public
                    Map<String, String> getParams() {
                        // Volley calls this while building the form body, so the file is read at
                        // send time, not when queued. A read failure is rethrown as an unchecked
                        // exception.
                        try {
                            backupFile = new File(path);
                            byte[] bytes = FileUtils.readFileToByteArray(backupFile);
                            // Base64.DEFAULT wraps lines every 76 characters. Volley form-encodes
                            // the parameters, which escapes those newlines along with + and /.
                            String file = Base64.encodeToString(bytes, Base64.DEFAULT);
                            // Hashtable rejects null values; each value here comes from a
                            // preference read with a non-null default or from string
                            // concatenation.
                            Map<String, String> hashMapString = new Hashtable<>();
                            hashMapString.put("file", file);
                            // db_date is the server date saved by the last successful sync, 0
                            // before any; sync_data_cr is sent as date_cr with the same 0 default.
                            hashMapString.put("date", sp.getLong("db_date", 0) + "");
                            hashMapString.put("name", sp.getString("id_key", ""));
                            hashMapString.put("date_cr", sp.getLong("sync_data_cr", 0) + "");
                            // secure is Constants.md5 applied to the drive preference joined with
                            // a fixed string; email sends that same drive preference as-is.
                            hashMapString.put("secure", Constants.md5(sp.getString("drive", "") + "SYNC_SECRET_PLACEHOLDER"));
                            hashMapString.put("email", sp.getString("drive", ""));
                            return hashMapString;
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                };
                RequestQueue requestQueue = Utils.requestQueue(context);
                requestQueue.add(request);
            }

            // Stamped as soon as the request is queued, before any server reply, so this time does
            // not show that the upload succeeded.
            sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();

        } catch (Exception e) {
            // A failure while zipping or queuing stamps the time, records the error and cancels,
            // so onCancelled runs in place of onPostExecute.
            Log.e("err", String.valueOf(e));
            sp.edit().putLong("backup", Calendar.getInstance().getTimeInMillis()).commit();
            mLastError = e;
            cancel(true);
        }

        return null;
    }

    /**
     * Sends the zip at filePath with the same form fields and listeners as runSyncBackup. Because
     * getParams stores the File for filePath into backupFile, the listeners delete that file and
     * not one from an earlier run.
     */
    private void func_upload(String filePath) {
        final String path = filePath;
        if (!sp.getString("id_key", "").equals("")) {
            StringRequest request = new StringRequest(Request.Method.POST, "https://sync.example/sync_data.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonO = new JSONObject(response);
                                if (jsonO.getBoolean("response")) {
                                    Long date = jsonO.getLong("date");
                                    sp.edit().putLong("db_date", date).commit();
                                    sp.edit().putLong("device_db_date", Calendar.getInstance().getTimeInMillis()).commit();
                                    if (backupFile != null) {
                                        backupFile.delete();
                                    }
                                    notificationManager.cancel(55555555);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                notificationManager.cancel(55555555);
                                if (backupFile != null) {
                                    backupFile.delete();
                                }
                                Toast.makeText(context, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                            } catch (Exception ee) {
                            }
                        }
                    }
            ) {
                @Override
                public
                Map<String, String> getParams() {
                    try {
                        backupFile = new File(path);
                        byte[] bytes = FileUtils.readFileToByteArray(backupFile);
                        String file = Base64.encodeToString(bytes, Base64.DEFAULT);
                        Map<String, String> hashMapString = new Hashtable<>();
                        hashMapString.put("file", file);
                        hashMapString.put("date", sp.getLong("db_date", 0) + "");
                        hashMapString.put("name", sp.getString("id_key", ""));
                        hashMapString.put("date_cr", sp.getLong("sync_data_cr", 0) + "");
                        hashMapString.put("secure", Constants.md5(sp.getString("drive", "") + "SYNC_SECRET_PLACEHOLDER"));
                        hashMapString.put("email", sp.getString("drive", ""));
                        return hashMapString;
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
            };
            RequestQueue requestQueue = Utils.requestQueue(context);
            requestQueue.add(request);
        }
    }

    @Override
    protected void onPreExecute() {
        try {
            if (showProgress) {
                mProgress.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        try {
            // Runs once the request is queued, so the progress dialog closes before the upload
            // itself finishes.
            if (showProgress) mProgress.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Performs the same dismissal as onPostExecute, guarded by showProgress and swallowing any
     * exception.
     */
    private void showBackupProgressDone() {
        try {
            if (showProgress) {
                mProgress.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCancelled() {
        try {
            // Runs on the UI thread. Both recovery paths cast context to Activity, and a
            // ClassCastException from a non-Activity context is swallowed.
            if (showProgress) mProgress.dismiss();
            if (mLastError != null) {
                // The Play Services error dialog answers under REQUEST_GOOGLE_PLAY_SERVICES; an
                // auth exception's intent asks for access, answered under REQUEST_AUTHORIZATION.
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
     * True only when there is an active network and it reports connected; a null NetworkInfo
     * counts as offline.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());

    }
}
