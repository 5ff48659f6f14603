/*
 * Exports the rows of eight local SQLite tables into one JSON array, writes it to a text file on
 * external storage, zips that file into a Backup subfolder and deletes the text copy. Each array
 * element records the row's UNIC_ID, a table code from 1 to 8 under "vid", and the row mapped to
 * an item object and serialized by Gson into a string under "data". After zipping, the same run
 * may POST the zip as Base64 to a sync endpoint through Volley, start the Drive delete and upload
 * tasks, or do both, depending on the constructor flags and stored preferences. Shared fields
 * carry the collected ids, the uploaded file and a write-failure flag between the steps.
 */
package com.brivovia.android.backup;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivovia.android.Utils;
import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.BabyRecord;
import com.brivovia.android.Items.ItemMediaDrive;
import com.brivovia.android.Items.ItemMomFood;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.RecSchedule;
import com.brivovia.android.Items.RecSprSchedule;
import com.brivovia.android.Items.SprItem;
import com.brivovia.android.Items.SprSolid;
import com.brivovia.android.R;
import com.brivovia.android.ZipManager;
import com.brivovia.android.task.MakeRequestTaskBackupData;
import com.brivovia.android.task.MakeRequestTaskDelete;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an AsyncTask: onPreExecute shows the dialog on the UI thread, doInBackground does the
 * database read, file write, zip and upload dispatch off the UI thread, and onPostExecute hides
 * the dialog and reports the result.
 */
public class Backup extends AsyncTask<Void, Void, Void> {

    /**
     * Created in the constructor as a non-cancelable "please wait" dialog, so the user cannot
     * dismiss it while the task runs; only the task's own callbacks close it.
     */
    public ProgressDialog mProgress;
    /**
     * Default shared preferences; they supply the account keys and sync dates for the upload and
     * the g_drive and sync switches that gate the Drive tasks.
     */
    public SharedPreferences sp;
    /**
     * Taken from the DatabaseManager singleton at the start of each export and read by every table
     * query that follows.
     */
    private SQLiteDatabase database;
    private DB db;
    /**
     * driveSync allows the Drive delete and upload tasks to start; syncFileMode writes the fixed
     * sync.txt name and triggers the server upload. Either flag also suppresses the success toast.
     */
    boolean driveSync, syncFileMode;
    Context context;
    private GoogleAccountCredential mCredential;
    /**
     * Each list receives the UNIC_ID of every row read from its table during one export and is
     * cleared at the start of the next export. An id is added before the row's JSON is built, so a
     * row whose JSON fails still has its id listed.
     */
    ArrayList<String> mainIds = new ArrayList<String>();
    ArrayList<String> babyIds = new ArrayList<String>();
    ArrayList<String> sprIds = new ArrayList<String>();
    ArrayList<String> momFoodIds = new ArrayList<String>();
    ArrayList<String> solidIds = new ArrayList<String>();
    ArrayList<String> scheduleIds = new ArrayList<String>();
    ArrayList<String> labelIds = new ArrayList<String>();
    /**
     * Used only to cancel notification id 55555555 once the server upload succeeds or fails.
     */
    NotificationManager notificationManager;
    private Gson gson = new Gson();
    /**
     * Set inside the request's getParams when Volley builds the POST body, and deleted by
     * whichever response callback runs afterward. It stays null until Volley asks for the body.
     */
    File backupFile;
    /**
     * Set by writeToFile when writing the text file throws IOException. onPostExecute reads it to
     * withhold the success toast.
     */
    private boolean writeFailed;

    /**
     * @param credential Google Account credential.
     */
    public Backup(GoogleAccountCredential credential, Context context,boolean driveSync, boolean syncFileMode) {
        // Keeps the context for preferences, system services, strings, the zip helper and toasts,
        // and builds the progress dialog here so onPreExecute can show it.
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        mCredential = credential;
        this.driveSync = driveSync;
        this.syncFileMode = syncFileMode;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The dialog is created from the given context, so that context must be able to host a
        // dialog when onPreExecute shows it.
        mProgress = new ProgressDialog(context);
        mProgress.setCancelable(false);
        mProgress.setMessage(context.getString(R.string.please_wait));
    }

    /**
     * Sends the zip at path to the sync endpoint as a form POST. The file is read lazily in
     * getParams, so it must still exist when Volley builds the request. Success and error
     * callbacks both clean up the zip and the notification.
     */
    private void func_upload(final String path) {
        // Nothing is sent unless an "id_key" preference has been stored; with an empty or missing
        // key the zip is left on disk and no request is queued.
        if (!sp.getString("id_key", "").equals("")) {
            StringRequest myReq = new StringRequest(Request.Method.POST,
                    "https://api.example/sync_data.php",
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // The zip is deleted and the stored dates are updated only when
                                // the server's JSON has "response" set to true. A false value
                                // leaves the zip and the preferences as they were, and a body that
                                // is not JSON only prints a stack trace.
                                if (jObj.getBoolean("response")) {
                                    // The server's "date" becomes the new db_date, which the next
                                    // upload sends back as the "date" parameter. device_db_date
                                    // records the local clock at the moment of this success.
                                    Long db_date = jObj.getLong("date");
                                    sp.edit().putLong("db_date", db_date).commit();
                                    sp.edit().putLong("device_db_date", Calendar.getInstance().getTimeInMillis()).commit();
                                    // backupFile is non-null here because Volley called getParams
                                    // to build the body before it got any response.
                                    if (backupFile != null) {
                                        backupFile.delete();
                                    }

                                    // Removes notification id 55555555 once the upload has
                                    // finished successfully.
                                    notificationManager.cancel(55555555);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or HTTP failure the zip is deleted and the notification
                            // removed, the same cleanup as on success, so a failed upload is not
                            // retried from this file.
                            try {
                                notificationManager.cancel(55555555);
                                if (backupFile != null) {
                                    backupFile.delete();
                                }
                                // Shows the error's message, or its toString form when the message
                                // is null. Any exception thrown while showing it is swallowed.
                                Toast.makeText(context, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                        }
                    }) {
                // Volley calls this when it encodes the request body. The whole zip is read into
                // memory and Base64-encoded as a single form field.
                @Override
                public final Map<String, String> getParams() {

                    try {
                        // Records the file so that either response callback can delete it later.
                        backupFile = new File(path);
                        String base64File = Base64.encodeToString(FileUtils.readFileToByteArray(backupFile), Base64.DEFAULT);
                        Map<String, String> params = new Hashtable<>();
                        params.put("file", base64File);
                        // Numeric preferences are sent as decimal strings and default to "0" when
                        // absent, for example when this device has never had a successful upload.
                        params.put("date", "" + sp.getLong("db_date", 0));
                        params.put("name", sp.getString("id_key", ""));
                        params.put("date_cr", "" + sp.getLong("sync_data_cr", 0));
                        // "secure" is the MD5 of the stored "drive" account string joined with a
                        // fixed salt constant; "email" sends that same account string unhashed.
                        params.put("secure", Constants.md5(sp.getString("drive", "")+"YOUR_SECURE_SALT"));
                        params.put("email", sp.getString("drive", ""));
                        return params;
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                        // A read or encoding failure is rethrown unchecked, so the request cannot
                        // be built.
                        throw new RuntimeException(ignored);
                    }
                }
            };
            // The request goes on the shared queue from Utils.requestQueue, so this method returns
            // before any response arrives.
            RequestQueue requestQueue = Utils.requestQueue(context);
            requestQueue.add(myReq);
        }
    }

    /**
     * Reads MAIN, BABY, SPR, SPR_MOM_FOOD, SPR_SOLIDS, SCHEDULE, LABEL and MEDIA_DRIVE in that
     * order into one array, then hands the array's string form to writeToFile. A table with no
     * rows adds nothing, because moveToFirst returns false.
     */
    private void buildBackupData() {
        // Each export re-initializes the DatabaseManager singleton with a new DB helper before
        // opening the database.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        // Clearing first keeps ids from a previous run on the same instance out of this run's
        // lists.
        mainIds.clear();
        babyIds.clear();
        sprIds.clear();
        momFoodIds.clear();
        solidIds.clear();
        scheduleIds.clear();
        labelIds.clear();

        // Passing null as the projection returns every column, and MAIN rows are ordered by
        // TIMESTAMP, newest first, so they lead the array in that order.
        Cursor query1 = database.query("MAIN",
                null,
                null,
                null,
                null,
                null,
                "TIMESTAMP DESC");

        // One array is shared by all eight tables; the "vid" code in each element tells which
        // table the element came from.
        JSONArray jArray = new JSONArray();
        if (query1.moveToFirst()) {
            do {
                mainIds.add(query1.getString(query1.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query1.getString(query1.getColumnIndex("UNIC_ID")));
                    // Each element has the form {"unic_id": id, "vid": 1, "data": "<Gson JSON of
                    // MyRecord>"}. The data value is a JSON string nested inside the element, not
                    // a JSON object.
                    obj.put("vid", 1);
                    // The device identifier from Constants.android_id is put into every MAIN
                    // record in place of a column value.
                    obj.put("data", gson.toJson(new MyRecord(query1.getInt(query1.getColumnIndex("id")),
                            query1.getInt(query1.getColumnIndex("VID")),
                            query1.getString(query1.getColumnIndex("DAT")),
                            query1.getLong(query1.getColumnIndex("TIMESTAMP")),
                            query1.getString(query1.getColumnIndex("TITLE")),
                            query1.getString(query1.getColumnIndex("DESCR")),
                            query1.getString(query1.getColumnIndex("SOURCE")),
                            query1.getFloat(query1.getColumnIndex("H")),
                            query1.getFloat(query1.getColumnIndex("WE")),
                            query1.getFloat(query1.getColumnIndex("HE")),
                            query1.getInt(query1.getColumnIndex("TOOTH")),
                            query1.getString(query1.getColumnIndex("BABY_ID")),
                            query1.getString(query1.getColumnIndex("UNIC_ID")),
                            query1.getInt(query1.getColumnIndex("DEL")),
                            Constants.android_id,
                            query1.getInt(query1.getColumnIndex("UPD"))
                            )));
                    // If any put throws JSONException, the element is not added and the loop moves
                    // on to the next row.
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query1.moveToNext());
            jArray.length();
        }
        query1.close();

        // BABY and SPR rows are mapped by column position, not by name, so these constructors
        // depend on the order of the table's columns.
        Cursor query2 = database.query("BABY",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query2.moveToFirst()) {
            do {
                babyIds.add(query2.getString(query2.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query2.getString(query2.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 2);
                    // Argument order differs from column order: column 3 comes before column 2,
                    // and a constant 0L is passed before column 7.
                    obj.put("data", gson.toJson(new BabyRecord(query2.getInt(0),
                            query2.getString(1),
                            query2.getInt(3),
                            query2.getString(2),
                            query2.getString(4),
                            query2.getInt(5),
                            query2.getInt(6),0L,
                            query2.getString(7)
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query2.moveToNext());
        }
        query2.close();

        // SPR items take columns 0 to 6 in table order, each as an int or a string.
        Cursor query3 = database.query("SPR",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query3.moveToFirst()) {
            do {
                sprIds.add(query3.getString(query3.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query3.getString(query3.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 3);
                    obj.put("data", gson.toJson(new SprItem(query3.getInt(0),
                            query3.getString(1),
                            query3.getInt(2),
                            query3.getString(3),
                            query3.getInt(4),
                            query3.getInt(5),
                            query3.getInt(6))));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (query3.moveToNext());
        }
        query3.close();

        // Mom-food items are read by column name except for column 0, which is taken by position.
        Cursor query4 = database.query("SPR_MOM_FOOD",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query4.moveToFirst()) {
            do {
                momFoodIds.add(query4.getString(query4.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query4.getString(query4.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 4);
                    obj.put("data", gson.toJson(new ItemMomFood(query4.getInt(0),
                            query4.getInt(query4.getColumnIndex("VID")),
                            query4.getString(query4.getColumnIndex("NAME")),
                            query4.getString(query4.getColumnIndex("DESCR")),
                            query4.getString(query4.getColumnIndex("UNIC_ID")),
                            query4.getInt(query4.getColumnIndex("UPD")),
                            query4.getInt(query4.getColumnIndex("DEL"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query4.moveToNext());
        }
        query4.close();

        // Solid items are read by column name except for column 0, which is taken by position.
        Cursor query5 = database.query("SPR_SOLIDS",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query5.moveToFirst()) {
            do {
                solidIds.add(query5.getString(query5.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query5.getString(query5.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 5);
                    obj.put("data", gson.toJson(new SprSolid(query5.getInt(0),
                            query5.getInt(query5.getColumnIndex("VID")),
                            query5.getString(query5.getColumnIndex("PATH")),
                            query5.getString(query5.getColumnIndex("DRIVE_ID")),
                            query5.getString(query5.getColumnIndex("NAME")),
                            query5.getInt(query5.getColumnIndex("UNIT")),
                            query5.getString(query5.getColumnIndex("UNIC_ID")),
                            query5.getInt(query5.getColumnIndex("UPD")),
                            query5.getInt(query5.getColumnIndex("DEL"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (query5.moveToNext());
        }
        query5.close();
        // Schedule rows are read entirely by column name. DAT is read as a long here, while MAIN
        // reads its DAT as a string.
        Cursor query6 = database.query("SCHEDULE",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query6.moveToFirst()) {
            do {
                scheduleIds.add(query6.getString(query6.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query6.getString(query6.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 6);
                    obj.put("data", gson.toJson(new RecSchedule(query6.getString(query6.getColumnIndex("LABEL")),
                            query6.getString(query6.getColumnIndex("DESCR")),
                            query6.getString(query6.getColumnIndex("CAT")),
                            query6.getInt(query6.getColumnIndex("NOTIFI")),
                            query6.getInt(query6.getColumnIndex("W_DAY")),
                            query6.getInt(query6.getColumnIndex("FROM_H")),
                            query6.getInt(query6.getColumnIndex("FROM_M")),
                            query6.getInt(query6.getColumnIndex("FROM_HM")),
                            query6.getInt(query6.getColumnIndex("VID")),
                            query6.getInt(query6.getColumnIndex("TO_H")),
                            query6.getInt(query6.getColumnIndex("TO_M")),
                            query6.getInt(query6.getColumnIndex("TO_HM")),
                            query6.getString(query6.getColumnIndex("UNIC_ID")),
                            query6.getInt(query6.getColumnIndex("DEL")),
                            query6.getLong(query6.getColumnIndex("DAT")),
                            query6.getInt(query6.getColumnIndex("COLOR")),
                            query6.getInt(query6.getColumnIndex("ICON")),
                            query6.getInt(query6.getColumnIndex("H1")),
                            query6.getInt(query6.getColumnIndex("H2"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query6.moveToNext());
        }
        query6.close();

        // Labels go into the array under vid 7.
        Cursor query7 = database.query("LABEL",
                null,
                null,
                null,
                null,
                null,
                null);
        if (query7.moveToFirst()) {
            do {
                labelIds.add(query7.getString(query7.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query7.getString(query7.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 7);
                    obj.put("data", gson.toJson(new RecSprSchedule(query7.getString(query7.getColumnIndex("NAME")),
                            query7.getInt(query7.getColumnIndex("ICON")),
                            query7.getInt(query7.getColumnIndex("COLOR")),
                            query7.getInt(query7.getColumnIndex("DEL")),
                            query7.getString(query7.getColumnIndex("UNIC_ID"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query7.moveToNext());
        }
        query7.close();

        // MEDIA_DRIVE rows go into the array under vid 8, but their ids are not collected into any
        // list.
        Cursor query8 = database.query("MEDIA_DRIVE",
                null,
                null,
                null,
                null,
                null,
                null);
        if (query8.moveToFirst()) {
            do {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query8.getString(query8.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 8);
                    obj.put("data", gson.toJson(new ItemMediaDrive(query8.getString(query8.getColumnIndex("UNIC_ID")),
                            query8.getString(query8.getColumnIndex("PATH")),
                            query8.getString(query8.getColumnIndex("DRIVE_ID")),
                            query8.getString(query8.getColumnIndex("ID_ROW")),
                            query8.getInt(query8.getColumnIndex("V")),
                            query8.getInt(query8.getColumnIndex("VID")),
                            query8.getInt(query8.getColumnIndex("DEL"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query8.moveToNext());
        }
        query8.close();

        // File writing, zipping and any upload or Drive dispatch all run from here, on the
        // background thread that called this method.
        writeToFile(jArray.toString());

    }
    /**
     * Follows the same steps as buildBackupData: it clears the id lists, reads the same eight
     * tables in the same order with the same vid codes, and passes the array to writeToFile.
     */
    private void get_data(){
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        mainIds.clear();
        babyIds.clear();
        sprIds.clear();
        momFoodIds.clear();
        solidIds.clear();
        scheduleIds.clear();
        labelIds.clear();

        Cursor query1 = database.query("MAIN",
                null,
                null,
                null,
                null,
                null,
                "TIMESTAMP DESC");

        JSONArray jArray = new JSONArray();
        if (query1.moveToFirst()) {
            do {
                mainIds.add(query1.getString(query1.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query1.getString(query1.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 1);
                    obj.put("data", gson.toJson(new MyRecord(query1.getInt(query1.getColumnIndex("id")),
                            query1.getInt(query1.getColumnIndex("VID")),
                            query1.getString(query1.getColumnIndex("DAT")),
                            query1.getLong(query1.getColumnIndex("TIMESTAMP")),
                            query1.getString(query1.getColumnIndex("TITLE")),
                            query1.getString(query1.getColumnIndex("DESCR")),
                            query1.getString(query1.getColumnIndex("SOURCE")),
                            query1.getFloat(query1.getColumnIndex("H")),
                            query1.getFloat(query1.getColumnIndex("WE")),
                            query1.getFloat(query1.getColumnIndex("HE")),
                            query1.getInt(query1.getColumnIndex("TOOTH")),
                            query1.getString(query1.getColumnIndex("BABY_ID")),
                            query1.getString(query1.getColumnIndex("UNIC_ID")),
                            query1.getInt(query1.getColumnIndex("DEL")),
                            Constants.android_id,
                            query1.getInt(query1.getColumnIndex("UPD"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query1.moveToNext());
            jArray.length();
        }
        query1.close();

        Cursor query2 = database.query("BABY",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query2.moveToFirst()) {
            do {
                babyIds.add(query2.getString(query2.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query2.getString(query2.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 2);
                    obj.put("data", gson.toJson(new BabyRecord(query2.getInt(0),
                            query2.getString(1),
                            query2.getInt(3),
                            query2.getString(2),
                            query2.getString(4),
                            query2.getInt(5),
                            query2.getInt(6),0L,
                            query2.getString(7)
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query2.moveToNext());
        }
        query2.close();

        Cursor query3 = database.query("SPR",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query3.moveToFirst()) {
            do {
                sprIds.add(query3.getString(query3.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query3.getString(query3.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 3);
                    obj.put("data", gson.toJson(new SprItem(query3.getInt(0),
                            query3.getString(1),
                            query3.getInt(2),
                            query3.getString(3),
                            query3.getInt(4),
                            query3.getInt(5),
                            query3.getInt(6))));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (query3.moveToNext());
        }
        query3.close();

        Cursor query4 = database.query("SPR_MOM_FOOD",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query4.moveToFirst()) {
            do {
                momFoodIds.add(query4.getString(query4.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query4.getString(query4.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 4);
                    obj.put("data", gson.toJson(new ItemMomFood(query4.getInt(0),
                            query4.getInt(query4.getColumnIndex("VID")),
                            query4.getString(query4.getColumnIndex("NAME")),
                            query4.getString(query4.getColumnIndex("DESCR")),
                            query4.getString(query4.getColumnIndex("UNIC_ID")),
                            query4.getInt(query4.getColumnIndex("UPD")),
                            query4.getInt(query4.getColumnIndex("DEL"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query4.moveToNext());
        }
        query4.close();

        Cursor query5 = database.query("SPR_SOLIDS",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query5.moveToFirst()) {
            do {
                solidIds.add(query5.getString(query5.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query5.getString(query5.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 5);
                    obj.put("data", gson.toJson(new SprSolid(query5.getInt(0),
                            query5.getInt(query5.getColumnIndex("VID")),
                            query5.getString(query5.getColumnIndex("PATH")),
                            query5.getString(query5.getColumnIndex("DRIVE_ID")),
                            query5.getString(query5.getColumnIndex("NAME")),
                            query5.getInt(query5.getColumnIndex("UNIT")),
                            query5.getString(query5.getColumnIndex("UNIC_ID")),
                            query5.getInt(query5.getColumnIndex("UPD")),
                            query5.getInt(query5.getColumnIndex("DEL"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (query5.moveToNext());
        }
        query5.close();
        Cursor query6 = database.query("SCHEDULE",
                null,
                null,
                null,
                null,
                null,
                null);

        if (query6.moveToFirst()) {
            do {
                scheduleIds.add(query6.getString(query6.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query6.getString(query6.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 6);
                    obj.put("data", gson.toJson(new RecSchedule(query6.getString(query6.getColumnIndex("LABEL")),
                            query6.getString(query6.getColumnIndex("DESCR")),
                            query6.getString(query6.getColumnIndex("CAT")),
                            query6.getInt(query6.getColumnIndex("NOTIFI")),
                            query6.getInt(query6.getColumnIndex("W_DAY")),
                            query6.getInt(query6.getColumnIndex("FROM_H")),
                            query6.getInt(query6.getColumnIndex("FROM_M")),
                            query6.getInt(query6.getColumnIndex("FROM_HM")),
                            query6.getInt(query6.getColumnIndex("VID")),
                            query6.getInt(query6.getColumnIndex("TO_H")),
                            query6.getInt(query6.getColumnIndex("TO_M")),
                            query6.getInt(query6.getColumnIndex("TO_HM")),
                            query6.getString(query6.getColumnIndex("UNIC_ID")),
                            query6.getInt(query6.getColumnIndex("DEL")),
                            query6.getLong(query6.getColumnIndex("DAT")),
                            query6.getInt(query6.getColumnIndex("COLOR")),
                            query6.getInt(query6.getColumnIndex("ICON")),
                            query6.getInt(query6.getColumnIndex("H1")),
                            query6.getInt(query6.getColumnIndex("H2"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query6.moveToNext());
        }
        query6.close();

        Cursor query7 = database.query("LABEL",
                null,
                null,
                null,
                null,
                null,
                null);
        if (query7.moveToFirst()) {
            do {
                labelIds.add(query7.getString(query7.getColumnIndex("UNIC_ID")));
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query7.getString(query7.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 7);
                    obj.put("data", gson.toJson(new RecSprSchedule(query7.getString(query7.getColumnIndex("NAME")),
                            query7.getInt(query7.getColumnIndex("ICON")),
                            query7.getInt(query7.getColumnIndex("COLOR")),
                            query7.getInt(query7.getColumnIndex("DEL")),
                            query7.getString(query7.getColumnIndex("UNIC_ID"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query7.moveToNext());
        }
        query7.close();

        Cursor query8 = database.query("MEDIA_DRIVE",
                null,
                null,
                null,
                null,
                null,
                null);
        if (query8.moveToFirst()) {
            do {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("unic_id", query8.getString(query8.getColumnIndex("UNIC_ID")));
                    obj.put("vid", 8);
                    obj.put("data", gson.toJson(new ItemMediaDrive(query8.getString(query8.getColumnIndex("UNIC_ID")),
                            query8.getString(query8.getColumnIndex("PATH")),
                            query8.getString(query8.getColumnIndex("DRIVE_ID")),
                            query8.getString(query8.getColumnIndex("ID_ROW")),
                            query8.getInt(query8.getColumnIndex("V")),
                            query8.getInt(query8.getColumnIndex("VID")),
                            query8.getInt(query8.getColumnIndex("DEL"))
                    )));
                    jArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (query8.moveToNext());
        }
        query8.close();

        writeToFile(jArray.toString());
    }

    /**
     * Dismisses the dialog and shows the success toast only for a plain backup, meaning neither
     * driveSync nor syncFileMode is set. Unlike onPostExecute it does not check writeFailed.
     */
    private void showBackupResult(){

        try {
            mProgress.dismiss();
        } catch (Exception e) {
        }
        try {
            // Exceptions from dismissing the dialog or showing the toast are swallowed, for
            // example when the context can no longer show UI.
            if(!driveSync && !syncFileMode)
                Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }


    /**
     * Does all database, file and network dispatch work off the UI thread and returns nothing.
     */
    @Override
    protected Void doInBackground(Void... params) {
        buildBackupData();
        return null;
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo returns null
     * then. A known but unconnected network also returns false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checked only before the Drive tasks start; the server upload in func_upload is queued
        // without this check.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    /**
     * Runs on the UI thread after doInBackground returns. Because uploads are asynchronous, it can
     * run before the server has responded.
     */
    @Override
    protected void onPostExecute(Void output) {
        try {
            mProgress.dismiss();
        } catch (Exception e) {
        }
        try {
            // The toast needs all three conditions: not driveSync, not syncFileMode and no write
            // failure. For example, a plain manual backup whose text write succeeded shows it.
            if(!driveSync && !syncFileMode && !writeFailed)
                Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }
    /**
     * Shows the dialog on the UI thread before the background work starts; a failure to show it is
     * ignored.
     */
    @Override
    protected void onPreExecute() {
        try {
            mProgress.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes data to a text file, zips it, deletes the text file and then starts the optional
     * server upload and Drive tasks. Only a failure writing the text file stops these steps early.
     */
    public void writeToFile(String data) {
        // One formatted time, year_month_day__hour_minute, names both the timestamped text file
        // and the zip. Two runs in the same minute therefore produce the same zip name.
        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy_MM_dd__HH_mm");
        Calendar calendar_cur = Calendar.getInstance();
        File file;
        // In sync mode the text file is always sync.txt; otherwise it takes the timestamped name.
        // Either way it is written under the app folder on external storage.
        if(syncFileMode) {
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "Rainbow" + File.separator + "sync.txt");
        }else {
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "Rainbow" + File.separator + sdf3.format(calendar_cur.getTime()) + ".txt");
        }
        try {
            // createNewFile's result is ignored, and FileOutputStream truncates an existing file,
            // so leftover content is replaced.
            file.createNewFile();
            // The writer uses the platform default charset. Closing the writer first flushes it
            // and closes fOut, so the later flush and close act on an already closed stream.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            // On failure no zip is made, nothing is uploaded and no Drive task starts; writeFailed
            // suppresses the success toast.
            Log.e("Exception", "File write failed: " + e.toString());
            writeFailed = true;
            return;
        }
        // The zip holds only this one text file.
        String[] filesToZip = {file.getPath()};
        ZipManager zipManager = new ZipManager();
        // The zip goes into the Backup subfolder under the same timestamped name. Its path, not
        // the text file's, is what gets uploaded.
        File zipFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator+"Backup"+File.separator + sdf3.format(calendar_cur.getTime()) + ".zip");
        try {
            // If the zip cannot be created or written, the exception is only printed and the
            // method continues with the steps below.
            if(!zipFile.exists())
                zipFile.createNewFile();
            zipManager.zip(context,filesToZip, zipFile.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The text file is removed whether or not zipping succeeded; after this only the zip
        // remains.
        file.delete();
        // In sync mode the zip is handed to func_upload, which deletes it when the request
        // finishes or fails.
        if(syncFileMode) {
            func_upload(zipFile.getPath());
        }
        // Drive tasks start only when the g_drive and sync preferences are both true, the device
        // is online and driveSync was passed to the constructor.
        if(sp.getBoolean("g_drive",false)) {
            if (isDeviceOnline()) {
                if (sp.getBoolean("sync", false)){
                    if (driveSync) {
                        // The delete task is started before the upload task, and both receive the
                        // same credential and context.
                        new MakeRequestTaskDelete(mCredential, context).execute();
                        // The upload task receives only the zip's file name, not its full path. In
                        // sync mode func_upload may delete that zip, depending on when its request
                        // finishes.
                        new MakeRequestTaskBackupData(mCredential, context, true, sdf3.format(calendar_cur.getTime()) + ".zip").execute();
                    }
                }
            }
        }
    }
}
