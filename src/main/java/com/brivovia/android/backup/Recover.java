/*
 * Restores app data from a zipped JSON backup as an Android background task. The caller builds it
 * with an archive name, a zip name that sets which text file to read, and two switches, then
 * executes it. onPreExecute shows a modal progress dialog. doInBackground unzips and reads the
 * backup into one string, parses it as a JSON array and rebuilds the tables, and onPostExecute
 * closes the dialog and can reopen MainActivity. Each array element carries a numeric vid that
 * picks the target table and a data string holding one Gson-encoded record, written by unic_id
 * with an update that falls back to an insert.
 */
package com.brivovia.android.backup;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.BabyRecord;
import com.brivovia.android.Items.ItemBookmark;
import com.brivovia.android.Items.ItemMediaDrive;
import com.brivovia.android.Items.ItemMomFood;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.RecSchedule;
import com.brivovia.android.Items.RecSprSchedule;
import com.brivovia.android.Items.SprItem;
import com.brivovia.android.Items.SprSolid;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.ZipManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no execute arguments and returns no result. Everything the restore needs is fixed in the
 * constructor, and the effect is the rows written to the database.
 */
public class Recover extends AsyncTask<Void, Void, Void> {
	Context context;
    /**
     * Opened at the start of doInBackground or parse_data and used by every branch of the vid
     * dispatch, so it must be set before any record is written.
     */
    private SQLiteDatabase database;
    private DB db;
    /**
     * One Gson instance is reused for every record. Each record is decoded with the matching Type
     * token below.
     */
    private Gson gson = new Gson();
    /**
     * One token per record class, passed to gson.fromJson so that each data string is decoded into
     * that class.
     */
    Type myRecordType = new TypeToken<MyRecord>() {}.getType();
    Type babyRecordType = new TypeToken<BabyRecord>() {}.getType();
    Type sprItemType = new TypeToken<SprItem>() {}.getType();
    Type momFoodType = new TypeToken<ItemMomFood>() {}.getType();
    Type sprSolidType = new TypeToken<SprSolid>() {}.getType();
    Type recScheduleType = new TypeToken<RecSchedule>() {}.getType();
    Type recSprScheduleType = new TypeToken<RecSprSchedule>() {}.getType();
    Type mediaDriveType = new TypeToken<ItemMediaDrive>() {}.getType();
    Type bookmarkType = new TypeToken<ItemBookmark>() {}.getType();
    boolean extraFlag;
    public SharedPreferences sp;
    /**
     * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute, so it
     * stays up for the whole background restore.
     */
    public ProgressDialog mProgress;
    private GoogleAccountCredential mCredential;
    /**
     * Name of the archive that readFileAsString hands to ZipManager for unzipping.
     */
    String fileName;
    /**
     * When true, onPostExecute only closes the dialog and the caller stays on its current screen.
     */
    boolean skipMainActivity;
    /**
     * Gates vid 8 records. When false they match no branch and are ignored.
     */
    boolean includeMediaDrive;
    /**
     * Used apart from fileName: the text file that is read is named from it, and the file removed
     * after reading is the one with this name.
     */
    String zipName;

	/**
	 * Only stores settings, reads the default preferences and builds the dialog. No file or
	 * database work happens until the task is executed.
	 */
	public Recover(GoogleAccountCredential mCredential, Context context, boolean extraFlag, String fileName, String zipName, boolean skipMainActivity, boolean includeMediaDrive) {
		super();
		this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.mCredential = mCredential;
        this.extraFlag = extraFlag;
        this.fileName = fileName;
        this.zipName = zipName;
        this.skipMainActivity = skipMainActivity;
        this.includeMediaDrive = includeMediaDrive;

        mProgress = new ProgressDialog(context);
        // The dialog cannot be dismissed by the user, so it closes only when onPostExecute runs
        // after the restore.
        mProgress.setCancelable(false);
        mProgress.setMessage(context.getString(R.string.please_wait));
	}



	@Override
	protected Void doInBackground(Void... params) {

        // The archive named by fileName is unzipped, but the text read comes from a file named
        // after zipName. If reading fails, whatever text was collected before the failure is
        // returned, possibly none.
        String myData = readFileAsString(fileName);
/*
    parse json
 */
		try {
            // A fresh DB helper built from this task's context is given to DatabaseManager before
            // getInstance is asked to open the database.
            DatabaseManager.initializeInstance(new DB(context));
            database = DatabaseManager.getInstance().openDatabase();
            // Text that is not a JSON array throws JSONException here, before any delete runs, so
            // an unreadable or empty backup leaves the existing tables untouched.
            JSONArray jsonArray = new JSONArray(myData);

            // An empty array "[]" also skips clearing. Only a backup with at least one element
            // wipes the seven tables listed.
            if (jsonArray.length() > 0 ) {
                // A null where clause deletes every row. MEDIA_DRIVE is not in this list, so its
                // rows are kept.
                database.delete("MAIN", null, null);
                database.delete("BABY",null,null);
                database.delete("SPR",null,null);
                database.delete("SPR_MOM_FOOD",null,null);
                database.delete("SPR_SOLIDS",null,null);
                database.delete("SCHEDULE",null,null);
                database.delete("LABEL",null,null);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is turned back into text and parsed again, so it must be a JSON
                // object or a string holding object text; anything else is logged and skipped.
                JSONObject object0;
                try {
                    object0 = new JSONObject(jsonArray.get(i).toString());
                    object0.getInt("vid");
                } catch (JSONException e) {e.printStackTrace(); continue;}

                    // A missing or non-integer "vid" skips only that element, and the remaining
                    // records are still restored. Unknown vid values are passed over silently.
                    if (object0.getInt("vid")==1) {
                        try {
                            // getString throws if "data" is absent, which the catch at the end of
                            // this branch logs. trim drops surrounding whitespace, and lenient
                            // mode lets Gson accept looser syntax such as unquoted names.
                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            MyRecord myRecord = gson.fromJson(jsonReader, myRecordType);
                            ContentValues cv = DB.getContent(myRecord);

                            // The tables were cleared above, so the update matches only a row
                            // inserted earlier in this same run. For example, if two vid 1
                            // elements share unic_id "a", the first is inserted and the second
                            // overwrites it.
                            long r = database.update("MAIN", cv, "UNIC_ID=?", new String[]{myRecord.unic_id});
                            if (r == 0) {
                                // row did not exist previously
                                database.insert("MAIN", null, cv);
                            }

                        } catch (Exception e) {Log.e("errr","eeer1");}

                    }else if (object0.getInt("vid")==2) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            BabyRecord babyRecord = gson.fromJson(jsonReader, babyRecordType);

                            ContentValues cvMe = new ContentValues();
                            cvMe.clear();

                            cvMe.put("NAME", babyRecord.name);
                            cvMe.put("BIRTH", babyRecord.birth);
                            cvMe.put("SEX", babyRecord.gender);
                            cvMe.put("UNIC_ID", babyRecord.unic_id);
                            cvMe.put("DEL", babyRecord.del);
                            cvMe.put("DRIVE_ID", babyRecord.url);
                            // UPD is set to 0 for every restored baby row, whatever the record
                            // holds.
                            cvMe.put("UPD", 0);


                            long r = database.update("BABY", cvMe, "UNIC_ID=?", new String[]{babyRecord.unic_id});

                            if (r == 0){
                                database.insert("BABY", null, cvMe);
                            }

                        } catch (Exception e) {Log.e("errr","eeer2");}

                    }else if (object0.getInt("vid")==3) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            SprItem item = gson.fromJson(jsonReader, sprItemType);

                            ContentValues cvSprItem = new ContentValues();
                            cvSprItem.clear();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("SEL", item.sel);
                            cvSprItem.put("VID", item.vid);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);

                            long r = database.update("SPR", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SPR", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer3");}

                    }else if (object0.getInt("vid")==4) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            ItemMomFood item = gson.fromJson(jsonReader, momFoodType);

                            ContentValues cvSprItem = new ContentValues();
                            cvSprItem.clear();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("DESCR", item.descr);
                            cvSprItem.put("VID", item.vid);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);
                            long r = database.update("SPR_MOM_FOOD", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SPR_MOM_FOOD", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer4");}

                    }else if (object0.getInt("vid")==5) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            SprSolid item = gson.fromJson(jsonReader, sprSolidType);

                            ContentValues cvSprItem = new ContentValues();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("PATH", item.path);
                            cvSprItem.put("DRIVE_ID", item.drive_id);
                            cvSprItem.put("VID", item.vid);
                            cvSprItem.put("UNIT", item.unit);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);
                            long r = database.update("SPR_SOLIDS", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SPR_SOLIDS", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer5");}
                    }else if (object0.getInt("vid")==6) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            RecSchedule item = gson.fromJson(jsonReader, recScheduleType);

                            ContentValues cv = new ContentValues();

                            cv.put("LABEL", item.label);
                            cv.put("DESCR",item.descr);
                            cv.put("CAT",item.cat);
                            cv.put("DAT",item.dat);
                            cv.put("COLOR",item.color);
                            cv.put("ICON",item.icon);
                            cv.put("NOTIFI",item.notifi);
                            cv.put("W_DAY",item.w_day);
                            cv.put("FROM_H",item.from_h);
                            cv.put("FROM_M",item.from_m);
                            cv.put("FROM_HM",item.from_hm);
                            cv.put("VID",item.vid);
                            cv.put("TO_H",item.to_h);
                            cv.put("TO_M",item.to_m);
                            cv.put("TO_HM",item.to_hm);
                            cv.put("UPD", item.upd);
                            cv.put("DEL", item.del);
                            cv.put("UNIC_ID", item.unic_id);
                            long r = database.update("SCHEDULE", cv, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SCHEDULE", null, cv);
                            }

                        } catch (Exception e) {Log.e("errr","eeer6");}
                    }else if (object0.getInt("vid")==7) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            RecSprSchedule item = gson.fromJson(jsonReader, recSprScheduleType);

                            ContentValues cvSprItem = new ContentValues();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("ICON", item.icon);
                            cvSprItem.put("COLOR", item.color);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);

                            long r = database.update("LABEL", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("LABEL", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer7");}
                    }else if (object0.getInt("vid")==8 && includeMediaDrive) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            ItemMediaDrive item = gson.fromJson(jsonReader, mediaDriveType);

                            ContentValues cvMediaDriveItem = new ContentValues();

                            cvMediaDriveItem.put("VID", item.vid);
                            cvMediaDriveItem.put("V", item.v);
                            cvMediaDriveItem.put("ID_ROW", item.id_row);
                            cvMediaDriveItem.put("DRIVE_ID", item.drive_id);
                            cvMediaDriveItem.put("UNIC_ID", item.unic_id);
                            cvMediaDriveItem.put("PATH", item.path);
                            cvMediaDriveItem.put("DEL", item.del);

                            // Insert only, with no update by unic_id. Because MEDIA_DRIVE is not
                            // cleared, restored rows are added to the existing ones.
                            // SQLiteDatabase.insert returns -1 instead of throwing when a row is
                            // rejected.
                            database.insert("MEDIA_DRIVE", null, cvMediaDriveItem);

                        } catch (Exception e) {Log.e("errr","eeer8");}
                    }
                }

        } catch (JSONException e) {
            // Only JSONException is caught here. It covers a top-level text that is not an array.
            // Rows written before the failure remain.
            e.printStackTrace();
        }
        
        // The Void result is unused. onPostExecute ignores its argument.
        return null;
    }
    @Override
    protected void onPostExecute(Void result) {
        try {
            // Any exception from dismiss, for example when the dialog's window is already gone, is
            // ignored so that navigation below still runs.
            mProgress.dismiss();
        } catch (Exception e) {}
        
        
        try {
            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity in
            // the task and brings that instance forward. A failure to start is swallowed.
            if (!skipMainActivity) context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Exception e) {}
        
    }
    @Override
    protected void onPreExecute() {
        try {
            mProgress.show();
        } catch (Exception e) {}
        
    }
    
    /**
     * Performs the same restore as doInBackground from JSON text already in memory, with no file
     * step. It shares the same clearing rule, per-record upsert and vid handling, but a non-object
     * element or missing vid ends its loop.
     */
    private void parse_data(String myData){
		try {
            DatabaseManager.initializeInstance(new DB(context));
            database = DatabaseManager.getInstance().openDatabase();
            // As in doInBackground, a JSONException here happens before any delete, so the tables
            // keep their rows.
            JSONArray jsonArray = new JSONArray(myData);

            if (jsonArray.length() > 0 ) {
                database.delete("MAIN", null, null);
                database.delete("BABY",null,null);
                database.delete("SPR",null,null);
                database.delete("SPR_MOM_FOOD",null,null);
                database.delete("SPR_SOLIDS",null,null);
                database.delete("SCHEDULE",null,null);
                database.delete("LABEL",null,null);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // There is no per-element catch, so a bad element jumps to the outer catch after
                // the tables have been cleared. For example, if element 3 of 10 is a plain number,
                // elements 4 to 10 are never written.
                JSONObject object0 = new JSONObject(jsonArray.get(i).toString());

                    // A missing or non-integer vid throws here and ends the loop in the same way.
                    if (object0.getInt("vid")==1) {
                        try {
                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            MyRecord myRecord = gson.fromJson(jsonReader, myRecordType);
                            ContentValues cv = DB.getContent(myRecord);

                            long r = database.update("MAIN", cv, "UNIC_ID=?", new String[]{myRecord.unic_id});
                            if (r == 0) {
                                // row did not exist previously
                                database.insert("MAIN", null, cv);
                            }

                        } catch (Exception e) {Log.e("errr","eeer1");}

                    }else if (object0.getInt("vid")==2) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            BabyRecord babyRecord = gson.fromJson(jsonReader, babyRecordType);

                            ContentValues cvMe = new ContentValues();
                            cvMe.clear();

                            cvMe.put("NAME", babyRecord.name);
                            cvMe.put("BIRTH", babyRecord.birth);
                            cvMe.put("SEX", babyRecord.gender);
                            cvMe.put("UNIC_ID", babyRecord.unic_id);
                            cvMe.put("DEL", babyRecord.del);
                            cvMe.put("DRIVE_ID", babyRecord.url);
                            cvMe.put("UPD", 0);


                            long r = database.update("BABY", cvMe, "UNIC_ID=?", new String[]{babyRecord.unic_id});

                            if (r == 0){
                                database.insert("BABY", null, cvMe);
                            }

                        } catch (Exception e) {Log.e("errr","eeer2");}

                    }else if (object0.getInt("vid")==3) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            SprItem item = gson.fromJson(jsonReader, sprItemType);

                            ContentValues cvSprItem = new ContentValues();
                            cvSprItem.clear();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("SEL", item.sel);
                            cvSprItem.put("VID", item.vid);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);

                            long r = database.update("SPR", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SPR", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer3");}

                    }else if (object0.getInt("vid")==4) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            ItemMomFood item = gson.fromJson(jsonReader, momFoodType);

                            ContentValues cvSprItem = new ContentValues();
                            cvSprItem.clear();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("DESCR", item.descr);
                            cvSprItem.put("VID", item.vid);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);
                            long r = database.update("SPR_MOM_FOOD", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SPR_MOM_FOOD", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer4");}

                    }else if (object0.getInt("vid")==5) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            SprSolid item = gson.fromJson(jsonReader, sprSolidType);

                            ContentValues cvSprItem = new ContentValues();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("PATH", item.path);
                            cvSprItem.put("DRIVE_ID", item.drive_id);
                            cvSprItem.put("VID", item.vid);
                            cvSprItem.put("UNIT", item.unit);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);
                            long r = database.update("SPR_SOLIDS", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SPR_SOLIDS", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer5");}
                    }else if (object0.getInt("vid")==6) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            RecSchedule item = gson.fromJson(jsonReader, recScheduleType);

                            ContentValues cv = new ContentValues();

                            cv.put("LABEL", item.label);
                            cv.put("DESCR",item.descr);
                            cv.put("CAT",item.cat);
                            cv.put("DAT",item.dat);
                            cv.put("COLOR",item.color);
                            cv.put("ICON",item.icon);
                            cv.put("NOTIFI",item.notifi);
                            cv.put("W_DAY",item.w_day);
                            cv.put("FROM_H",item.from_h);
                            cv.put("FROM_M",item.from_m);
                            cv.put("FROM_HM",item.from_hm);
                            cv.put("VID",item.vid);
                            cv.put("TO_H",item.to_h);
                            cv.put("TO_M",item.to_m);
                            cv.put("TO_HM",item.to_hm);
                            cv.put("UPD", item.upd);
                            cv.put("DEL", item.del);
                            cv.put("UNIC_ID", item.unic_id);
                            long r = database.update("SCHEDULE", cv, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("SCHEDULE", null, cv);
                            }

                        } catch (Exception e) {Log.e("errr","eeer6");}
                    }else if (object0.getInt("vid")==7) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            RecSprSchedule item = gson.fromJson(jsonReader, recSprScheduleType);

                            ContentValues cvSprItem = new ContentValues();

                            cvSprItem.put("NAME", item.name);
                            cvSprItem.put("ICON", item.icon);
                            cvSprItem.put("COLOR", item.color);
                            cvSprItem.put("UNIC_ID", item.unic_id);
                            cvSprItem.put("UPD", item.upd);
                            cvSprItem.put("DEL", item.del);

                            long r = database.update("LABEL", cvSprItem, "UNIC_ID=?", new String[]{item.unic_id});
                            if (r == 0){
                                database.insert("LABEL", null, cvSprItem);
                            }

                        } catch (Exception e) {Log.e("errr","eeer7");}
                    }else if (object0.getInt("vid")==8 && includeMediaDrive) {
                        try {

                            JsonReader jsonReader = new JsonReader(new StringReader(object0.getString("data").trim()));
                            jsonReader.setLenient(true);
                            ItemMediaDrive item = gson.fromJson(jsonReader, mediaDriveType);

                            ContentValues cvMediaDriveItem = new ContentValues();

                            cvMediaDriveItem.put("VID", item.vid);
                            cvMediaDriveItem.put("V", item.v);
                            cvMediaDriveItem.put("ID_ROW", item.id_row);
                            cvMediaDriveItem.put("DRIVE_ID", item.drive_id);
                            cvMediaDriveItem.put("UNIC_ID", item.unic_id);
                            cvMediaDriveItem.put("PATH", item.path);
                            cvMediaDriveItem.put("DEL", item.del);

                            // As in doInBackground, vid 8 rows are only inserted, and MEDIA_DRIVE
                            // is not cleared first.
                            database.insert("MEDIA_DRIVE", null, cvMediaDriveItem);

                        } catch (Exception e) {Log.e("errr","eeer8");}
                    }
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The parameter shadows the zipName field. The parameter names the archive to unzip, while the
     * field names both the text file read and the file deleted at the end.
     */
    public String readFileAsString(String zipName) {
        StringBuilder sb = new StringBuilder();

        try {
            ZipManager zipManager = new ZipManager();
            // Extracts into Rainbow/Temp under the external storage root. The text file is then
            // looked up in that folder.
            zipManager.unzip(context, zipName, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator +"Temp");

            // Every ".zip" in the name is replaced. For example, "backup.zip" gives
            // Temp/backup.txt, and "a.zip.zip" gives "a.txt.txt".
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator +"Temp" + File.separator + this.zipName.replace(".zip",".txt"));
            if (!file.exists()) {
                // A missing text file is created empty, so reading yields no text. The parse in
                // doInBackground then fails before clearing anything.
                file.createNewFile();
            }
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line terminators and the lines are appended with no
                    // separator. The JSON arrives as one line, and a line break inside a string
                    // value is lost: "ab" then "cd" becomes "abcd".
                    sb.append(line);
                }
            } finally {
                // Closing in finally releases the reader even when a read throws partway.
                br.close();
            }
        } catch (Exception e) {
            // Any failure in unzipping, creating or reading the file is only logged. The text read
            // so far is still returned.
            Log.e("ex", e.toString());
        }
        // Runs whether or not reading succeeded. It removes Rainbow/<zipName>, not the extracted
        // text file in Temp, which this method leaves in place.
        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Rainbow" + File.separator + this.zipName).delete();
        return sb.toString();
    }

    
}
