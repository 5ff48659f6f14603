/*
 * Sets up and migrates the local SQLite database brivovia.db. onCreate builds the tables and seeds
 * the reference tables SPR, SPR_SOLIDS, LABEL and SETTINGS_MENU from string-array resources that
 * the constructor loads. onUpgrade creates tables added in later versions, adds a menu entry if it
 * is missing, then runs onCreate again. Failed CREATEs are caught and ignored, and each seed
 * insert sits in the same try block as its CREATE, so rows are seeded only when the table is newly
 * made. The static helpers build ContentValues for MAIN and MEDIA_DRIVE rows and for a delete
 * marker.
 */
package com.brivovia.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.brivovia.android.Items.MyRecord;

/**
 * Open helper for brivovia.db. Every table is created with its own guarded CREATE, so both onCreate
 * and onUpgrade can run over a database where some tables already exist.
 */
public class DB extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onUpgrade ignores
     * the old and new numbers and runs the same steps for any jump.
     */
    private static final int DB_VERSION = 18;
    private static final String DB_NAME = "brivovia.db";

    /**
     * Seed names for SPR, loaded once in the constructor: ArrayS is stored with VID 1, ArrayPill
     * with VID 2, ArrayV with VID 3 and ArrayM with VID 4.
     */
    private String ArrayS[];
    private String ArrayPill[];
    private String ArrayV[];
    private String ArrayM[];
    /**
     * Parallel arrays where entry i of ArrayLabel, ArrayLabelIcon and ArrayLabelColor together
     * make one LABEL row, so the last two must be at least as long as ArrayLabel, or seeding stops
     * at the first missing index and the exception is swallowed.
     */
    private String[] ArrayLabel;
    private String[] ArrayLabelColor;
    private String[] ArrayLabelIcon;
    /**
     * ArraySolids supplies the SPR_SOLIDS names and ArrayVidSolids the UNIT at the same index, so
     * ArrayVidSolids must be at least as long as ArraySolids.
     */
    private String[] ArraySolids;
    private String[] ArrayVidSolids;

    private final SharedPreferences sp;
    Context context;
    /**
     * Values for an update that sets both DEL and UPD to 1, so the row is kept but flagged; the
     * caller chooses the table and row.
     */
    public static ContentValues deleteRecord() {
        ContentValues cv = new ContentValues();
        cv.put("UPD", 1);
        cv.put("DEL", 1);
        return cv;
    }
    /**
     * Maps one MyRecord onto MAIN's columns: body goes to DESCR, w to WE and baby to BABY_ID,
     * while ICON is not set, so an insert leaves it NULL.
     */
    public static ContentValues getContent(MyRecord r) {
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("DAT", r.dat);
        cv.put("TIMESTAMP", r.timestamp);
        cv.put("VID", r.vid);
        cv.put("TITLE", r.title);
        cv.put("DESCR", r.body);
        cv.put("H", r.h);
        cv.put("WE", r.w);
        cv.put("HE", r.he);
        cv.put("SOURCE", r.source);
        cv.put("TOOTH", r.tooth);
        cv.put("UNIC_ID", r.unic_id);
        cv.put("BABY_ID", r.baby);
        cv.put("UPD", r.upd);
        cv.put("DEL", r.del);

        return cv;
    }

    /**
     * One MEDIA_DRIVE row with one parameter per column; id is left to AUTOINCREMENT.
     */
    public static ContentValues getMedia(String unic_id, String path, String drive_id, String id_row, int v, int vid, int del) {
        ContentValues cv = new ContentValues();
        cv.put("UNIC_ID", unic_id);
        cv.put("PATH", path);
        cv.put("DRIVE_ID", drive_id);
        cv.put("ID_ROW", id_row);
        cv.put("V", v);
        cv.put("VID", vid);
        cv.put("DEL", del);
        return cv;
    }


    /**
     * Every seed array is read from resources here, because onCreate and onUpgrade run later, when
     * a readable or writable database is first requested, and use these fields.
     */
    public DB(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
        this.context=c;
        ArrayPill= context.getResources().getStringArray(R.array.pill);
        ArrayS = c.getResources().getStringArray(R.array.symp);
        ArrayV = c.getResources().getStringArray(R.array.vacc);
        ArrayM = c.getResources().getStringArray(R.array.milleston);
        sp = PreferenceManager.getDefaultSharedPreferences(c);
        ArrayLabel= c.getResources().getStringArray(R.array.label);
        ArrayLabelColor= c.getResources().getStringArray(R.array.label_color);
        ArrayLabelIcon= c.getResources().getStringArray(R.array.label_icon);
        ArraySolids= c.getResources().getStringArray(R.array.solids);
        ArrayVidSolids= c.getResources().getStringArray(R.array.vid_solids);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        String query;

        // MAIN holds the records built by getContent; if this CREATE fails, for example because
        // the table exists, the error is dropped and the next table is tried.
        try {
            query = "CREATE TABLE MAIN (id INTEGER PRIMARY KEY AUTOINCREMENT, DAT TEXT, TIMESTAMP REAL, VID INTEGER, TITLE TEXT, DESCR TEXT, SOURCE TEXT, ICON INTEGER, TOOTH INTEGER, H REAL, WE REAL, HE REAL, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER, BABY_ID TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }

        try {
            query = "CREATE TABLE BABY (id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, BIRTH TEXT, SEX INTEGER, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER, DRIVE_ID TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            query = "CREATE TABLE SYNC (id INTEGER PRIMARY KEY AUTOINCREMENT, EMAIL TEXT, OWNER TEXT, R TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            query = "CREATE TABLE BOOKMARK (id INTEGER PRIMARY KEY AUTOINCREMENT,ID_POST INTEGER,  CAT INTEGER, AGE INTEGER);";
            db.execSQL(query);
        } catch (Exception e) {
        }

        try {
            query = "CREATE TABLE MEDIA_DRIVE (id INTEGER PRIMARY KEY AUTOINCREMENT, UNIC_ID TEXT, PATH TEXT, DRIVE_ID TEXT, ID_ROW TEXT, V INTEGER, VID INTEGER, DEL INTEGER );";
            db.execSQL(query);
        } catch (Exception e) {
        }

        try {
            query = "CREATE TABLE SETT (id INTEGER PRIMARY KEY AUTOINCREMENT, PREM INTEGER, SHARE INTEGER);";
            db.execSQL(query);

        } catch (Exception e) {
        }
        try {
        // SPR is seeded only when this CREATE succeeds: if the table exists, the exception skips
        // all four loops, so running onCreate again from onUpgrade adds no duplicate rows.
        query = "CREATE TABLE SPR (id INTEGER PRIMARY KEY AUTOINCREMENT,  NAME TEXT, VID INTEGER, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER, SEL INTEGER);";
        db.execSQL(query);
        int i;
        ContentValues cv;
            for (i = 0; i < ArrayS.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArrayS[i]);
                cv.put("VID", 1);
                // UNIC_ID is a letter plus the array index, so the third entry of ArrayS becomes
                // "s2" with VID 1; ArrayPill, ArrayV and ArrayM use the letters p, v and m.
                cv.put("UNIC_ID", "s"+String.valueOf(i));
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("SPR", null, cv);
            }

            for (i = 0; i < ArrayPill.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArrayPill[i]);
                cv.put("VID", 2);
                cv.put("UNIC_ID", "p"+String.valueOf(i));
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("SPR", null, cv);
            }

            for (i = 0; i < ArrayV.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArrayV[i]);
                cv.put("VID", 3);
                cv.put("UNIC_ID", "v"+String.valueOf(i));
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("SPR", null, cv);
            }
            for (i = 0; i < ArrayM.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArrayM[i]);
                cv.put("VID", 4);
                cv.put("UNIC_ID", "m"+String.valueOf(i));
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("SPR", null, cv);
            }
        } catch (Exception e) {
        }
        try {
            query = "CREATE TABLE SPR_SOLIDS (id INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT, DRIVE_ID TEXT,  NAME TEXT, VID INTEGER, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER, UNIT INTEGER);";
            db.execSQL(query);
            ContentValues cv;
            // Each solid gets VID 1, an empty PATH and DRIVE_ID, UNIT from the same index of
            // ArrayVidSolids, and its bare index as UNIC_ID, which the TEXT column stores as "0",
            // "1" and so on, with no letter prefix.
            for (int i = 0; i < ArraySolids.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArraySolids[i]);
                cv.put("PATH", "");
                cv.put("DRIVE_ID", "");
                cv.put("VID", 1);
                cv.put("UNIT", ArrayVidSolids[i]);
                cv.put("UNIC_ID", i);
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("SPR_SOLIDS", null, cv);
            }
        } catch (Exception e) {
        }
        try {
            query = "CREATE TABLE SPR_MOM_FOOD (id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, VID INTEGER, DESCR TEXT, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER);";
            db.execSQL(query);

        } catch (Exception e) {
        }


        try {
            // SCHEDULE and LABEL share one try block, so if SCHEDULE already exists the exception
            // also skips LABEL's CREATE and its seeding.
            query = "CREATE TABLE SCHEDULE (id INTEGER PRIMARY KEY AUTOINCREMENT, LABEL TEXT, DESCR TEXT, CAT TEXT, W_DAY INTEGER, FROM_H INTEGER, FROM_M INTEGER, FROM_HM INTEGER, TO_H INTEGER, TO_M INTEGER, TO_HM INTEGER, NOTIFI INTEGER,   UNIC_ID TEXT, UPD INTEGER, DEL INTEGER, VID INTEGER, H1 INTEGER, H2 INTEGER, ICON INTEGER, COLOR INTEGER, DAT REAL);";
            db.execSQL(query);
            query = "CREATE TABLE LABEL (id INTEGER PRIMARY KEY AUTOINCREMENT,  NAME TEXT,  ICON INTEGER, COLOR INTEGER, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER);";
            db.execSQL(query);
            ContentValues cv;
            for (int i = 0; i < ArrayLabel.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArrayLabel[i]);
                cv.put("ICON", ArrayLabelIcon[i]);
                cv.put("COLOR", ArrayLabelColor[i]);
                // Label i gets UNIC_ID "l"+i, so the first label is "l0", with its icon and colour
                // taken from the same index.
                cv.put("UNIC_ID", "l"+String.valueOf(i));
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("LABEL", null, cv);
            }
        } catch (Exception e) {
        }

        try {
            // Menu order: position i in this array becomes MENU_NPP i and the value there becomes
            // ID_MENU, so ID_MENU 19 sits at position 5 and ID_MENU 1 at position 18.
            int[] qt = {10, 11, 12, 13, 14, 19, 15, 16, 17, 18, 2, 3, 4, 5, 6, 7, 8, 9, 1, 20};
            query = "create table SETTINGS_MENU (ID integer primary key autoincrement, MENU_VISIBLE INTEGER, MENU_NPP INTEGER, ID_MENU INTEGER);";
            db.execSQL(query);
            for (int i = 0; i < 20; i++) {
                ContentValues values = new ContentValues();
                // Every entry starts visible except ID_MENU 20, the last one at MENU_NPP 19, which
                // starts hidden.
                values.put("MENU_VISIBLE", qt[i] == 20 ? 0 : 1);
                values.put("MENU_NPP", i);
                values.put("ID_MENU", qt[i]);
                db.insert("SETTINGS_MENU", null, values);
            }

        } catch (Exception e) {
        }


        try {
            query = "create table FORUM (ID integer primary key autoincrement, VID INTEGER, TOTAL INTEGER);";
            db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            query = "create table FORUM_NOTIFI (ID integer primary key autoincrement, VID INTEGER, ID_POST INTEGER, TITLE TEXT, LANG INTEGER);";
            db.execSQL(query);
        } catch (Exception e) {
        }

        try {
            query = "create table DEL_MEDIA (ID integer primary key autoincrement, DISK TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }

    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on every open, so write-ahead logging is off for each connection this helper
        // returns.
        db.disableWriteAheadLogging();
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query;

        // Tables added by later versions are created here first; where one already exists, its
        // CREATE fails and any seeding in the same block is skipped.
        try {
            query = "CREATE TABLE SCHEDULE (id INTEGER PRIMARY KEY AUTOINCREMENT, LABEL TEXT, DESCR TEXT, CAT TEXT, W_DAY INTEGER, FROM_H INTEGER, FROM_M INTEGER, FROM_HM INTEGER, TO_H INTEGER, TO_M INTEGER, TO_HM INTEGER, NOTIFI INTEGER,   UNIC_ID TEXT, UPD INTEGER, DEL INTEGER, VID INTEGER, H1 INTEGER, H2 INTEGER, ICON INTEGER, COLOR INTEGER, DAT REAL);";
            db.execSQL(query);
            query = "CREATE TABLE LABEL (id INTEGER PRIMARY KEY AUTOINCREMENT,  NAME TEXT,  ICON INTEGER, COLOR INTEGER, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER);";
            db.execSQL(query);
            ContentValues cv;
            for (int i = 0; i < ArrayLabel.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArrayLabel[i]);
                cv.put("ICON", ArrayLabelIcon[i]);
                cv.put("COLOR", ArrayLabelColor[i]);
                cv.put("UNIC_ID", "l"+String.valueOf(i));
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("LABEL", null, cv);
            }
        } catch (Exception e) {
        }


        try {
            query = "CREATE TABLE SPR_MOM_FOOD (id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, VID INTEGER, DESCR TEXT, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER);";
            db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            // LIKE_MUSIC and LIKE_POEM are created only in onUpgrade, never in onCreate, so a
            // database made fresh at this version does not get them.
            query = "CREATE TABLE LIKE_MUSIC (id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, SUBTITLE TEXT, LINK TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            query = "CREATE TABLE LIKE_POEM (id INTEGER PRIMARY KEY AUTOINCREMENT, KAT TEXT, POS INTEGER, DAT REAL, TITLE TEXT, CONTENT TEXT, LINK TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            query = "CREATE TABLE SPR_SOLIDS (id INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT, DRIVE_ID TEXT,  NAME TEXT, VID INTEGER, UNIC_ID TEXT, UPD INTEGER, DEL INTEGER, UNIT INTEGER);";
            db.execSQL(query);
            ContentValues cv;
            for (int i = 0; i < ArraySolids.length; i++) {
                cv = new ContentValues();
                cv.put("NAME", ArraySolids[i]);
                cv.put("PATH", "");
                cv.put("DRIVE_ID", "");
                cv.put("VID", 1);
                cv.put("UNIT", ArrayVidSolids[i]);
                cv.put("UNIC_ID", i);
                cv.put("UPD", 0);
                cv.put("DEL", 0);
                db.insert("SPR_SOLIDS", null, cv);
            }
        } catch (Exception e) {
        }
        // This is the same menu seed as in onCreate; when this CREATE succeeds, ID_MENU 20 is
        // inserted hidden, so the check below finds it and adds nothing.
        try {
            int[] qt = {10, 11, 12, 13, 14, 19, 15, 16, 17, 18, 2, 3, 4, 5, 6, 7, 8, 9, 1, 20};
            query = "create table SETTINGS_MENU (ID integer primary key autoincrement, MENU_VISIBLE INTEGER, MENU_NPP INTEGER, ID_MENU INTEGER);";
            db.execSQL(query);
            for (int i = 0; i < 20; i++) {
                ContentValues values = new ContentValues();
                values.put("MENU_VISIBLE", qt[i] == 20 ? 0 : 1);
                values.put("MENU_NPP", i);
                values.put("ID_MENU", qt[i]);
                db.insert("SETTINGS_MENU", null, values);
            }
        } catch (Exception e) {
        }
        try {
            query = "create table FORUM (ID integer primary key autoincrement, VID INTEGER, TOTAL INTEGER);";
            db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            query = "create table FORUM_NOTIFI (ID integer primary key autoincrement, VID INTEGER, ID_POST INTEGER, TITLE TEXT, LANG INTEGER);";
            db.execSQL(query);
        } catch (Exception e) {
        }

        // This check has no try block, so an error here propagates out of onUpgrade. If an
        // existing menu table lacks ID_MENU 20, the entry is appended at position 19 and made
        // visible, unlike the hidden row that a fresh seed gets.
        Cursor cursor = db.query("SETTINGS_MENU", null, "ID_MENU=20",null, null, null, null,null);
        if(!cursor.moveToFirst()){
            ContentValues values=new ContentValues();
            values.put("MENU_VISIBLE",1);
            values.put("MENU_NPP",19);
            values.put("ID_MENU", 20);
            db.insert("SETTINGS_MENU", null, values);
        }
        cursor.close();

        try {
            query = "CREATE TABLE MEDIA_DRIVE (id INTEGER PRIMARY KEY AUTOINCREMENT, UNIC_ID TEXT, PATH TEXT, DRIVE_ID TEXT, ID_ROW TEXT, V INTEGER, VID INTEGER, DEL INTEGER );";
            db.execSQL(query);
        } catch (Exception e) {
        }

        try {
            query = "CREATE TABLE SYNC (id INTEGER PRIMARY KEY AUTOINCREMENT, EMAIL TEXT, OWNER TEXT, R TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }

        try {
            query = "create table DEL_MEDIA (ID integer primary key autoincrement, DISK TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }

        // Ends by running onCreate, which adds any table still missing, such as MAIN, BABY or SPR
        // with its seed rows, and skips the tables that exist.
        onCreate(db);

	}

    public void showMessage(String string) {

    }


}
