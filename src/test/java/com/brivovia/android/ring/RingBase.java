/*
 * Gives the ring tests a shared fixture and shared helpers. Before each test the database
 * singletons are rebuilt and AsyncTasks are made to run inline. The fixture selects and inserts
 * one baby, baby1 named Mia, and turns on the widget preference. The helpers build Intent extras,
 * launch activities and idle the main looper. They also read back the newest MAIN row of a kind
 * with its TITLE parsed as JSON, and find a scheduled alarm by its receiver class. Subclasses rely
 * on resetDb running first, since db is only set there.
 */
package com.brivovia.android.ring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brivovia.android.TestDatabases;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.DatabaseManager2;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;


/** Shared set-up for the core ring tests: fresh database singletons, one baby selected. */
public abstract class RingBase {
    /**
     * Fields are initialised per test instance, after Robolectric has set up the application.
     */
    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    protected SQLiteDatabase db;

    @Before
    public void resetDb() throws Exception {
        // Clears the database singletons first, so DatabaseManager.initializeInstance below starts
        // on an empty database instead of one left by a previous test.
        TestDatabases.reset();
        // Makes every AsyncTask run synchronously on the calling thread, so work started by the
        // code under test has finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Rows inserted with BABY_ID "baby1" belong to the selected baby.
        sp.edit().putString("select", "baby1").putBoolean("widget", true).commit();
        DatabaseManager.initializeInstance(new DB(ctx));
        db = DatabaseManager.getInstance().openDatabase();
        ContentValues baby = new ContentValues();
        baby.put("NAME", "Mia");
        baby.put("UNIC_ID", "baby1");
        // The baby's name is what reminder notifications show as their text.
        db.insert("BABY", null, baby);
    }

    /**
     * Takes alternating key and value arguments. Integer values go in with putInt and Boolean
     * values with putBoolean; any other value is cast to String. For example, ("vid", 10, "ids",
     * "") gives int vid 10 and string ids "". No arguments give an empty Bundle, and an odd count
     * throws at kv[i + 1].
     */
    protected static Bundle extras(Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) b.putInt((String) kv[i], (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof Boolean) b.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else b.putString((String) kv[i], (String) kv[i + 1]);
        }
        return b;
    }

    protected <T extends Activity> T open(Class<T> c, Bundle extras) {
        // setup() takes the activity through create, start and resume. The idle after it runs work
        // the activity posted while starting.
        T a = Robolectric.buildActivity(c, new Intent(ctx, c).putExtras(extras)).setup().get();
        idle();
        return a;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest MAIN row of a kind; the cursor stands on it. */
    protected Cursor row(int vid) {
        // Ordering by id descending puts the most recently inserted row of the kind first, and
        // that includes deleted rows.
        Cursor c = db.rawQuery("SELECT * FROM MAIN WHERE VID=? ORDER BY id DESC", new String[]{"" + vid});
        if (!c.moveToFirst()) throw new AssertionError("no MAIN row with VID " + vid);
        return c;
    }

    protected static String s(Cursor c, String col) {
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    /**
     * TITLE holds the row's details as a JSON object. A row whose TITLE is not JSON makes this
     * throw.
     */
    protected static JSONObject title(Cursor c) throws Exception {
        return new JSONObject(s(c, "TITLE"));
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm whose PendingIntent targets the given receiver class with the given request code (-1: any). */
    protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        // Returns the first scheduled alarm whose saved Intent names the target class as its
        // component, or null if none does. Alarms without a PendingIntent or without an explicit
        // component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent() != null
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(target.getName()))
                return a;
        }
        return null;
    }
}
