/*
 * Runs a two-way sync each time the broadcast arrives. Rows flagged UPD=1 in seven SQLite tables
 * are posted to a sync server, the server's rows are merged back, and the database file is kept as
 * a "sync_db" backup on Google Drive. onReceive builds the Drive client, then either locates the
 * Drive folders (searchFolders through searchFolders3) or calls get_data directly. The server
 * reply passes through checkDriveBackup, which may first restore the Drive backup, into
 * parse_data, which then uploads a backup or goes to sendNotifications. The id lists filled by
 * get_data and many preference keys carry state between these asynchronous callbacks.
 */
package com.brivovia.android.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivovia.android.Utils;
import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.BabyRecord;
import com.brivovia.android.Items.ItemMomFood;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordTrackActivity;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.Items.RecSchedule;
import com.brivovia.android.Items.RecSprSchedule;
import com.brivovia.android.Items.SprItem;
import com.brivovia.android.Items.SprSolid;
import com.brivovia.android.NotifiActivity;
import com.brivovia.android.NotifiBreastfeed;
import com.brivovia.android.NotifiSleep;
import com.brivovia.android.NotifiStroll;
import com.brivovia.android.R;
import com.brivovia.android.widget.MyProvider2;
import com.brivovia.android.widget.WidgetFeeding;
import com.brivovia.android.widget.WidgetSleeping;
import com.brivovia.android.widget.WidgetStroll;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields below are set up in onReceive and then read from Drive and Volley callbacks that run
 * after onReceive has returned. The Drive helper, the context, the preferences and the id lists
 * therefore have to stay valid for the whole chain of asynchronous steps.
 */
public class SyncBroad extends BroadcastReceiver {

    /**
     * Drive client built in onReceive from an OAuth credential bound to the last signed-in Google
     * account.
     */
    private Drive googleDriveService;
    /**
     * Every Drive query, folder creation, backup upload and restore in this class goes through
     * this helper. It stays null until onReceive builds it, which is why several methods test it
     * before use.
     */
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Reassigned from DatabaseManager.openDatabase() at each step. setUpd writes through whichever
     * handle was opened last, so it is only valid between an openDatabase and the matching
     * closeDatabase.
     */
    private SQLiteDatabase database;
    /**
     * Parses tracker start times stored as text in the "yyyy-MM-dd HH:mm:ss" pattern, using the
     * device's default locale and time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SharedPreferences prefs;
    private Bundle extras;
    /**
     * Kept as a field because the Volley listeners and Drive success listeners need a Context long
     * after onReceive has returned.
     */
    Context context;
    /**
     * Shows and cancels the progress notification with id 55555. Each terminal branch of the sync
     * chain cancels that same id.
     */
    private NotificationManager notificationManager;
    private Gson gson = new Gson();
    /**
     * Gson target types used by parse_data to rebuild server payloads by their "vid": 1 MyRecord,
     * 2 BabyRecord, 3 SprItem, 4 ItemMomFood, 5 SprSolid, 6 RecSchedule, 7 RecSprSchedule.
     */
    Type myRecordType = new TypeToken<MyRecord>() {
    }.getType();
    Type babyRecordType = new TypeToken<BabyRecord>() {
    }.getType();
    Type sprItemType = new TypeToken<SprItem>() {
    }.getType();
    Type momFoodType = new TypeToken<ItemMomFood>() {
    }.getType();
    Type sprSolidType = new TypeToken<SprSolid>() {
    }.getType();
    Type recScheduleType = new TypeToken<RecSchedule>() {
    }.getType();
    Type recSprScheduleType = new TypeToken<RecSprSchedule>() {
    }.getType();

    /**
     * UNIC_IDs of the rows get_data sent, one list per table. parse_data resets UPD to 0 only for
     * these ids, so a row edited after the snapshot keeps UPD=1 and goes out on the next sync.
     * sendNotifications also checks whether any list is non-empty.
     */
    ArrayList<String> mainUnicIds = new ArrayList<String>();
    ArrayList<String> babyUnicIds = new ArrayList<String>();
    ArrayList<String> sprUnicIds = new ArrayList<String>();
    ArrayList<String> momFoodUnicIds = new ArrayList<String>();
    ArrayList<String> solidUnicIds = new ArrayList<String>();
    ArrayList<String> scheduleUnicIds = new ArrayList<String>();
    ArrayList<String> labelUnicIds = new ArrayList<String>();



    /**
     * Entry point of every sync. It does nothing unless the "id_key" preference is non-empty. It
     * then requires a signed-in Google account, shows notification 55555, builds the Drive
     * service, and branches on whether a Drive folder id is already cached in "drive_id".
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The database singleton must be initialised before any openDatabase call in get_data,
        // parse_data or the Drive callbacks.
        DatabaseManager.initializeInstance(new DB(this.context));
        // An empty or missing "id_key" ends the broadcast silently. All later steps also build
        // folder names, topic names and request parameters from this key.
        if (!prefs.getString("id_key", "").equals("")) {
            GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(this.context);
            // A null account means no Google sign-in is available. The else branch records that in
            // "google_acc" and tells the user.
            if (acc != null) {
                notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from API 26 (O). The channel is created with
                // low importance and no sound, so repeated syncs stay quiet. Creating an existing
                // channel again just updates it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String CHANNEL_ID = "channel1";
                    CharSequence name = this.context.getString(R.string.app_name);
                    String description = "description";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setDescription(description);
                    mChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(mChannel);
                }
                // Progress notification shown for the whole sync. Each later branch that ends the
                // chain, whether by success or by error, cancels it through the same id, 55555.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                        .setContentTitle(this.context.getString(R.string.sync_data))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);
                // The channel id must match the one created above on API 26 and later.
                // setOnlyAlertOnce stops a re-notify with id 55555 from alerting again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("channel1");
                    builder.setOnlyAlertOnce(true);
                }
                builder.setColor(ContextCompat.getColor(this.context, R.color.md_amber_400));
                builder.setSmallIcon(R.drawable.ic_stat_sync);
                notificationManager.notify(55555, builder.build());

                // The OAuth credential takes its scopes from Constants.SCOPES. The account chosen
                // on the next line is the one the Drive calls act as.
                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(
                                this.context, Arrays.asList(Constants.SCOPES));
                credential.setSelectedAccount(acc.getAccount());
                // The Drive client uses Android's HTTP transport and Gson JSON parsing, with the
                // app name as the application name sent to the API.
                googleDriveService =
                        new Drive.Builder(
                                AndroidHttp.newCompatibleTransport(),
                                new GsonFactory(),
                                credential)
                                .setApplicationName(this.context.getString(R.string.app_name))
                                .build();
                mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

                // An empty "drive_id" means the sync folder has not been found yet, or was cleared
                // after a failure. searchFolders finds or creates it and calls get_data later.
                // Otherwise the upload starts at once.
                if (prefs.getString("drive_id", "").equals("")) searchFolders();
                else get_data();
                Log.e("ggg1", "=" + acc.getEmail());
            } else {
                // commit() writes synchronously. The "google_acc" flag is cleared before the
                // toast, so other code reading it sees the change immediately.
                prefs.edit().putBoolean("google_acc", false).commit();
                Toast.makeText(this.context, "Google sign in failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Locates the Drive folder whose id is cached as "drive_id", plus its Images, Videos and
     * Photos subfolders. With the "access" preference true it searches folders shared with this
     * account and creates nothing. Otherwise it searches the account's own Drive under a "Rainbow"
     * folder and creates folders as needed, through searchFolders2 and searchFolders3.
     */
    public void searchFolders() {
        // Shared mode: the folder sits in another account's Drive. It is matched by name among
        // files shared with this account.
        if (prefs.getBoolean("access", false)) {
            mDriveServiceHelper.queryFiles("sharedWithMe=true")
                    .addOnSuccessListener(fileList -> {
                        boolean find = false;
                        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                            Log.e("find" + file.getName(), "" + file.getId());
                            // The folder name is the first 12 characters of "id_key". For example,
                            // an id_key of "abcdefghijklmnop" gives a folder named "abcdefghijkl".
                            // The key must be at least 12 characters long for substring(0, 12) to
                            // succeed.
                            if (prefs.getString("id_key", "NewFolderRainbowMedia").substring(0, 12).equals(file.getName())) {
                                find = true;
                                prefs.edit().putString("drive_id", file.getId()).commit();
                                // The subfolder query runs asynchronously for each matching shared
                                // folder. get_data is called from its callback, after the media
                                // folder ids have been stored.
                                mDriveServiceHelper.queryFiles("'" + file.getId() + "' in parents")
                                        .addOnSuccessListener(fileList1 -> {
                                            for (com.google.api.services.drive.model.File file1 : fileList1.getFiles()) {
                                                // Subfolders are recognised by exact name. Any other
                                                // child is ignored, and a missing one leaves its
                                                // preference key unchanged.
                                                if (file1.getName().equals("Images")) {
                                                    prefs.edit().putString("image_drive_id", file1.getId()).commit();
                                                } else if (file1.getName().equals("Videos")) {
                                                    prefs.edit().putString("video_drive_id", file1.getId()).commit();
                                                } else if (file1.getName().equals("Photos")) {
                                                    prefs.edit().putString("photo_drive_id", file1.getId()).commit();
                                                }
                                            }
                                            // "drive_id" was committed just before this query, so
                                            // this check passes and the upload begins.
                                            if (!prefs.getString("drive_id", "").equals(""))
                                                get_data();
                                        })
                                        .addOnFailureListener(
                                                exception -> Log.e("TAG", "Unable to query files.", exception));
                            }
                        }
                        // When no shared folder matches, the chain ends here: no data is sent, and
                        // only the progress notification is removed.
                        if (!find) {
                            notificationManager.cancel(55555);
                        }
                    })
                    .addOnFailureListener(
                            exception -> Log.e("TAG", "Unable to query files.", exception));
        } else
            mDriveServiceHelper.queryFiles("name='Rainbow'")
                    .addOnSuccessListener(fileList -> {
                        Log.e("size", "=" + fileList.getFiles().size());
                        // No "Rainbow" folder exists yet, so one is created. The "drive" parent
                        // argument is passed to the helper as the location for a top-level folder,
                        // and the new id flows into searchFolders2.
                        if (fileList.getFiles().size() == 0) {
                            if (mDriveServiceHelper != null) {
                                Log.e("tag_brivovia", "Creating folder Rainbow");
                                String folderName = "Rainbow";
                                mDriveServiceHelper.createFolder(folderName, "drive")
                                        .addOnSuccessListener(result -> searchFolders2(result))
                                        .addOnFailureListener(exception ->
                                                Log.e("tag_brivovia", "Couldn't create folder Rainbow", exception));
                            }
                        } else {
                            // If several folders named "Rainbow" exist, each one is searched.
                            // Every match found under them rewrites "drive_id" and starts its own
                            // searchFolders3 and get_data chain.
                            for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                Log.e("find" + file.getName(), "" + file.getId());
                                searchFolders2(file.getId());
                            }
                        }
                    })
                    .addOnFailureListener(
                            exception -> Log.e("tag_brivovia", "Unable to query files Rainbow", exception));
    }

    /**
     * Finds the per-user folder inside the given "Rainbow" folder. It creates that folder only
     * when the parent is empty, stores its id in "drive_id", and continues with searchFolders3.
     */
    private void searchFolders2(String parentId) {
        mDriveServiceHelper.queryFiles("'" + parentId + "' in parents")
                .addOnSuccessListener(fileList -> {
                    Log.e("size", "=" + fileList.getFiles().size());
                    // An empty parent gets the new folder. "drive_id" is committed before
                    // searchFolders3 runs, which later relies on that value to decide whether to
                    // call get_data.
                    if (fileList.getFiles().size() == 0) {
                        if (mDriveServiceHelper != null) {
                            Log.e("TAG", "Creating folder.");
                            // The same 12-character prefix rule as in searchFolders. The default
                            // string applies only if the key is absent, which onReceive already
                            // excludes.
                            String folderName = prefs.getString("id_key", "NewFolderBrivoViaMedia").substring(0, 12);
                            mDriveServiceHelper.createFolder(folderName, parentId)
                                    .addOnSuccessListener(result -> {
                                        Log.e("tag_brivovia", "Create folder id_key");
                                        prefs.edit().putString("drive_id", result).commit();
                                        searchFolders3(result);
                                    })
                                    .addOnFailureListener(exception ->
                                            Log.e("tag_brivovia", "Couldn't create folder id_key", exception));
                        }
                    } else
                        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                            Log.e("tag_brivovia", prefs.getString("id_key", "NewFolderBrivoViaMedia").substring(0, 12) + file.getName() + "/" + file.getId());
                            // When the parent has children but none carries the 12-character name,
                            // nothing is created. "drive_id" stays empty and get_data is not
                            // reached from this path.
                            if (file.getName().equals(prefs.getString("id_key", "NewFolderBrivoViaMedia").substring(0, 12))) {
                                prefs.edit().putString("drive_id", file.getId()).commit();
                                searchFolders3(file.getId());
                            }
                        }
                })
                .addOnFailureListener(
                        exception -> Log.e("tag_brivovia", "Unable to query files. searchFolders2 ", exception));
    }

    /**
     * Makes sure the user folder has Images, Videos and Photos subfolders and stores their ids,
     * then starts get_data. It creates the three subfolders only when the user folder is
     * completely empty.
     */
    private void searchFolders3(String parentId) {
        mDriveServiceHelper.queryFiles("'" + parentId + "' in parents")
                .addOnSuccessListener(fileList -> {
                    Log.e("size", "=" + fileList.getFiles().size());
                    // The three creations start concurrently. get_data below is called without
                    // waiting for them, and each subfolder's preference key is written whenever
                    // its own creation completes.
                    if (fileList.getFiles().size() == 0) {
                        if (mDriveServiceHelper != null) {
                            String folderName = "Images";
                            mDriveServiceHelper.createFolder(folderName, parentId)
                                    .addOnSuccessListener(result -> {
                                        prefs.edit().putString("image_drive_id", result).commit();
                                        Log.e("tag_brivovia", "Creating folder. Images");
                                    })
                                    .addOnFailureListener(exception ->
                                            Log.e("tag_brivovia", "Couldn't create folder.", exception));
                            String folderName2 = "Videos";
                            mDriveServiceHelper.createFolder(folderName2, parentId)
                                    .addOnSuccessListener(result -> {
                                        prefs.edit().putString("video_drive_id", result).commit();
                                        Log.e("tag_brivovia", "Creating folder. Videos");
                                    })
                                    .addOnFailureListener(exception ->
                                            Log.e("tag_brivovia", "Couldn't create folder.", exception));
                            String folderName3 = "Photos";
                            mDriveServiceHelper.createFolder(folderName3, parentId)
                                    .addOnSuccessListener(result -> {
                                        Log.e("tag_brivovia", "Creating folder. Photos");
                                        prefs.edit().putString("photo_drive_id", result).commit();
                                    })
                                    .addOnFailureListener(exception ->
                                            Log.e("tag_brivovia", "Couldn't create folder.", exception));
                            // searchFolders2 commits "drive_id" before calling this method, so in
                            // that flow the check passes and the sync upload begins.
                            if (!prefs.getString("drive_id", "").equals(""))
                                get_data();
                        }
                    } else {
                        // The folder already has content, so the existing subfolder ids are picked
                        // up by exact name. A subfolder that is missing here is not created.
                        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                            Log.e("tag_brivovia", file.getName() + "/" + file.getId());
                            if (file.getName().equals("Images")) {
                                prefs.edit().putString("image_drive_id", file.getId()).commit();
                            } else if (file.getName().equals("Videos")) {
                                prefs.edit().putString("video_drive_id", file.getId()).commit();
                            } else if (file.getName().equals("Photos")) {
                                prefs.edit().putString("photo_drive_id", file.getId()).commit();
                            }
                        }
                        if (!prefs.getString("drive_id", "").equals(""))
                            get_data();
                    }
                })
                .addOnFailureListener(exception -> Log.e("tag_brivovia", "Unable to query files. searchFolders3 ", exception));
    }

    /**
     * Collects every row flagged UPD=1 from the seven synced tables into one JSON array and posts
     * it. Each entry has "unic_id", a numeric "vid" naming the table (1 to 7), and "data", a Gson
     * string of the row's model object. The ids sent are recorded in the id lists for parse_data
     * and sendNotifications.
     */
    private void get_data() {

        database = DatabaseManager.getInstance().openDatabase();
        Log.e("get", "data");
        // The lists are cleared so they describe only this snapshot. parse_data resets UPD exactly
        // for these ids after the server accepts them.
        mainUnicIds.clear();
        babyUnicIds.clear();
        sprUnicIds.clear();
        momFoodUnicIds.clear();
        solidUnicIds.clear();
        scheduleUnicIds.clear();
        labelUnicIds.clear();

        // MAIN rows are sent newest first, by TIMESTAMP DESC. The other tables are queried without
        // ordering.
        Cursor cursor = database.query("MAIN", null, "UPD=1", null, null, null, "TIMESTAMP DESC");
        JSONArray jsonArray = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                // The id is recorded before the JSON is built, so a row whose JSON fails below
                // still has its UPD flag reset by parse_data.
                mainUnicIds.add(cursor.getString(cursor.getColumnIndex("UNIC_ID")));
                JSONObject jObj = new JSONObject();

                try {
                    jObj.put("unic_id", cursor.getString(cursor.getColumnIndex("UNIC_ID")));
                    // The "vid" value is the table tag that parse_data switches on when it reads
                    // server rows: 1 MAIN, 2 BABY, 3 SPR, 4 SPR_MOM_FOOD, 5 SPR_SOLIDS, 6
                    // SCHEDULE, 7 LABEL.
                    jObj.put("vid", 1);
                    // "data" holds the record as a JSON string nested inside the object. TITLE and
                    // DESCR are escaped with escapeJava, so a line break travels as backslash-n.
                    // parse_data reverses this with unescapeJava on the title and body fields.
                    jObj.put("data", gson.toJson(new MyRecord(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("VID")),
                            cursor.getString(cursor.getColumnIndex("DAT")),
                            cursor.getLong(cursor.getColumnIndex("TIMESTAMP")),
                            StringEscapeUtils.escapeJava(cursor.getString(cursor.getColumnIndex("TITLE"))),
                            StringEscapeUtils.escapeJava(cursor.getString(cursor.getColumnIndex("DESCR"))),
                            cursor.getString(cursor.getColumnIndex("SOURCE")),
                            cursor.getFloat(cursor.getColumnIndex("H")),
                            cursor.getFloat(cursor.getColumnIndex("WE")),
                            cursor.getFloat(cursor.getColumnIndex("HE")),
                            cursor.getInt(cursor.getColumnIndex("TOOTH")),
                            cursor.getString(cursor.getColumnIndex("BABY_ID")),
                            cursor.getString(cursor.getColumnIndex("UNIC_ID")),
                            cursor.getInt(cursor.getColumnIndex("DEL")),
                            Constants.android_id,
                            cursor.getInt(cursor.getColumnIndex("UPD")))));
                    jsonArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        // BABY columns are read by position 0 to 7, so this code depends on the table's column
        // order. Columns 2 and 3 are passed to the constructor in swapped order, and its long
        // argument is always 0.
        Cursor cursorBaby = database.query("BABY", null, "UPD=1", null, null, null, null);
        if (cursorBaby.moveToFirst()) {
            do {
                babyUnicIds.add(cursorBaby.getString(cursorBaby.getColumnIndex("UNIC_ID")));
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("unic_id", cursorBaby.getString(cursorBaby.getColumnIndex("UNIC_ID")));
                    jObj.put("vid", 2);
                    jObj.put("data", gson.toJson(new BabyRecord(
                            cursorBaby.getInt(0),
                            cursorBaby.getString(1),
                            cursorBaby.getInt(3),
                            cursorBaby.getString(2),
                            cursorBaby.getString(4),
                            cursorBaby.getInt(5),
                            cursorBaby.getInt(6),
                            0L,
                            cursorBaby.getString(7))));
                    jsonArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursorBaby.moveToNext());
        }

        // SPR rows are also read purely by column position, 0 to 6, so reordering that table's
        // columns changes what is sent.
        Cursor cursorSpr = database.query("SPR", null, "UPD=1", null, null, null, null);
        if (cursorSpr.moveToFirst()) {
            do {
                sprUnicIds.add(cursorSpr.getString(cursorSpr.getColumnIndex("UNIC_ID")));
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("unic_id", cursorSpr.getString(cursorSpr.getColumnIndex("UNIC_ID")));
                    jObj.put("vid", 3);
                    jObj.put("data", gson.toJson(new SprItem(
                            cursorSpr.getInt(0),
                            cursorSpr.getString(1),
                            cursorSpr.getInt(2),
                            cursorSpr.getString(3),
                            cursorSpr.getInt(4),
                            cursorSpr.getInt(5),
                            cursorSpr.getInt(6))));
                    jsonArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursorSpr.moveToNext());
        }

        // Mom-food rows mix access styles: column 0 is read by position, and the rest by column
        // name.
        Cursor cursorMomFood = database.query("SPR_MOM_FOOD", null, "UPD=1", null, null, null, null);
        if (cursorMomFood.moveToFirst()) {
            do {
                momFoodUnicIds.add(cursorMomFood.getString(cursorMomFood.getColumnIndex("UNIC_ID")));
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("unic_id", cursorMomFood.getString(cursorMomFood.getColumnIndex("UNIC_ID")));
                    jObj.put("vid", 4);
                    jObj.put("data", gson.toJson(new ItemMomFood(
                            cursorMomFood.getInt(0),
                            cursorMomFood.getInt(cursorMomFood.getColumnIndex("VID")),
                            cursorMomFood.getString(cursorMomFood.getColumnIndex("NAME")),
                            cursorMomFood.getString(cursorMomFood.getColumnIndex("DESCR")),
                            cursorMomFood.getString(cursorMomFood.getColumnIndex("UNIC_ID")),
                            cursorMomFood.getInt(cursorMomFood.getColumnIndex("UPD")),
                            cursorMomFood.getInt(cursorMomFood.getColumnIndex("DEL")))));
                    jsonArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursorMomFood.moveToNext());
        }

        // Solid-food rows carry a file PATH and a DRIVE_ID along with the name, unit and flags.
        // parse_data writes all of these back on receipt.
        Cursor cursorSolid = database.query("SPR_SOLIDS", null, "UPD=1", null, null, null, null);
        if (cursorSolid.moveToFirst()) {
            do {
                solidUnicIds.add(cursorSolid.getString(cursorSolid.getColumnIndex("UNIC_ID")));
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("unic_id", cursorSolid.getString(cursorSolid.getColumnIndex("UNIC_ID")));
                    jObj.put("vid", 5);
                    jObj.put("data", gson.toJson(new SprSolid(
                            cursorSolid.getInt(0),
                            cursorSolid.getInt(cursorSolid.getColumnIndex("VID")),
                            cursorSolid.getString(cursorSolid.getColumnIndex("PATH")),
                            cursorSolid.getString(cursorSolid.getColumnIndex("DRIVE_ID")),
                            cursorSolid.getString(cursorSolid.getColumnIndex("NAME")),
                            cursorSolid.getInt(cursorSolid.getColumnIndex("UNIT")),
                            cursorSolid.getString(cursorSolid.getColumnIndex("UNIC_ID")),
                            cursorSolid.getInt(cursorSolid.getColumnIndex("UPD")),
                            cursorSolid.getInt(cursorSolid.getColumnIndex("DEL")))));
                    jsonArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursorSolid.moveToNext());
        }

        // Each schedule row sends its label, category, notification flag, weekday, from and to
        // hours and minutes, colour, icon and the H1 and H2 values, plus its id and DEL flag.
        Cursor cursorSchedule = database.query("SCHEDULE", null, "UPD=1", null, null, null, null);
        if (cursorSchedule.moveToFirst()) {
            do {
                scheduleUnicIds.add(cursorSchedule.getString(cursorSchedule.getColumnIndex("UNIC_ID")));
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("unic_id", cursorSchedule.getString(cursorSchedule.getColumnIndex("UNIC_ID")));
                    jObj.put("vid", 6);
                    jObj.put("data", gson.toJson(new RecSchedule(
                            cursorSchedule.getString(cursorSchedule.getColumnIndex("LABEL")),
                            cursorSchedule.getString(cursorSchedule.getColumnIndex("DESCR")),
                            cursorSchedule.getString(cursorSchedule.getColumnIndex("CAT")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("NOTIFI")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("W_DAY")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("FROM_H")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("FROM_M")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("FROM_HM")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("VID")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("TO_H")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("TO_M")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("TO_HM")),
                            cursorSchedule.getString(cursorSchedule.getColumnIndex("UNIC_ID")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("DEL")),
                            cursorSchedule.getLong(cursorSchedule.getColumnIndex("DAT")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("COLOR")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("ICON")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("H1")),
                            cursorSchedule.getInt(cursorSchedule.getColumnIndex("H2")))));
                    jsonArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursorSchedule.moveToNext());
        }

        // LABEL rows are serialised as RecSprSchedule with name, icon, colour, DEL and id, under
        // vid 7.
        Cursor cursorSprSchedule = database.query("LABEL", null, "UPD=1", null, null, null, null);
        if (cursorSprSchedule.moveToFirst()) {
            do {
                labelUnicIds.add(cursorSprSchedule.getString(cursorSprSchedule.getColumnIndex("UNIC_ID")));
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("unic_id", cursorSprSchedule.getString(cursorSprSchedule.getColumnIndex("UNIC_ID")));
                    jObj.put("vid", 7);
                    jObj.put("data", gson.toJson(new RecSprSchedule(
                            cursorSprSchedule.getString(cursorSprSchedule.getColumnIndex("NAME")),
                            cursorSprSchedule.getInt(cursorSprSchedule.getColumnIndex("ICON")),
                            cursorSprSchedule.getInt(cursorSprSchedule.getColumnIndex("COLOR")),
                            cursorSprSchedule.getInt(cursorSprSchedule.getColumnIndex("DEL")),
                            cursorSprSchedule.getString(cursorSprSchedule.getColumnIndex("UNIC_ID")))));
                    jsonArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursorSprSchedule.moveToNext());
        }
        // The cursors are closed only after all seven have been read, and the database is released
        // before the network call, so no handle is held during the request.
        cursor.close();
        cursorBaby.close();
        cursorSpr.close();
        cursorMomFood.close();
        cursorSolid.close();
        cursorSchedule.close();
        cursorSprSchedule.close();

        DatabaseManager.getInstance().closeDatabase();
        // Effectively-final copy of the array, so the anonymous request subclass can read it in
        // getParams.
        JSONArray finalJsonArray = jsonArray;
        // The server reply is expected to be JSON. A true "response" hands the whole object on,
        // including the "date" and "data" that parse_data reads, to checkDriveBackup.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://sync.example/new_add_sync_data.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject res = null;
                        try {
                            res = new JSONObject(response);

                            // A false "response" ends the chain quietly here. Notification 55555
                            // is left as it is, and UPD flags stay set, so the same rows are sent
                            // again next time.
                            if (res.getBoolean("response")) {
                                checkDriveBackup(res);
                            }
                        } catch (JSONException e) {
                            // Unparseable replies end the sync. The progress notification is
                            // removed and a server-error toast is shown.
                            e.printStackTrace();
                            notificationManager.cancel(55555);
                            Toast.makeText(context, context.getString(R.string.server_err), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            notificationManager.cancel(55555);
                            // Network and HTTP failures end the sync in the same way. The message
                            // falls back to the error's toString when Volley gives none. Any
                            // exception from the toast is swallowed.
                            Toast.makeText(context, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                        } catch (Exception exception) {
                        }
                    }
                }) {

            @Override
            public final Map<String, String> getParams() {
                try {
                    String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Hashtable rejects null values. A null from ANDROID_ID or a preference
                    // throws, and the catch below returns null instead of a map.
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("data", finalJsonArray.toString());
                    params.put("d_cr", "" + prefs.getLong("sync_data_cr", 0L));
                    params.put("user_drive", prefs.getString("id_key", ""));
                    params.put("secure", Constants.md5(prefs.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                    params.put("email", prefs.getString("drive", ""));
                    params.put("device_id", m_szAndroidID);
                    params.put("date", "" + prefs.getLong("db_date", 0L));
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        RequestQueue requestQueue = Utils.requestQueue(context);
        // DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier) is set to a timeout of 0
        // ms, one retry and a multiplier of 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the "db_date", "id_key", "sync_data_cr" and credential fields to the clear endpoint
     * after a backup upload succeeds. A parsed true response or any transport error continues to
     * sendNotifications. A false or unparseable reply stops the chain with notification 55555
     * still shown.
     */
    private void clear_server_data() {
        Log.e("clear", "clear");
        StringRequest stringRequest1 = new StringRequest(Request.Method.POST, "https://sync.example/clear_data.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("sdsds", "=" + response);
                        try {
                            JSONObject res = new JSONObject(response);
                            if (res.getBoolean("response")) {
                                sendNotifications();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("err", "" + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // On a network error the chain still continues to sendNotifications,
                            // which removes the progress notification, before the error toast is
                            // shown.
                            sendNotifications();
                            Toast.makeText(context, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                        } catch (Exception exception) {
                        }
                    }
                }) {

            // Same credential fields as get_data: "secure" is derived from the "drive" preference,
            // and "date_cr" is the last server date stored by parse_data.
            @Override
            public final Map<String, String> getParams() {
                try {
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("date", "" + prefs.getLong("db_date", 0L));
                    params.put("name", prefs.getString("id_key", ""));
                    params.put("date_cr", "" + prefs.getLong("sync_data_cr", 0L));
                    params.put("secure", Constants.md5(prefs.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                    params.put("email", prefs.getString("drive", ""));
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        RequestQueue requestQueue1 = Utils.requestQueue(context);
        requestQueue1.add(stringRequest1);
    }

    /**
     * Applies the server reply to the local database. It first clears UPD on the rows this run
     * sent, then stores the server "date" and upserts each row in "data" by UNIC_ID. It then
     * starts the Drive backup check and refreshes the running-tracker notifications and widgets
     * for the selected baby. The local parameter is not read.
     */
    private void parse_data(JSONObject response, boolean local) {
        Log.e("parse", "parse");
        database = DatabaseManager.getInstance().openDatabase();
        try {
            // The UPD reset uses the handle opened just above. It must run before any upsert,
            // because an upsert of the same UNIC_ID already writes UPD 0 itself.
            for (int i = 0; i < mainUnicIds.size(); i++) {
                setUpd("MAIN", mainUnicIds.get(i), 0);
            }
            for (int i = 0; i < babyUnicIds.size(); i++) {
                setUpd("BABY", babyUnicIds.get(i), 0);
            }
            for (int i = 0; i < sprUnicIds.size(); i++) {
                setUpd("SPR", sprUnicIds.get(i), 0);
            }
            for (int i = 0; i < momFoodUnicIds.size(); i++) {
                setUpd("SPR_MOM_FOOD", momFoodUnicIds.get(i), 0);
            }
            for (int i = 0; i < solidUnicIds.size(); i++) {
                setUpd("SPR_SOLIDS", solidUnicIds.get(i), 0);
            }
            for (int i = 0; i < scheduleUnicIds.size(); i++) {
                setUpd("SCHEDULE", scheduleUnicIds.get(i), 0);
            }
            for (int i = 0; i < labelUnicIds.size(); i++) {
                setUpd("LABEL", labelUnicIds.get(i), 0);
            }

            // The server's "date" becomes "sync_data_cr", which the next get_data sends as "d_cr".
            // A missing "date" or "data" key throws into the outer catch, which skips every step
            // below.
            prefs.edit().putLong("sync_data_cr", response.getLong("date")).commit();
            // "data" is a JSON array that is itself encoded as a string inside the reply, so it is
            // parsed a second time.
            JSONArray responseJSONArray = new JSONArray(response.getString("data"));
            for (int i = 0; i < responseJSONArray.length(); i++) {
                // Each element is re-parsed from its string form, so an entry may arrive either as
                // an object or as a string holding an object.
                JSONObject object = new JSONObject(responseJSONArray.get(i).toString());
                if (object.getInt("vid") == 1) {
                    try {
                        // The nested "data" string is trimmed and read leniently, so Gson accepts
                        // minor deviations from strict JSON such as unquoted names.
                        JsonReader reader = new JsonReader(new StringReader(object.getString("data").trim()));
                        reader.setLenient(true);
                        MyRecord recFromJSON = gson.fromJson(reader, myRecordType);
                        // Applied rows are stored with UPD 0 so they are not sent back to the
                        // server on the next sync.
                        recFromJSON.upd = 0;
                        // Reverses the escapeJava applied in get_data. For example, a title that
                        // arrives with backslash-n gets its line break back before it is saved.
                        recFromJSON.body = StringEscapeUtils.unescapeJava(recFromJSON.body);
                        recFromJSON.title = StringEscapeUtils.unescapeJava(recFromJSON.title);
                        ContentValues content = DB.getContent(recFromJSON);
                        // Upsert by UNIC_ID: update returns the number of rows changed. For
                        // example, an id not present locally gives 0, and the row is inserted.
                        // Rows that already exist are overwritten with the server's values.
                        long res = database.update("MAIN", content, "UNIC_ID=?", new String[]{recFromJSON.unic_id});
                        if (res == 0) {
                            database.insert("MAIN", null, content);
                        }
                    } catch (java.lang.Exception exception) {
                        // A malformed entry is logged and skipped. The loop continues with the
                        // next element, so one bad row does not block the others.
                        Log.e("errr", "eeer1");
                    }
                } else if (object.getInt("vid") == 2) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(object.getString("data").trim()));
                        reader.setLenient(true);
                        BabyRecord recFromJSON = gson.fromJson(reader, babyRecordType);
                        // BabyRecord fields are mapped by hand: gender goes to SEX and url goes to
                        // DRIVE_ID, with UPD forced to 0 as for the other tables.
                        ContentValues content = new ContentValues();
                        content.clear();
                        content.put("NAME", recFromJSON.name);
                        content.put("BIRTH", recFromJSON.birth);
                        content.put("SEX", recFromJSON.gender);
                        content.put("UNIC_ID", recFromJSON.unic_id);
                        content.put("DEL", recFromJSON.del);
                        content.put("DRIVE_ID", recFromJSON.url);
                        content.put("UPD", 0);
                        long res = database.update("BABY", content, "UNIC_ID=?", new String[]{recFromJSON.unic_id});
                        if (res == 0) {
                            database.insert("BABY", null, content);
                        }
                    } catch (java.lang.Exception exception) {
                        Log.e("errr", "eeer2");
                    }
                } else if (object.getInt("vid") == 3) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(object.getString("data").trim()));
                        reader.setLenient(true);
                        // SPR entries keep their own VID and SEL values from the payload. Only UPD
                        // is overridden.
                        SprItem recFromJSON = gson.fromJson(reader, sprItemType);
                        ContentValues content = new ContentValues();
                        content.clear();
                        content.put("NAME", recFromJSON.name);
                        content.put("SEL", recFromJSON.sel);
                        content.put("VID", recFromJSON.vid);
                        content.put("UNIC_ID", recFromJSON.unic_id);
                        content.put("UPD", 0);
                        content.put("DEL", recFromJSON.del);
                        long res = database.update("SPR", content, "UNIC_ID=?", new String[]{recFromJSON.unic_id});
                        if (res == 0) {
                            database.insert("SPR", null, content);
                        }
                    } catch (java.lang.Exception exception) {
                        Log.e("errr", "eeer3");
                    }
                } else if (object.getInt("vid") == 4) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(object.getString("data").trim()));
                        reader.setLenient(true);
                        ItemMomFood recFromJSON = gson.fromJson(reader, momFoodType);
                        ContentValues content = new ContentValues();
                        content.clear();
                        content.put("NAME", recFromJSON.name);
                        content.put("DESCR", recFromJSON.descr);
                        content.put("VID", recFromJSON.vid);
                        content.put("UNIC_ID", recFromJSON.unic_id);
                        content.put("UPD", 0);
                        content.put("DEL", recFromJSON.del);
                        long res = database.update("SPR_MOM_FOOD", content, "UNIC_ID=?", new String[]{recFromJSON.unic_id});
                        if (res == 0) {
                            database.insert("SPR_MOM_FOOD", null, content);
                        }
                    } catch (java.lang.Exception exception) {
                        Log.e("errr", "eeer4");
                    }
                } else if (object.getInt("vid") == 5) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(object.getString("data").trim()));
                        reader.setLenient(true);
                        // Solid-food entries restore PATH and DRIVE_ID as received, so file
                        // references come from the sending device.
                        SprSolid recFromJSON = gson.fromJson(reader, sprSolidType);
                        ContentValues content = new ContentValues();
                        content.put("NAME", recFromJSON.name);
                        content.put("PATH", recFromJSON.path);
                        content.put("DRIVE_ID", recFromJSON.drive_id);
                        content.put("VID", recFromJSON.vid);
                        content.put("UNIT", recFromJSON.unit);
                        content.put("UNIC_ID", recFromJSON.unic_id);
                        content.put("UPD", 0);
                        content.put("DEL", recFromJSON.del);
                        long res = database.update("SPR_SOLIDS", content, "UNIC_ID=?", new String[]{recFromJSON.unic_id});
                        if (res == 0) {
                            database.insert("SPR_SOLIDS", null, content);
                        }
                    } catch (java.lang.Exception exception) {
                        Log.e("errr", "eeer5");
                    }
                } else if (object.getInt("vid") == 6) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(object.getString("data").trim()));
                        reader.setLenient(true);
                        // Schedule rows are upserted with the columns listed here. Any column not
                        // put into the ContentValues keeps its existing value on update, or its
                        // default on insert.
                        RecSchedule recFromJSON = gson.fromJson(reader, recScheduleType);
                        ContentValues content = new ContentValues();
                        content.put("LABEL", recFromJSON.label);
                        content.put("DESCR", recFromJSON.descr);
                        content.put("CAT", recFromJSON.cat);
                        content.put("DAT", recFromJSON.dat);
                        content.put("COLOR", recFromJSON.color);
                        content.put("ICON", recFromJSON.icon);
                        content.put("NOTIFI", recFromJSON.notifi);
                        content.put("W_DAY", recFromJSON.w_day);
                        content.put("FROM_H", recFromJSON.from_h);
                        content.put("FROM_M", recFromJSON.from_m);
                        content.put("FROM_HM", recFromJSON.from_hm);
                        content.put("VID", recFromJSON.vid);
                        content.put("TO_H", recFromJSON.to_h);
                        content.put("TO_M", recFromJSON.to_m);
                        content.put("TO_HM", recFromJSON.to_hm);
                        content.put("UPD", 0);
                        content.put("DEL", recFromJSON.del);
                        content.put("UNIC_ID", recFromJSON.unic_id);
                        long res = database.update("SCHEDULE", content, "UNIC_ID=?", new String[]{recFromJSON.unic_id});
                        if (res == 0) {
                            database.insert("SCHEDULE", null, content);
                        }
                    } catch (java.lang.Exception exception) {
                        Log.e("errr", "eeer6");
                    }
                } else if (object.getInt("vid") == 7) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(object.getString("data").trim()));
                        reader.setLenient(true);
                        // LABEL rows are rebuilt from RecSprSchedule, with only name, icon,
                        // colour, DEL and id written.
                        RecSprSchedule recFromJSON = gson.fromJson(reader, recSprScheduleType);
                        ContentValues content = new ContentValues();
                        content.put("NAME", recFromJSON.name);
                        content.put("ICON", recFromJSON.icon);
                        content.put("COLOR", recFromJSON.color);
                        content.put("UNIC_ID", recFromJSON.unic_id);
                        content.put("UPD", 0);
                        content.put("DEL", recFromJSON.del);
                        long res = database.update("LABEL", content, "UNIC_ID=?", new String[]{recFromJSON.unic_id});
                        if (res == 0) {
                            database.insert("LABEL", null, content);
                        }
                    } catch (java.lang.Exception exception) {
                        Log.e("errr", "eeer7");
                    }
                }
            }
            // Released before the Drive query below. That query runs asynchronously, while the
            // tracker refresh that follows reopens the database on this thread.
            DatabaseManager.getInstance().closeDatabase();

            // Looks for the "sync_db" backup in the user folder to decide between refreshing the
            // Drive copy, creating a new one, or skipping straight to sendNotifications.
            if (mDriveServiceHelper != null && !prefs.getString("drive_id", "").equals("")) {
                mDriveServiceHelper.queryFiles("'" + prefs.getString("drive_id", "") + "' in parents")
                        .addOnSuccessListener(fileList -> {
                            Log.e("get_db_size", "=" + fileList.getFiles().size());
                            boolean fnd = false;
                            for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                Log.e("find4" + file.getName(), "" + file.getId());
                                // Each file named "sync_db" is handled on its own, so duplicate
                                // backups each trigger an upload or a sendNotifications call.
                                if (file.getName().equals("sync_db")) {
                                    fnd = true;
                                    com.google.api.client.util.DateTime dateTime = file.getModifiedTime();
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(dateTime.getValue());
                                    Log.e("date", "" + DateFormat.format(" MMM dd, yyyy kk:mm:ss", cal) + " =" + cal.getTimeInMillis() + "=" + dateTime.getValue());
                                    // The two-day interval is 1000*60*60*24*2 = 172,800,000 ms,
                                    // which fits in an int. With "new_device_db_date" still 0 the
                                    // sum is far in the past, so the upload branch is taken.
                                    // Shared-mode devices ("access" true) never upload.
                                    Log.e("date", file.getCreatedTime().toString() + "/////" + file.getModifiedTime().toString());
                                    // Re-upload the local database when the last upload is older than two days
                                    if (prefs.getLong("new_device_db_date", 0L) + (1000 * 60 * 60 * 24 * 2) < Calendar.getInstance().getTimeInMillis() && !prefs.getBoolean("access", false)) {
                                        Log.e("brivovia_tag", "upload");
                                        upload_backup(false, file.getId());
                                    } else {
                                        // A recent backup or shared mode skips the upload. The
                                        // chain ends via sendNotifications, which removes the
                                        // progress notification.
                                        sendNotifications();
                                    }
                                }
                            }

                            // An empty user folder means the cached "drive_id" is treated as stale
                            // and cleared, so the next broadcast runs the folder search again.
                            if (!fnd && fileList.getFiles().size() == 0) {
                                prefs.edit().putString("drive_id", "").commit();
                            }
                            // No backup exists and this device owns the folder, so a new "sync_db"
                            // is requested. If the line above just cleared "drive_id",
                            // upload_backup's own check makes this call do nothing.
                            if (!fnd && !prefs.getBoolean("access", false)) {
                                upload_backup(true, "");
                            }
                        })
                        .addOnFailureListener(
                                exception -> Log.e("TAG", "Unable to query files.", exception));
            }
            // The four blocks below repeat load_sleep, load_feeding, load_stroll and load_activ.
            // Each reads the newest non-deleted MAIN record of one tracker VID for the baby in the
            // "select" preference and rebuilds its ongoing notification from the JSON stored in
            // TITLE.
            database = DatabaseManager.getInstance().openDatabase();

            Type type1 = new TypeToken<MyRecordTrackSleep>() {
            }.getType();
            // VID 14 is the sleep tracker. Rows are ordered by ascending TIMESTAMP, so moveToLast
            // lands on the most recent one. DEL<>1 leaves out deleted records.
            Cursor cursor1 = database.query("MAIN", null, "VID=14 AND DEL<>1 AND BABY_ID=?",
                    new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
            if (cursor1.moveToLast()) {
                // An empty TITLE means the record holds no tracker JSON. Then no notification is
                // built and no widget broadcast is sent.
                if (!cursor1.getString(cursor1.getColumnIndex("TITLE")).equals("")) {
                    MyRecordTrackSleep sleep = gson.fromJson(cursor1.getString(cursor1.getColumnIndex("TITLE")), type1);
                    // compleat 0 marks a tracker that is still open. proc then distinguishes
                    // running (1) from paused.
                    if (sleep.compleat == 0) {
                        String unicId = cursor1.getString(cursor1.getColumnIndex("UNIC_ID"));
                        Date date = null;
                        Date date_last = null;
                        try {
                            date = dateFormat.parse(sleep.start);
                            if (!sleep.start_last.equals(""))  {
                                date_last = dateFormat.parse(sleep.start_last);
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // left holds the milliseconds accumulated before the current run. For a
                        // running tracker, the time since start_last is added on top.
                        long timer = sleep.left;
                        if (date != null)
                            Calendar.getInstance().setTimeInMillis(date.getTime());
                        Date c = new Date();
                        if (sleep.proc == 1) {
                            if (!sleep.start_last.equals("")) {
                                // Worked example: left = 60,000 ms and start_last 5 minutes ago
                                // gives 60,000 + 300,000 = 360,000 ms shown on the running
                                // notification.
                                timer = timer + c.getTime() - date_last.getTime();
                                // NotifiSleep is built only for its effect. Arguments are elapsed
                                // ms, whether a tracker is active, its UNIC_ID, the running flag
                                // and the selected baby id.
                                new NotifiSleep(context, timer, true, unicId, 1, prefs.getString("select", ""));
                            }
                        } else {
                            // A paused tracker shows its stored total unchanged, with the running
                            // flag 0.
                            new NotifiSleep(context, timer, true, unicId, 0, prefs.getString("select", ""));
                        }
                    } else {
                        // A completed tracker passes inactive with zero time and no id.
                        new NotifiSleep(context, 0L, false, null, 0, prefs.getString("select", ""));
                    }
                    // The sleep widgets are asked to redraw with their current ids, taken from
                    // AppWidgetManager, so they reflect the merged data.
                    Intent intentUpdate = new Intent(context, WidgetSleeping.class);
                    intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetSleeping.class));
                    intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                    context.sendBroadcast(intentUpdate);
                }
            }
            cursor1.close();
            DatabaseManager.getInstance().closeDatabase();

            database = DatabaseManager.getInstance().openDatabase();
            Type type4 = new TypeToken<MyRecordTrackBreast>() {
            }.getType();
            // VID 10 is breastfeeding. Its JSON keeps separate left and right totals, and
            // last_breast names the side in use.
            Cursor cursor4 = database.query("MAIN", null, "VID=10 AND DEL<>1 AND BABY_ID=?",
                    new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
            if (cursor4.moveToLast()) {
                if (!cursor4.getString(cursor4.getColumnIndex("TITLE")).equals("")) {
                    MyRecordTrackBreast breast = gson.fromJson(cursor4.getString(cursor4.getColumnIndex("TITLE")), type4);
                    if (breast.compleat == 0) {
                        String unicId = cursor4.getString(cursor4.getColumnIndex("UNIC_ID"));
                        // which is passed through so the notification knows the active side. Side
                        // 1 accumulates into the left total; any other value uses the right total.
                        int which = breast.last_breast;
                        Date date = null;
                        Date date_last = null;
                        try {
                            date = dateFormat.parse(breast.start);
                            if (!breast.start_last.equals("")) date_last = dateFormat.parse(breast.start_last);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        long timer = breast.left;
                        long timer2 = breast.right;
                        if (date != null)
                            Calendar.getInstance().setTimeInMillis(date.getTime());
                        Date c = new Date();
                        if (breast.proc == 1) {
                            if (breast.last_breast == 1) {
                                if (!breast.start_last.equals("")) {
                                    // Running on side 1: left total plus time since start_last.
                                    // For example, 120,000 ms plus 30,000 ms gives 150,000 ms.
                                    timer = timer + c.getTime() - date_last.getTime();
                                    new NotifiBreastfeed(context, timer, true, which, unicId, 1, prefs.getString("select", ""));
                                }
                            } else {
                                if (!breast.start_last.equals("")) {
                                    timer2 = timer2 + c.getTime() - date_last.getTime();
                                    new NotifiBreastfeed(context, timer2, true, which, unicId, 1, prefs.getString("select", ""));
                                }
                            }
                        } else {
                            if (breast.last_breast == 1) {
                                new NotifiBreastfeed(context, timer, true, which, unicId, 0, prefs.getString("select", ""));
                            } else {
                                new NotifiBreastfeed(context, timer2, true, which, unicId, 0, prefs.getString("select", ""));
                            }
                        }
                    } else {
                        // A completed feeding passes inactive, side 1 and an empty id to clear the
                        // feeding notification.
                        new NotifiBreastfeed(context, 0L, false, 1, "", 0, prefs.getString("select", ""));
                    }
                    Intent intentUpdate = new Intent(context, WidgetFeeding.class);
                    intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetFeeding.class));
                    intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                    context.sendBroadcast(intentUpdate);
                }
            }
            cursor4.close();
            DatabaseManager.getInstance().closeDatabase();

            database = DatabaseManager.getInstance().openDatabase();
            Type type2 = new TypeToken<MyRecordTrackSleep>() {
            }.getType();
            // VID 16 is the stroll tracker. It is stored in the same JSON shape as sleep, so it is
            // read as MyRecordTrackSleep.
            Cursor cursor2 = database.query("MAIN", null, "VID=16 AND DEL<>1 AND BABY_ID=?",
                    new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
            if (cursor2.moveToLast()) {
                if (!cursor2.getString(cursor2.getColumnIndex("TITLE")).equals("")) {
                    MyRecordTrackSleep stroll = gson.fromJson(cursor2.getString(cursor2.getColumnIndex("TITLE")), type2);
                    if (stroll.compleat == 0) {
                        String unicId = cursor2.getString(cursor2.getColumnIndex("UNIC_ID"));
                        Date date = null;
                        Date date_last = null;
                        try {
                            date = dateFormat.parse(stroll.start);
                            if (!stroll.start_last.equals("")) date_last = dateFormat.parse(stroll.start_last);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        long timer = stroll.left;
                        if (date != null)
                            Calendar.getInstance().setTimeInMillis(date.getTime());
                        Date c = new Date();
                        if (stroll.proc == 1) {
                            if (!stroll.start_last.equals("")) {
                                timer = timer + c.getTime() - date_last.getTime();
                                new NotifiStroll(context, timer, true, unicId, 1, prefs.getString("select", ""));
                            }
                        } else {
                            new NotifiStroll(context, timer, true, unicId, 0, prefs.getString("select", ""));
                        }
                    } else {
                        new NotifiStroll(context, 0L, false, null, 0, prefs.getString("select", ""));
                    }
                    Intent intentUpdate = new Intent(context, WidgetStroll.class);
                    intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetStroll.class));
                    intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                    context.sendBroadcast(intentUpdate);
                }
            }
            cursor2.close();
            DatabaseManager.getInstance().closeDatabase();

            database = DatabaseManager.getInstance().openDatabase();
            Type type3 = new TypeToken<MyRecordTrackActivity>() {
            }.getType();
            // VID 18 is the activity tracker. The record's own vid is passed to NotifiActivity,
            // and this block sends no widget update broadcast.
            Cursor cursor3 = database.query("MAIN", null, "VID=18 AND DEL<>1 AND BABY_ID=?",
                    new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
            if (cursor3.moveToLast()) {
                if (!cursor3.getString(cursor3.getColumnIndex("TITLE")).equals("")) {
                    MyRecordTrackActivity activity = gson.fromJson(cursor3.getString(cursor3.getColumnIndex("TITLE")), type3);
                    final int vid = activity.vid;
                    if (activity.compleat == 0) {
                        String unicId = cursor3.getString(cursor3.getColumnIndex("UNIC_ID"));
                        Date date = null;
                        Date date_last = null;
                        try {
                            date = dateFormat.parse(activity.start);
                            if (!activity.start_last.equals("")) date_last = dateFormat.parse(activity.start_last);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        long timer = activity.left;
                        if (date != null)
                            Calendar.getInstance().setTimeInMillis(date.getTime());
                        Date c = new Date();
                        if (activity.proc == 1) {
                            if (!activity.start_last.equals("")) {
                                timer = timer + c.getTime() - date_last.getTime();
                                new NotifiActivity(context, timer, true, unicId, 1, prefs.getString("select", ""), vid);
                            }
                        } else {
                            new NotifiActivity(context, timer, true, unicId, 0, prefs.getString("select", ""), vid);
                        }
                    } else {
                        // Even a completed activity passes its vid, so NotifiActivity receives the
                        // activity kind when clearing its notification.
                        new NotifiActivity(context, 0L, false, null, 0, prefs.getString("select", ""), vid);
                    }
                }
            }
            cursor3.close();
            DatabaseManager.getInstance().closeDatabase();

            // The MyProvider2 widgets are refreshed after every merge, whether or not any tracker
            // record was found.
            Intent intentUpdate = new Intent(context, MyProvider2.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MyProvider2.class));
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
            context.sendBroadcast(intentUpdate);

            // App-wide broadcast with action "com.brivovia.RESPONSE" and EXTRA_OUT "refresh", for
            // any receiver that reloads its view after a sync.
            Intent intent = new Intent();
            intent.setAction("com.brivovia.RESPONSE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("EXTRA_OUT", "refresh");
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the sleep-tracker notification from the newest non-deleted VID 14 MAIN record of
     * the selected baby, then redraws the sleep widgets. It follows the same steps as the sleep
     * block in parse_data and opens and closes the database itself.
     */
    private void load_sleep() {
        database = DatabaseManager.getInstance().openDatabase();
        Type type = new TypeToken<MyRecordTrackSleep>() {
        }.getType();
        Cursor cursor = database.query("MAIN", null, "VID=14 AND DEL<>1 AND BABY_ID=?",
                new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
        if (cursor.moveToLast()) {
            if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                MyRecordTrackSleep sleep = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                if (sleep.compleat == 0) {
                    String unicId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    Date date = null;
                    Date date_last = null;
                    try {
                        date = dateFormat.parse(sleep.start);
                        if (!sleep.start_last.equals("")) date_last = dateFormat.parse(sleep.start_last);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long timer = sleep.left;
                    if (date != null)
                        Calendar.getInstance().setTimeInMillis(date.getTime());
                    Date c = new Date();
                    if (sleep.proc == 1) {
                        if (!sleep.start_last.equals("")) {
                            // Running sleep: elapsed time is the stored left total plus now minus
                            // start_last, all in milliseconds.
                            timer = timer + c.getTime() - date_last.getTime();
                            new NotifiSleep(context, timer, true, unicId, 1, prefs.getString("select", ""));
                        }
                    } else {
                        new NotifiSleep(context, timer, true, unicId, 0, prefs.getString("select", ""));
                    }
                } else {
                    new NotifiSleep(context, 0L, false, null, 0, prefs.getString("select", ""));
                }
                Intent intentUpdate = new Intent(context, WidgetSleeping.class);
                intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetSleeping.class));
                intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                context.sendBroadcast(intentUpdate);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the feeding notification from the newest non-deleted VID 10 record, in the same way
     * as the feeding block in parse_data, and redraws the feeding widgets.
     */
    private void load_feeding() {
        database = DatabaseManager.getInstance().openDatabase();
        Type type = new TypeToken<MyRecordTrackBreast>() {
        }.getType();
        Cursor cursor = database.query("MAIN", null, "VID=10 AND DEL<>1 AND BABY_ID=?",
                new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
        if (cursor.moveToLast()) {
            if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                MyRecordTrackBreast breast = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                if (breast.compleat == 0) {
                    String unicId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    int which = breast.last_breast;
                    Date date = null;
                    Date date_last = null;
                    try {
                        date = dateFormat.parse(breast.start);
                        if (!breast.start_last.equals("")) date_last = dateFormat.parse(breast.start_last);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long timer = breast.left;
                    long timer2 = breast.right;
                    if (date != null)
                        Calendar.getInstance().setTimeInMillis(date.getTime());
                    Date c = new Date();
                    // While running, only the active side's total grows. A last_breast of 1
                    // updates left, and any other value updates right.
                    if (breast.proc == 1) {
                        if (breast.last_breast == 1) {
                            if (!breast.start_last.equals("")) {
                                timer = timer + c.getTime() - date_last.getTime();
                                new NotifiBreastfeed(context, timer, true, which, unicId, 1, prefs.getString("select", ""));
                            }
                        } else {
                            if (!breast.start_last.equals("")) {
                                timer2 = timer2 + c.getTime() - date_last.getTime();
                                new NotifiBreastfeed(context, timer2, true, which, unicId, 1, prefs.getString("select", ""));
                            }
                        }
                    } else {
                        if (breast.last_breast == 1) {
                            new NotifiBreastfeed(context, timer, true, which, unicId, 0, prefs.getString("select", ""));
                        } else {
                            new NotifiBreastfeed(context, timer2, true, which, unicId, 0, prefs.getString("select", ""));
                        }
                    }
                } else {
                    new NotifiBreastfeed(context, 0L, false, 1, "", 0, prefs.getString("select", ""));
                }
                Intent intentUpdate = new Intent(context, WidgetFeeding.class);
                intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetFeeding.class));
                intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                context.sendBroadcast(intentUpdate);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the stroll notification from the newest non-deleted VID 16 record, read in the
     * sleep tracker's JSON shape, and redraws the stroll widgets.
     */
    private void load_stroll() {
        database = DatabaseManager.getInstance().openDatabase();
        Type type = new TypeToken<MyRecordTrackSleep>() {
        }.getType();
        Cursor cursor = database.query("MAIN", null, "VID=16 AND DEL<>1 AND BABY_ID=?",
                new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
        if (cursor.moveToLast()) {
            if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                MyRecordTrackSleep stroll = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                if (stroll.compleat == 0) {
                    String unicId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    Date date = null;
                    Date date_last = null;
                    try {
                        date = dateFormat.parse(stroll.start);
                        if (!stroll.start_last.equals("")) date_last = dateFormat.parse(stroll.start_last);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long timer = stroll.left;
                    if (date != null)
                        Calendar.getInstance().setTimeInMillis(date.getTime());
                    Date c = new Date();
                    if (stroll.proc == 1) {
                        if (!stroll.start_last.equals("")) {
                            timer = timer + c.getTime() - date_last.getTime();
                            new NotifiStroll(context, timer, true, unicId, 1, prefs.getString("select", ""));
                        }
                    } else {
                        new NotifiStroll(context, timer, true, unicId, 0, prefs.getString("select", ""));
                    }
                } else {
                    new NotifiStroll(context, 0L, false, null, 0, prefs.getString("select", ""));
                }
                Intent intentUpdate = new Intent(context, WidgetStroll.class);
                intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetStroll.class));
                intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                context.sendBroadcast(intentUpdate);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the activity notification from the newest non-deleted VID 18 record. The record's
     * own vid is passed to NotifiActivity, and no widget broadcast is sent.
     */
    private void load_activ() {
        database = DatabaseManager.getInstance().openDatabase();
        Type type = new TypeToken<MyRecordTrackActivity>() {
        }.getType();
        Cursor cursor = database.query("MAIN", null, "VID=18 AND DEL<>1 AND BABY_ID=?",
                new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
        if (cursor.moveToLast()) {
            if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                MyRecordTrackActivity activity = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                final int vid = activity.vid;
                if (activity.compleat == 0) {
                    String unicId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    Date date = null;
                    Date date_last = null;
                    try {
                        date = dateFormat.parse(activity.start);
                        if (!activity.start_last.equals("")) date_last = dateFormat.parse(activity.start_last);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long timer = activity.left;
                    if (date != null)
                        Calendar.getInstance().setTimeInMillis(date.getTime());
                    Date c = new Date();
                    if (activity.proc == 1) {
                        if (!activity.start_last.equals("")) {
                            timer = timer + c.getTime() - date_last.getTime();
                            new NotifiActivity(context, timer, true, unicId, 1, prefs.getString("select", ""), vid);
                        }
                    } else {
                        new NotifiActivity(context, timer, true, unicId, 0, prefs.getString("select", ""), vid);
                    }
                } else {
                    new NotifiActivity(context, 0L, false, null, 0, prefs.getString("select", ""), vid);
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets the UPD flag of every row in the table whose UNIC_ID matches. An unknown id changes
     * nothing. It writes through the database field, so the caller must have opened the database
     * first.
     */
    public void setUpd(String table, String unic_id, int val) {
        ContentValues cv = new ContentValues();
        cv.put("UPD", val);
        database.update(table, cv, "UNIC_ID=?", new String[]{unic_id});
    }

    /**
     * Final step of a sync. When this run sent at least one row and "id_key" is set, it posts to
     * the push endpoint so other devices on the user's topic can react. Either outcome of that
     * request, or skipping it, removes notification 55555.
     */
    final void sendNotifications() {
        // The lists come from get_data in this run. A sync that only received rows and sent none
        // skips the push request.
        if ((mainUnicIds.size() > 0 || babyUnicIds.size() > 0 || sprUnicIds.size() > 0 ||
                momFoodUnicIds.size() > 0 || solidUnicIds.size() > 0 || scheduleUnicIds.size() > 0
                || labelUnicIds.size() > 0) && !prefs.getString("id_key", "").equals("")) {
            Log.e("send", "send");
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.sync.example/send_notifi_sync.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            notificationManager.cancel(55555);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            notificationManager.cancel(55555);
                        }
                    }) {

                @Override
                public final Map<String, String> getParams() {
                    String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("device", m_szAndroidID);
                    // The topic is built from "id_key". For example, a key of "abc" becomes
                    // "/topics/user_abc".
                    params.put("topic", "/topics/user_" + prefs.getString("id_key", ""));
                    // The same "secure" and "email" pair as the other endpoints, built from the
                    // "drive" preference.
                    params.put("secure", Constants.md5(prefs.getString("drive", "") + "SECURE_SALT_PLACEHOLDER"));
                    params.put("email", prefs.getString("drive", ""));
                    return params;
                }
            };
            RequestQueue requestQueue = Utils.requestQueue(context);
            // Caching is turned off and the shared queue's cache is emptied, so no stored response
            // is used for this request.
            stringRequest.setShouldCache(false);
            requestQueue.getCache().clear();
            requestQueue.add(stringRequest);
        } else {
            notificationManager.cancel(55555);
        }
    }

    /**
     * Receives the accepted server reply and decides whether to restore the Drive backup before
     * merging it. A "sync_db" whose modified time is later than "new_device_db_date" is downloaded
     * over the local database file first. Otherwise parse_data runs directly. Without a helper or
     * a "drive_id", parse_data is not reached.
     */
    final void checkDriveBackup(JSONObject jjjjj) {
        if (mDriveServiceHelper != null && !prefs.getString("drive_id", "").equals("")) {
            mDriveServiceHelper.queryFiles("'" + prefs.getString("drive_id", "") + "' in parents")
                    .addOnSuccessListener(fileList -> {
                        Log.e("get_db_size", "=" + fileList.getFiles().size());
                        boolean fnd = false;
                        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                            Log.e("find3" + file.getName(), "" + file.getId());
                            // Each file named "sync_db" leads to its own parse_data call, either
                            // directly or after its restore.
                            if (file.getName().equals("sync_db")) {
                                fnd = true;
                                com.google.api.client.util.DateTime dateTime = file.getModifiedTime();
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(dateTime.getValue());
                                Log.e("date", "" + DateFormat.format(" MMM dd, yyyy kk:mm:ss", cal) + " =" + cal.getTimeInMillis() + "=" + dateTime.getValue());
                                Log.e("date", file.getCreatedTime().toString() + "/////" + file.getModifiedTime().toString());
                                // The backup on Drive is newer than the local database: restore it first
                                if (dateTime.getValue() > prefs.getLong("new_device_db_date", 0L)) {
                                    // Worked example: a backup modified at 2,000 ms against a
                                    // stored 1,000 ms is restored. A fresh install, with the
                                    // stored value 0, restores any backup found.
                                    Log.e("recover", "recover");
                                    fnd = true;
                                    String fileId = file.getId();
                                    Long date = dateTime.getValue();
                                    if (mDriveServiceHelper != null) {
                                        // The database is opened only to read its file path, then
                                        // closed before the helper writes the downloaded file to
                                        // that path.
                                        database = DatabaseManager.getInstance().openDatabase();
                                        String currentDBPath = database.getPath();
                                        DatabaseManager.getInstance().closeDatabase();
                                        mDriveServiceHelper.recover(fileId, currentDBPath)
                                                .addOnSuccessListener(result -> {
                                                    Log.e("TAG", "ok" + date);
                                                    // Storing the backup's modified time means the next
                                                    // check treats this same backup as not newer and
                                                    // does not restore it again.
                                                    prefs.edit().putLong("new_device_db_date", date).commit();
                                                    // The server rows are merged after the restore, so
                                                    // they apply on top of the restored database.
                                                    parse_data(jjjjj, true);
                                                })
                                                .addOnFailureListener(exception -> {
                                                    Log.e("TAG", "error", exception);
                                                    // A failed download ends the chain: toast, progress
                                                    // notification removed, and the server data is not
                                                    // applied.
                                                    Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                                                    notificationManager.cancel(55555);
                                                });
                                    }
                                } else {
                                    parse_data(jjjjj, true);
                                }
                            }
                        }
                        // No backup in the folder, so the server rows are merged into the current
                        // database unchanged.
                        if (!fnd) {
                            parse_data(jjjjj, true);
                        }
                    })
                    .addOnFailureListener(
                            exception -> Log.e("TAG", "Unable to query files.", exception));
        }
    }

    /**
     * Downloads the given Drive file over the local database file, stores the given date as
     * "new_device_db_date", then merges the server reply with parse_data. On failure it shows the
     * error and removes the progress notification. It follows the same sequence as the restore
     * inside checkDriveBackup.
     */
    private void recover_backup(JSONObject jjjj, String fileId, Long date) {
        if (mDriveServiceHelper != null) {
            database = DatabaseManager.getInstance().openDatabase();
            String currentDBPath = database.getPath();
            DatabaseManager.getInstance().closeDatabase();
            mDriveServiceHelper.recover(fileId, currentDBPath)
                    .addOnSuccessListener(result -> {
                        Log.e("TAG", "ok" + date);
                        prefs.edit().putLong("new_device_db_date", date).commit();
                        parse_data(jjjj, true);
                    })
                    .addOnFailureListener(exception -> {
                        Log.e("TAG", "error", exception);
                        Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                        notificationManager.cancel(55555);
                    });
        }
    }


    /**
     * Copies the database file to Drive as "sync_db". backup true creates a new file in the
     * "drive_id" folder; false overwrites the existing file fileId. On success it stores the
     * returned value as "new_device_db_date" and continues to clear_server_data. On failure it
     * clears "drive_id" so the next broadcast searches for the folders again.
     */
    private void upload_backup(boolean backup, String fileId) {
        if (mDriveServiceHelper != null && !prefs.getString("drive_id", "").equals("")) {
            if (backup) {
                // The database is opened only to read its file path, and closed again before the
                // helper reads the file for upload.
                database = DatabaseManager.getInstance().openDatabase();
                String currentDBPath = database.getPath();
                DatabaseManager.getInstance().closeDatabase();
                mDriveServiceHelper.createBackup(prefs.getString("drive_id", ""), currentDBPath, "sync_db")
                        .addOnSuccessListener(result -> {
                            Log.e("TAG1", "ok" + result);
                            // The value returned by the helper becomes "new_device_db_date".
                            // parse_data's two-day check and checkDriveBackup's restore check
                            // compare against it.
                            prefs.edit().putLong("new_device_db_date", result).commit();
                            clear_server_data();
                        })
                        .addOnFailureListener(exception -> {
                            Log.e("TAG", "error", exception);
                            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                            notificationManager.cancel(55555);
                            // Clearing "drive_id" makes the next onReceive run searchFolders
                            // instead of reusing a folder id that just failed.
                            prefs.edit().putString("drive_id", "").commit();
                        });
            } else {
                database = DatabaseManager.getInstance().openDatabase();
                String currentDBPath = database.getPath();
                DatabaseManager.getInstance().closeDatabase();
                // Existing backup: the same "sync_db" file id is updated in place, so the folder
                // keeps a single backup file.
                mDriveServiceHelper.updateFile(fileId, "sync_db", currentDBPath).addOnSuccessListener(result -> {
                    Log.e("TAG2", "ok" + result);
                    // Same success path as a new backup: the returned value is stored, then the
                    // server-side clear request follows.
                    prefs.edit().putLong("new_device_db_date", result).commit();
                    clear_server_data();
                })
                        .addOnFailureListener(exception -> {
                            Log.e("TAG", "error", exception);
                            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                            notificationManager.cancel(55555);
                            prefs.edit().putString("drive_id", "").commit();
                        });
            }
        }
    }


}
