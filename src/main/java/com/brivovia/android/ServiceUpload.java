/*
 * Finds or builds a Drive folder tree for the user, then uploads or deletes queued media one row
 * at a time. The outer task resolves the photo, video and image folder ids into shared
 * preferences. When "access" is false it searches the user's own drive for a "Rainbow" folder,
 * creating the tree if none fits; when "access" is true it searches files shared with the user. It
 * then calls startNextUpload, which starts a MakeRequestInsertImages task for the first usable
 * MEDIA_DRIVE row. Each task's onPostExecute calls startNextUpload again, so rows are handled
 * serially until the table is empty. The nested task reads the folder ids from preferences and
 * uses the outer database field, which startNextUpload opens before it starts each task.
 */
package com.brivovia.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.brivovia.android.Items.ImageItem;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ServiceUpload extends AsyncTask<Void, Void, List<String>> {
    /**
     * Assigned only in startNextUpload, and read by the nested upload tasks, so those tasks must
     * be started from there.
     */
    private SQLiteDatabase database;
    private DB db;
    Context context;
    NotificationManager notificationManager;
    private SharedPreferences sp;
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.metadata",
                                            "https://www.googleapis.com/auth/drive"};
    final String logTag = "myLogs";
    /**
     * Built from the constructor's credential argument and used only for the folder lookup in
     * getDataFromApi.
     */
    private Drive mService = null;
    private Exception mLastError = null;
    /**
     * Built in the constructor from SCOPES and the account named by the "drive" preference; every
     * upload task gets this credential, not the one passed to the constructor.
     */
    private GoogleAccountCredential mCredential;

    public ServiceUpload(GoogleAccountCredential credential, Context context) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("BrivoVia").build();
        this.context=context;
        sp= PreferenceManager.getDefaultSharedPreferences(context);
        // Failed token requests on this credential are retried with exponential back-off.
        mCredential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The upload notification names "channel1" on those
        // versions, so the channel is created here before any upload starts; the null sound keeps
        // progress notices silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel1", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("description");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        // Every account is checked against the stored name. If none matches, no account is
        // selected; if several share the name, the last one wins.
        for (Account account : accounts) {
            if (sp.getString("drive","").equals(account.name)) {
                mCredential.setSelectedAccount(account);
            }
        }
    }
    @Override
    protected void onPreExecute() {
    }
    /**
     * Any exception from the lookup or from starting the queue is stored and the task cancelled,
     * so onPostExecute is skipped and onCancelled shows the message.
     */
    protected List<String> doInBackground(Void... voids) {
        try {
            return getDataFromApi();
        } catch (Exception e) {
            mLastError = e;
            cancel(true);
            return null;
        }
    }

    /**
     * Returns an empty list on success; the result carries no data, and the real outputs are the
     * preference values it writes.
     */
    private List<String> getDataFromApi() throws IOException {
        boolean folderExist=false;
        // Owner mode: the folder tree sits under a "Rainbow" root folder in the user's own drive.
        if (!sp.getBoolean("access", false)) {
            String pageToken = null;
            do {
                FileList result = mService.files().list()
                        .setQ("name='Rainbow'")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                for (File file : result.getFiles()) {
                    System.out.printf("Found file: %s (%s)\n",
                            file.getName(), file.getId());
                    FileList subResult = mService.files().list()
                            .setQ("'"+file.getId()+"' in parents")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .execute();
                    for (File subFile : subResult.getFiles()) {
                        // The child folder is named with the first 12 characters of "id_key"; for
                        // example "ABCDEFGHIJKLMNOP" gives "ABCDEFGHIJKL". A key shorter than 12
                        // characters makes substring throw, which doInBackground turns into
                        // cancellation.
                        if(subFile.getName().equals(sp.getString("id_key", "NewFolderRainbowMedia").substring(0, 12))){
                            // If more than one Rainbow folder holds a matching child, the ids from
                            // the last one found are kept.
                            sp.edit().putString("drive_id", subFile.getId()).commit();
                            // Set only when a "Rainbow" folder holds the child named after the key.
                            folderExist=true;
                            FileList subResult2 = mService.files().list()
                                    .setQ("'" + subFile.getId() + "' in parents")
                                    .setSpaces("drive")
                                    .setFields("nextPageToken, files(id, name)")
                                    .execute();
                            // Only children named Images, Videos or Photos are recorded; a missing
                            // one leaves its earlier preference value unchanged.
                            for (File subFile2 : subResult2.getFiles()) {
                                if (subFile2.getName().equals("Images")) {
                                    sp.edit().putString("image_drive_id", subFile2.getId()).commit();}
                                else if (subFile2.getName().equals("Videos")) {
                                    sp.edit().putString("video_drive_id", subFile2.getId()).commit();}
                                else if (subFile2.getName().equals("Photos")) {
                                    sp.edit().putString("photo_drive_id", subFile2.getId()).commit();}
                            }
                        }
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);

            //create Folder
            if (!folderExist) {
                File fileMetadata = new File();
                fileMetadata.setName("Rainbow");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                File file = mService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
                File fileMetadata2 = new File();
                fileMetadata2.setName(sp.getString("id_key", "NewFolderRainbowMedia").substring(0, 12));
                fileMetadata2.setMimeType("application/vnd.google-apps.folder");
                fileMetadata2.setParents(Collections.singletonList(file.getId()));
                File subFile = mService.files().create(fileMetadata2)
                        .setFields("id, parents")
                        .execute();
                sp.edit().putString("drive_id", subFile.getId()).commit();

                File subFile2i = new File();
                subFile2i.setName("Images");
                subFile2i.setMimeType("application/vnd.google-apps.folder");
                // The parent id is read back from the preference committed just above, so that
                // commit must come first.
                subFile2i.setParents(Collections.singletonList(sp.getString("drive_id", "123456789")));
                File subFile2i0 = mService.files().create(subFile2i)
                        .setFields("id, parents")
                        .execute();
                sp.edit().putString("image_drive_id", subFile2i0.getId()).commit();

                File subFile2v = new File();
                subFile2v.setName("Videos");
                subFile2v.setMimeType("application/vnd.google-apps.folder");
                subFile2v.setParents(Collections.singletonList(sp.getString("drive_id", "123456789")));
                File subFile2v0 = mService.files().create(subFile2v)
                        .setFields("id, parents")
                        .execute();
                sp.edit().putString("video_drive_id", subFile2v0.getId()).commit();

                File subFile2p = new File();
                subFile2p.setName("Photos");
                subFile2p.setMimeType("application/vnd.google-apps.folder");
                subFile2p.setParents(Collections.singletonList(sp.getString("drive_id", "123456789")));
                File subFile2p0 = mService.files().create(subFile2p)
                        .setFields("id, parents")
                        .execute();
                sp.edit().putString("photo_drive_id", subFile2p0.getId()).commit();
            }
        }
        else{
            // Shared mode looks for the key-named folder directly among files shared with the
            // user, with no Rainbow root, and never writes "drive_id". Nothing is created if the
            // folder is absent, so the folder ids may stay unset and uploads will skip the
            // transfer.
            String pageToken = null;
            do {
                FileList result = mService.files().list()
                        .setQ("sharedWithMe=true")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                for (File file : result.getFiles()) {

                    if(sp.getString("id_key", "NewFolderRainbowMedia").substring(0, 12).equals(file.getName())){
                        FileList subResult2 = mService.files().list()
                                .setQ("'" + file.getId() + "' in parents")
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(id, name)")
                                .execute();
                        for (File subFile2 : subResult2.getFiles()) {
                            if (subFile2.getName().equals("Images")) {
                                sp.edit().putString("image_drive_id", subFile2.getId()).commit();}
                            else if (subFile2.getName().equals("Videos")) {
                                sp.edit().putString("video_drive_id", subFile2.getId()).commit();}
                            else if (subFile2.getName().equals("Photos")) {
                                sp.edit().putString("photo_drive_id", subFile2.getId()).commit();}
                        }
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        }
        // The time of this lookup is stored as "drive_req" and "g_drive" is set before the queue
        // is started.
        long dateTime=Calendar.getInstance().getTimeInMillis();
        sp.edit().putLong("drive_req",dateTime).commit();
        sp.edit().putBoolean("g_drive",true).commit();
        startNextUpload();
        return new ArrayList<String>();
    }

    @Override
    protected void onCancelled() {
        if (mLastError != null) {
            Toast.makeText(context, mLastError.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostExecute(List<String> output) {

        // The list from getDataFromApi is always empty, so nothing is prepended and nothing is
        // shown here.
        if(output == null || output.size() == 0) {
        } else {
            output.add(0, "Data retrieved using the Drive API:"); }
    }
    /**
     * Handles one MEDIA_DRIVE row. uploadAction 1 deletes the remote copy. Otherwise uploadKind 1
     * uploads a photo or video and records its id in MAIN, and uploadKind 2 uploads into the
     * Images folder and records its id in SPR_SOLIDS.
     */
    public class MakeRequestInsertImages extends AsyncTask<Void, Void, Void> {
        private Drive mService = null;
        private Exception mLastError = null;
        private File file;
        String fileName, filePath, uniqueId, driveId;
        /**
         * mediaType 3 selects the video MIME type and the Videos folder; any other value is sent
         * as a JPEG into Photos.
         */
        int rowId, uploadAction, uploadKind, mediaType;
        private final Gson gson;
        boolean uploadDone=false;

        public MakeRequestInsertImages(GoogleAccountCredential credential, String  fileName, String filePath, String driveId, String uniqueId, int mediaType, int uploadKind, int uploadAction, int rowId) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential).setApplicationName("BrivoVia").build();
            this.uploadKind=uploadKind;
            this.mediaType=mediaType;
            this.uploadAction=uploadAction;
            this.fileName=fileName;
            this.filePath=filePath;
            this.driveId=driveId;
            this.uniqueId=uniqueId;
            this.rowId=rowId;
            gson = new Gson();
            uploadDone=false;
        }

        @Override
        protected void onPreExecute() {

            // Every upload posts under the same notification id, so each replaces the previous
            // one, and onPostExecute cancels it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.upload_to_google_drive))
                    .setContentText(filePath)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channel1");
                builder.setOnlyAlertOnce(true);
            }
            builder.setColor(ContextCompat.getColor(context, R.color.md_cyan_400))
                    .setSmallIcon(R.drawable.ic_stat_upload);
            notificationManager.notify(3333333, builder.build());
        }

        protected Void doInBackground(Void... voids) {
            try {
                // A deletion row removes the remote file when an id is recorded, ignoring
                // failures, then removes the queue row without touching MAIN or SPR_SOLIDS.
                if(uploadAction==1){
                    if(!driveId.equals("")) {
                        try {
                            mService.files().delete(driveId).execute();
                            driveId = "";
                        } catch (Exception ignored) {}
                    }
                    database.delete("MEDIA_DRIVE", "id=" + rowId, null);
                }
                else{
                    if(uploadKind == 1) {
                        // Both folder ids must be known. If either is missing, nothing is uploaded
                        // and driveId keeps the value from the queue row.
                        String photoFolderId = sp.getString("photo_drive_id", null);
                        String videoFolderId = sp.getString("video_drive_id", null);
                        if (photoFolderId!=null && videoFolderId!=null) {
                            File fileMetadata = new File();
                            fileMetadata.setName(fileName);
                            java.io.File file = new java.io.File(filePath);
                            String mime="image/jpeg";
                            if (mediaType == 3) {
                                mime = "video/mp4";
                                fileMetadata.setParents(Collections.singletonList(videoFolderId));
                            } else {
                                fileMetadata.setParents(Collections.singletonList(photoFolderId));
                            }
                            FileContent mediaContent = new FileContent(mime, file);
                            // When re-uploading, the old remote copy is deleted first. A failed
                            // delete is ignored and the new id still replaces driveId.
                            if (!driveId.equals("")) {
                                try {
                                    mService.files().delete(driveId).execute();
                                    driveId = "";
                                } catch (Exception ignored) {}
                            }
                            // Only the id and parents fields are requested; the new id replaces
                            // driveId for the database updates below.
                            this.file = mService.files().create(fileMetadata, mediaContent).setFields("id, parents").execute();
                            driveId = this.file.getId();
                        }




                        // With no Drive id the MAIN row is left as it is. The queue row is
                        // dropped either way.
                        if(!driveId.equals("")){
                            Cursor c = database.query("MAIN", null, " UNIC_ID=? ", new String[]{uniqueId}, null, null, null);
                            if(c.moveToFirst()) {
                                // SOURCE holds a JSON list of ImageItem. Every entry whose url
                                // equals fileName gets the Drive id in path_firebase.
                                if(!c.getString(c.getColumnIndex("SOURCE")).equals("")) {
                                    Type listType2 = new TypeToken<ArrayList<ImageItem>>() {}.getType();
                                    // If no entry matches fileName, SOURCE is written back with
                                    // the same content and UPD is still set to 1.
                                    ArrayList<ImageItem> arrayPath = gson.fromJson(c.getString(c.getColumnIndex("SOURCE")), listType2);
                                    for (int i = 0; i < arrayPath.size(); i++) {
                                        if (arrayPath.get(i).url.equals(fileName)) {
                                            ImageItem im = arrayPath.get(i);
                                            im.path_firebase = driveId;
                                            arrayPath.set(i, im);
                                        }
                                    }
                                    ContentValues cv = new ContentValues();
                                    cv.put("SOURCE", gson.toJson(arrayPath));
                                    cv.put("UPD", 1);
                                    database.update("MAIN", cv, "UNIC_ID=?", new String[]{uniqueId});
                                }
                            }
                            c.close();
                        }
                        // An exception at any earlier step skips this delete and cancels the task,
                        // so onPostExecute does not run and the queue stops until startNextUpload
                        // is called again.
                        database.delete("MEDIA_DRIVE", "id=" + rowId, null);
                    }
                    else if (uploadKind == 2) {
                        // Kind 2 needs only the Images folder id, which preferences hold as
                        // "image_drive_id".
                        String photoFolderId = sp.getString("image_drive_id", null);
                        if (photoFolderId!=null) {
                            File fileMetadata = new File();
                            fileMetadata.setName(fileName);
                            java.io.File file = new java.io.File(filePath);
                            String mime = "image/jpeg";
                            fileMetadata.setParents(Collections.singletonList(photoFolderId));
                            FileContent mediaContent = new FileContent(mime, file);

                            if (!driveId.equals("")) {
                                try {
                                    mService.files().delete(driveId).execute();
                                    driveId = "";
                                } catch (Exception ignored) {}
                            }
                            this.file = mService.files().create(fileMetadata, mediaContent)
                                    .setFields("id, parents")
                                    .execute();
                            driveId = this.file.getId();
                        }

                        // Unlike kind 1, SPR_SOLIDS is updated even when nothing was uploaded,
                        // storing whatever driveId holds, and the row is matched by fileName as
                        // its UNIC_ID.
                        ContentValues cv = new ContentValues();
                        cv.put("DRIVE_ID", driveId);
                        cv.put("UPD", 1);
                        database.update("SPR_SOLIDS", cv,  "UNIC_ID=?", new String[]{fileName});
                        database.delete("MEDIA_DRIVE", "id=" + rowId, null);
                    }
                }
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            if (mLastError != null) {
                Toast.makeText(context, mLastError.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(Void output) {
            // Clearing the notice and then calling startNextUpload chains the next queue row after
            // this one finishes.
            notificationManager.cancel(3333333);
            startNextUpload();
        }

    }
    /**
     * Starts at most one upload task per call; the running task's onPostExecute calls back here,
     * which keeps uploads strictly one after another.
     */
    final public void startNextUpload() {
        // rows whose local file is gone are dropped until one can be uploaded
        while (true) {
            // The database manager is re-initialised and the shared database field reassigned on
            // every pass, before any task that uses it is created.
            DatabaseManager.initializeInstance(new DB(context));
            database = DatabaseManager.getInstance().openDatabase();
            // No ordering is requested, so the first row returned is whatever the query yields
            // first.
            Cursor c = database.query("MEDIA_DRIVE", null, null, null, null, null, null);
            if (!c.moveToFirst()) {
                c.close();
                break;
            }
            if(new java.io.File(c.getString(c.getColumnIndex("PATH"))).exists()) {
                // Columns map to constructor arguments as UNIC_ID to fileName, PATH to filePath,
                // DRIVE_ID to driveId, ID_ROW to uniqueId, V to mediaType, VID to uploadKind, DEL
                // to uploadAction, and column 0 to rowId.
                new MakeRequestInsertImages(mCredential, c.getString(c.getColumnIndex("UNIC_ID")), c.getString(c.getColumnIndex("PATH")), c.getString(c.getColumnIndex("DRIVE_ID")), c.getString(c.getColumnIndex("ID_ROW")), c.getInt(c.getColumnIndex("V")), c.getInt(c.getColumnIndex("VID")), c.getInt(c.getColumnIndex("DEL")), c.getInt(0)).execute();
                c.close();
                // Returning here leaves the next row for the task's onPostExecute to start.
                return;
            }
            // A row whose local file is missing is removed, deletion requests included, and the
            // loop tries the next row.
            database.delete("MEDIA_DRIVE", "id=" + c.getInt(0), null);
            c.close();
        }
        if (isDeviceOnline()) {
            if (sp.getBoolean("sync",false)) {
                if (sp.getBoolean("sync",false)) {
                    if(sp.getBoolean("premium",false) || sp.getBoolean("access",false)) {
                        int sdkVersion = Build.VERSION.SDK_INT;
                    }
                }
            }
        }
    }
    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network gives false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
