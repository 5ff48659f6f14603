/*
 * Base class for the log tests. Before each test it rebuilds the database, seeds two BABY rows and
 * stores "a1" as the selected baby in the default shared preferences. Subclasses use the context
 * and sp fields set here and read rows back with row, which also asserts that exactly one row
 * matches. Each database helper here opens through the DatabaseManager singleton and closes again
 * before returning, keeping the open and close calls paired.
 */
package com.brivovia.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivovia.android.Items.MyRecord;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;


/** Shared set-up of the daily-log tests: a fresh DB with two babies, "a1" selected. */
public abstract class LogTestBase {
    protected Context context;
    protected SharedPreferences sp;

    @Before
    public void freshDatabase() throws Exception {
        // The reset runs before initializeInstance, so the new DB helper starts from a clean
        // database.
        TestDatabases.reset();
        context = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DB(context));
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("INSERT INTO BABY (NAME, BIRTH, SEX, UNIC_ID, UPD, DEL, DRIVE_ID) VALUES ('Anna', '2024-01-10', 1, 'a1', 0, 0, '')");
        db.execSQL("INSERT INTO BABY (NAME, BIRTH, SEX, UNIC_ID, UPD, DEL, DRIVE_ID) VALUES ('Ben', '2022-06-01', 0, 'b2', 0, 0, '')");
        DatabaseManager.getInstance().closeDatabase();
        // commit writes synchronously, so screens opened right after this see "a1" as the selected
        // baby.
        sp.edit().putString("select", "a1").commit();
    }

    protected void entry(String baby, int vid, String dat, String title, String body) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // UNIC_ID gets a nanoTime suffix, so each call inserts a distinct id, even when called
        // twice in one test.
        db.insert("MAIN", null, DB.getContent(new MyRecord(0, vid, dat, 0L, title, body, "", 0, 0, 0, 0,
                baby, "u" + System.nanoTime(), 0, "dev", 1)));
        DatabaseManager.getInstance().closeDatabase();
    }

    /** The one row of table with the given VID (the number of rows is checked). */
    protected ContentValues row(String table, int vid) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The VID is an int pasted straight into the where clause, so it needs no quoting.
        Cursor c = db.query(table, null, "VID=" + vid, null, null, null, null);
        // Fails the test on zero rows or on several rows, before moveToFirst runs.
        org.junit.Assert.assertEquals(1, c.getCount());
        c.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return values;
    }

    /** A picture file in the device's DCIM folder, as a picker hands it over. */
    protected static File photo(String name, String content) throws Exception {
        // The parent DCIM folder is made first because it may not exist yet; the content bytes use
        // the platform charset.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), content.getBytes());
        return photo;
    }

    /**
     * An exact 1080 by 4000 measure followed by layout makes a RecyclerView create and attach rows
     * for that height, so getChildAt can find them.
     */
    protected static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    protected static RecyclerView list(View root, int id) {
        RecyclerView r = root.findViewById(id);
        layout(r);
        return r;
    }
}
