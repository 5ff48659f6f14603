/*
 * Pushes locally queued media changes to Google Drive for the signed-in account, running as a
 * broadcast receiver. onReceive checks the stored id and the Google sign-in, shows a progress
 * notification, builds a Drive client, opens the shared database and then starts deleteNextMedia.
 * That method works through DEL_MEDIA and, once the table is empty, hands control to
 * uploadNextMedia, which works through MEDIA_DRIVE and writes each returned Drive id into MAIN or
 * SPR_SOLIDS. Both loops advance by re-querying their table from Drive task callbacks, sharing the
 * database handle, preferences and helper kept in fields. The last step may schedule a SyncBroad
 * broadcast.
 */
package com.brivovia.android.sync;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class UploadMedia extends BroadcastReceiver {
    /**
     * Receiver context saved in onReceive and read again by the asynchronous Drive callbacks for
     * toasts, the alarm and the SyncBroad intent.
     */
    Context context;
    private Bundle extras;
    private DB db;
    private SQLiteDatabase database;
    private SharedPreferences sp;
    private Gson gson;
    private PendingIntent pendingIntent;
    private Drive googleDriveService;
    private NotificationManager notificationManager;
    /**
     * Wraps the Drive client built in onReceive and supplies the Task-returning delete and upload
     * calls that both queues chain on.
     */
    private DriveServiceHelper mDriveServiceHelper;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e("tag_brivovia", "upload_media");
        this.context = context;
        DatabaseManager.initializeInstance(new DB(this.context));
        sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        // An empty or missing "id_key" preference ends the receiver before any notification, Drive
        // client or database is set up.
        if (sp.getString("id_key", "").equals("")) return;
        // Drive calls need the account of the last Google sign-in; without one the user gets a
        // toast and nothing is synced.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signInAccount == null) {
            Log.e("tag_brivovia", "Google sign in failed");
            Toast.makeText(this.context, "Google sign in failed", Toast.LENGTH_LONG).show();
            return;
        }

        // Notification 55555 stays up while the queues run and is cancelled by uploadNextMedia
        // only once MEDIA_DRIVE is found empty.
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.context, "channel1")
                        .setContentTitle(this.context.getString(R.string.upload_media))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);
        // On O and later the builder is bound to "channel1" and alerts only on the first post, so
        // repeated updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("channel1");
            mBuilder.setOnlyAlertOnce(true);
        }
        mBuilder.setColor(ContextCompat.getColor(this.context, R.color.md_amber_400))
                .setSmallIcon(R.drawable.ic_stat_cloud_upload);
        notificationManager.notify(55555, mBuilder.build());

        gson = new Gson();

        // The credential requests Constants.SCOPES for the signed-in account, so every Drive
        // request below runs as that user.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this.context, Arrays.asList(Constants.SCOPES));
        credential.setSelectedAccount(signInAccount.getAccount());
        googleDriveService =
                new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(this.context.getString(R.string.app_name))
                        .build();
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
        DatabaseManager.initializeInstance(new DB(this.context));
        // The database stays open across all the asynchronous callbacks and is closed in
        // uploadNextMedia when no upload rows remain.
        database = DatabaseManager.getInstance().openDatabase();
        // Pending remote deletions run first; uploads begin only after DEL_MEDIA has been drained.
        deleteNextMedia();
        Log.e("tag_brivovia", "=" + signInAccount.getEmail());
    }

    /**
     * Uploads one MEDIA_DRIVE row per call and, on success, removes the row and calls itself
     * again, so the queue is processed one file at a time until a query finds no rows. Rows are
     * taken in whatever order the query returns, since it has no ordering clause.
     */
    private void uploadNextMedia() {

                        Log.e("upload", "upload");
                        Cursor cursor = database.query("MEDIA_DRIVE", null, null, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            File sdCard = new File(cursor.getString(cursor.getColumnIndex("PATH")));
                            // A queued path whose file no longer exists is dropped and the next
                            // row is tried at once, synchronously.
                            if (!sdCard.exists()) {
                                database.delete("MEDIA_DRIVE", "id=" + cursor.getInt(0), null);
                                uploadNextMedia();
                                return;
                            }
                            int vid = cursor.getInt(cursor.getColumnIndex("VID"));
                            String id_row = cursor.getString(cursor.getColumnIndex("ID_ROW"));
                            // Folder and MIME type follow from V and VID: by default a JPEG goes
                            // to photo_drive_id; V equal to 3 switches to video/mp4 in
                            // video_drive_id; VID equal to 2 then overrides only the folder with
                            // image_drive_id. For example, V=3 with VID=2 uploads as video/mp4
                            // into image_drive_id.
                            String media_on_drive = sp.getString("photo_drive_id", null);
                            String unic_id = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                            int id = cursor.getInt(0);
                            String type = "image/jpeg";
                            if (cursor.getInt(cursor.getColumnIndex("V")) == 3) {
                                type = "video/mp4";
                                media_on_drive = sp.getString("video_drive_id", null);
                            }

                            if (vid == 2)
                                media_on_drive = sp.getString("image_drive_id", null);
                            // The upload is named with the row's UNIC_ID; the success value param
                            // is the identifier returned by the helper and is stored back into the
                            // local tables.
                            mDriveServiceHelper.createBackupMedia(media_on_drive, cursor.getString(cursor.getColumnIndex("PATH")), type, cursor.getString(cursor.getColumnIndex("UNIC_ID")))
                                    .addOnSuccessListener(param -> {

                                                // VID equal to 1 means the media belongs to a MAIN
                                                // record whose SOURCE holds a JSON list of
                                                // ImageItem; any other VID updates SPR_SOLIDS
                                                // instead.
                                                if (vid == 1) {

                                                    Cursor cursor1 = database.query("MAIN", null, " UNIC_ID=? ", new String[]{id_row}, null, null, null);
                                                    // If the MAIN row is absent or its SOURCE is empty,
                                                    // no record refers to the upload: the queue row is
                                                    // dropped as well and the next upload started.
                                                    if (cursor1.moveToFirst() && !cursor1.getString(cursor1.getColumnIndex("SOURCE")).equals("")) {
                                                        Type listType = new TypeToken<ArrayList<ImageItem>>() {
                                                        }.getType();

                                                        // Every item whose url equals this upload's UNIC_ID
                                                        // gets the returned id in path_firebase, and the
                                                        // whole list is serialized back into SOURCE with UPD
                                                        // set to 1.
                                                        ArrayList<ImageItem> mImageItems = gson.fromJson(cursor1.getString(cursor1.getColumnIndex("SOURCE")), listType);
                                                        for (int i = 0; i < mImageItems.size(); i++) {
                                                            if (mImageItems.get(i).url.equals(unic_id)) {
                                                                ImageItem imageItem = mImageItems.get(i);
                                                                imageItem.path_firebase = param;
                                                                mImageItems.set(i, imageItem);
                                                            }
                                                        }

                                                        ContentValues contentValues = new ContentValues();
                                                        contentValues.put("SOURCE", gson.toJson(mImageItems));
                                                        contentValues.put("UPD", 1);
                                                        database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{id_row});
                                                        Log.e("upload" + id_row, "upload" + id);
                                                    }
                                                    // The queue row is deleted before recursing so that
                                                    // the next query returns a different row.
                                                    database.delete("MEDIA_DRIVE", "id=" + id, null);
                                                    uploadNextMedia();
                                                    cursor.close();

                                                    return;
                                                }


                                                // For other VID values the returned id goes to
                                                // DRIVE_ID of the SPR_SOLIDS row with the same
                                                // UNIC_ID.
                                                ContentValues contentValues = new ContentValues();
                                                contentValues.put("DRIVE_ID", param);
                                                contentValues.put("UPD", 1);
                                                database.update("SPR_SOLIDS", contentValues, "UNIC_ID=?", new String[]{unic_id});
                                                database.delete("MEDIA_DRIVE", "id=" + id, null);
                                                uploadNextMedia();
                                            }
                                    )
                                    .addOnFailureListener(
                                            exception -> {
                                                // On failure the row stays in MEDIA_DRIVE and no
                                                // further upload is started in this run.
                                                Log.e("tag_brivovia", "error", exception);
                                                Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                                            });
                        } else {
                            notificationManager.cancel(55555);
                            DatabaseManager.getInstance().closeDatabase();
                            // When "sync" (default true) is on and either "premium" or "access" is
                            // set, a SyncBroad broadcast is scheduled to fire immediately. Request
                            // code 8888888 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                            // replaces its extras instead of adding another.
                            if (sp.getBoolean("sync", true) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false))) {
                                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // pending intent specifying task to be done
                                Intent intent = new Intent(context, SyncBroad.class);

                                pendingIntent = PendingIntent.getBroadcast(context, 8888888, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                            }
                        }

    }

    /**
     * Deletes the Drive files named in the DISK column of DEL_MEDIA one at a time. Each row is
     * removed after the attempt whether the Drive call succeeded or failed, so a failed remote
     * delete is not retried, and then the method repeats. With no rows left it starts
     * uploadNextMedia.
     */
    private void deleteNextMedia() {
        // The cursor is final because both callbacks read its first row again after the
        // asynchronous call completes.
        final Cursor cursor = database.query("DEL_MEDIA", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mDriveServiceHelper.deleteFile(cursor.getString(cursor.getColumnIndex("DISK")))
                    .addOnSuccessListener(param -> {
                                Log.e("del", "=" + cursor.getString(cursor.getColumnIndex("DISK")));
                                database.delete("DEL_MEDIA", "id=" + cursor.getInt(0), null);
                                deleteNextMedia();
                            }
                    )
                    .addOnFailureListener(
                            exception -> {
                                database.delete("DEL_MEDIA", "id=" + cursor.getInt(0), null);
                                deleteNextMedia();
                            });
        } else
            uploadNextMedia();

    }
}
