/*
 * Runs a home-screen widget that tracks one sleep session for the profile chosen in the "select"
 * preference, stored as a MAIN table row with VID 14 whose TITLE column holds a MyRecordTrackSleep
 * serialized to JSON. Every broadcast reaching onReceive first runs load, which rebuilds the start
 * time fields, the accumulated elapsedMillis, the row's UNIC_ID and the running or paused state
 * from the newest such row. Sleep, play, pause and stop buttons broadcast back to this provider,
 * where insert or the stop branch rewrites the row and refreshes the notification. After each
 * write a sync broadcast is fired if the device is online and sync plus premium or access is
 * enabled, and updateWidget redraws the layout and rebinds the buttons.
 */
package com.brivovia.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.NotifiSleep;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class WidgetSleeping extends AppWidgetProvider {

    final String logTag = "myLogs";

    /**
     * Set by updateWidget and onReceive; isDeviceOnline reads this field, so one of them must run
     * before that check.
     */
    Context context;

    /**
     * Sleep time counted so far in milliseconds; load takes it from track.left and, while running,
     * adds the time since the last state change.
     */
    long elapsedMillis = 0;
    /**
     * Filled by setStart from the start fields; setEnd adds elapsedMillis to it.
     */
    long startMillis;

    /**
     * DESCR of the open record, written back on every rewrite so the note survives; load resets it
     * to "" when no session is open.
     */
    private String comment = "";

    /**
     * First column of the loaded row, passed to MyRecord when an existing session is rewritten;
     * new rows use 0 instead.
     */
    private int recordId = 0;


    /**
     * Created in load together with recordType; insert and the stop path use it, so load has to
     * run before them.
     */
    Gson gson;
    Type recordType;
    /**
     * Broadcast to SyncBroad under request code 8888888 with FLAG_UPDATE_CURRENT, so every rebuild
     * maps to the same PendingIntent.
     */
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    /**
     * Opened through DatabaseManager and closed again by each method around its own reads or
     * writes.
     */
    private SQLiteDatabase database;
    /**
     * Last decoded or written session; the else branch of insert reads its start values.
     */
    MyRecordTrackSleep track;
    /**
     * Formats and parses the stored time strings; setCalendar is called before each format to
     * switch the calendar it renders.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A startYear of 0 means no start time is held, and setStart then falls back to the current
     * time; writers reset it to 0 afterwards.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startMinute;
    private int startHour;

    /**
     * Filled by setEnd from startMillis plus elapsedMillis.
     */
    private int endDay;
    private int endMonth;
    private int endYear;
    private int endMinute;
    private int endHour;

    /**
     * Assigned in load; its "select" value filters rows by BABY_ID and is stored on each written
     * record.
     */
    private SharedPreferences prefs;




    /**
     * Splits millis into whole hours and leftover minutes, dropping seconds. For 5,400,000 ms,
     * hours is 1 and minutes is (5,400,000 − 3,600,000) / 60,000 = 30, giving 1, h, 30, min, ago;
     * under an hour only minutes appear, so 59,999 ms reads as 0 min ago.
     */
    private static String elaps_sleep(Context context, long millis) {
        String result = "";
        int hours = (int) (millis / 3600000);
        int minutes = (int) (millis - (3600000 * hours)) / 60000;
        if (hours > 0) {
            result = hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min) + " " + context.getString(R.string.ago);
        } else {
            result = minutes + context.getString(R.string.min) + " " + context.getString(R.string.ago);
        }
        return result;
    }




    /**
     * Closes the session with the start taken from the start fields and the end set to now. With
     * no unicId a fresh row is inserted, otherwise the row with that UNIC_ID is overwritten; then
     * the notification is refreshed, MyService runs, startYear is cleared and sync may be
     * scheduled. The stop branch of onReceive repeats these steps.
     */
    private void finish_ses(Context context) {

        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        Calendar calendar = Calendar.getInstance();
        // Only year to minute are set, so the seconds and milliseconds of the current time stay in
        // start.
        calendar.set(startYear, startMonth, startDay, startHour, startMinute);
        dateFormat.setCalendar(calendar);
        String l_start = dateFormat.format(calendar.getTime());
        long start = calendar.getTimeInMillis();

        Calendar calendar1 = Calendar.getInstance();
        dateFormat.setCalendar(calendar1);
        String l_end = dateFormat.format(calendar1.getTime());
        long end = calendar1.getTimeInMillis();

        if (unicId.equals("")) {
            // A random UUID without dashes gives a 32-character hex key; later writes find the row
            // through it.
            unicId = UUID.randomUUID().toString().replaceAll("-", "");
            MyRecordTrackSleep myRecordTrackSleep = new MyRecordTrackSleep(0L, l_start,
                    start, l_end, end, elapsedMillis, 0, l_start, 1);
            MyRecord myRecord = new MyRecord(0, 14, l_start,
                    start, gson.toJson(myRecordTrackSleep), comment, "",
                    0, 0, 0, 0, prefs.getString("select", ""), unicId, 0,
                    Constants.android_id,
                    1);

            ContentValues contentValues = DB.getContent(myRecord);
            database.insert("MAIN", null, contentValues);
            track = myRecordTrackSleep;
        } else {

            MyRecordTrackSleep myRecordTrackSleep = new MyRecordTrackSleep(0L, l_start,
                    start, l_end, end, elapsedMillis, 0, l_start, 1);
            MyRecord myRecord = new MyRecord(recordId, 14, l_start,
                    start, gson.toJson(myRecordTrackSleep), comment, "",
                    0, 0, 0, 0, prefs.getString("select", ""), unicId, 0,
                    Constants.android_id,
                    1);

            ContentValues contentValues = DB.getContent(myRecord);
            // Matched on UNIC_ID rather than recordId, so the row first written by insert is
            // rewritten in place.
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{myRecord.unic_id});

        }
        DatabaseManager.getInstance().closeDatabase();

        new NotifiSleep(context, elapsedMillis, false, unicId, 0, prefs.getString("select", ""));

        new com.brivovia.android.notifi.MyService(context).execute();
        startYear = 0;

        // Sync needs a connected network, the "sync" flag, and either "premium" or "access"; an
        // RTC_WAKEUP alarm at the current time makes SyncBroad fire right away.
        if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);

        }
    }


    /**
     * Records a play (proc 1) or pause (proc 0) event, storing l_per, the current time, as the
     * moment of the change. The first call for a session inserts a new row with no elapsed time;
     * later calls rewrite the same row with the current elapsedMillis, from which load resumes
     * counting.
     */
    private void insert(Context context, int proc) {
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        Calendar calendar = Calendar.getInstance();
        calendar.set(startYear, startMonth, startDay, startHour, startMinute);
        dateFormat.setCalendar(calendar);
        String l_start = dateFormat.format(calendar.getTime());
        long start = calendar.getTimeInMillis();

        Date date = new Date();

        String l_per = dateFormat.format(date);


        if (unicId.equals("")) {
            unicId = UUID.randomUUID().toString().replaceAll("-", "");

            MyRecordTrackSleep myRecordTrackSleep = new MyRecordTrackSleep(0L, l_start,
                    start, "", 0, 0L, proc, l_per, 0);
            MyRecord myRecord = new MyRecord(0, 14, l_start,
                    start, gson.toJson(myRecordTrackSleep), comment, "",
                    0, 0, 0, 0, prefs.getString("select", ""), unicId, 0,
                    Constants.android_id,
                    1);

            ContentValues contentValues = DB.getContent(myRecord);
            database.insert("MAIN", null, contentValues);
            track = myRecordTrackSleep;
        } else {

            // Start values come from track rather than the start fields, so the session keeps the
            // start it was first stored with.
            MyRecordTrackSleep myRecordTrackSleep = new MyRecordTrackSleep(0L, track.start, track.l_start,
                    "", 0, elapsedMillis, proc, l_per, 0);

            MyRecord myRecord = new MyRecord(recordId, 14, l_start,
                    start, gson.toJson(myRecordTrackSleep), comment, "",
                    0, 0, 0, 0, prefs.getString("select", ""), unicId, 0,
                    Constants.android_id,
                    1);

            ContentValues contentValues = DB.getContent(myRecord);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{myRecord.unic_id});

        }
        // Cleared so that the next setStart defaults to now unless load restores a stored start.
        startYear = 0;

        DatabaseManager.getInstance().closeDatabase();


        if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);

        }
    }


    private String unicId = "";


    /**
     * Reads the non-deleted VID 14 rows of the selected profile ordered by TIMESTAMP and inspects
     * only the last one. An open session (compleat 0) restores state and shows stop plus play or
     * pause; a finished one shows how long ago it ended; no rows shows the sleep prompt. A last
     * row with an empty TITLE leaves the views as they are.
     */
    private void load(Context context, RemoteViews remoteViews) {
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        gson = new Gson();
        recordType = new TypeToken<MyRecordTrackSleep>() {
        }.getType();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Cursor c = database.query("MAIN", null, "VID=14 AND DEL<>1 AND BABY_ID=?", new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
        if (c.moveToLast()) {

            if (!c.getString(c.getColumnIndex("TITLE")).equals("")) {


                track = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), recordType);
                if (track.compleat == 0) {
                    unicId = c.getString(c.getColumnIndex("UNIC_ID"));

                    Date d_start = null;
                    Date last_date = null;

                    // A parse failure is only printed; d_start stays null and the start fields
                    // keep their earlier values.
                    try {
                        d_start = dateFormat.parse(track.start);
                        if (!track.start_last.equals("")) {
                            last_date = dateFormat.parse(track.start_last);

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    elapsedMillis = track.left;
                    if (d_start != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(d_start.getTime());
                        startYear = calendar.get(Calendar.YEAR);
                        startMonth = calendar.get(Calendar.MONTH);
                        startDay = calendar.get(Calendar.DAY_OF_MONTH);
                        startMinute = calendar.get(Calendar.MINUTE);
                        startHour = calendar.get(Calendar.HOUR_OF_DAY);
                    }
                    // Turns the restored fields into startMillis; if nothing was restored and
                    // startYear is 0, the start becomes now.
                    setStart();


                    Date date2;

                    date2 = new Date();

                    // While running, time since start_last is added. Example: left 600,000 and
                    // start_last 120,000 ms ago give 720,000, so the chronometer base is
                    // elapsedRealtime − 720,000, showing 12:00 and counting on.
                    if (track.proc == 1) {
                        if (!track.start_last.equals("")) {
                            elapsedMillis = elapsedMillis + date2.getTime() - last_date.getTime();
                            remoteViews.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - elapsedMillis, null, true);
                            new NotifiSleep(context, elapsedMillis, true, unicId, 1, prefs.getString("select", ""));
                            remoteViews.setViewVisibility(R.id.play, View.GONE);
                            remoteViews.setViewVisibility(R.id.l_ago, View.GONE);
                            remoteViews.setViewVisibility(R.id.pause, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.l_chron, View.VISIBLE);
                        }
                    } else {

                        // Paused: the chronometer is set with its last argument false, so it shows
                        // the stored elapsed time without advancing.
                        setEnd();
                        remoteViews.setViewVisibility(R.id.play, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.pause, View.GONE);
                        remoteViews.setViewVisibility(R.id.l_ago, View.GONE);
                        remoteViews.setViewVisibility(R.id.l_chron, View.VISIBLE);
                        remoteViews.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - elapsedMillis, null, false);
                        new NotifiSleep(context, elapsedMillis, true, unicId, 0, prefs.getString("select", ""));

                    }
                    comment = c.getString(c.getColumnIndex("DESCR"));
                    // The row's first column is taken as the id reused by later MyRecord rewrites.
                    recordId = c.getInt(0);
                    remoteViews.setViewVisibility(R.id.sleep, View.GONE);
                    remoteViews.setViewVisibility(R.id.stop, View.VISIBLE);


                } else {

                    setStart();
                    comment = "";

                    remoteViews.setViewVisibility(R.id.sleep, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.play, View.GONE);
                    remoteViews.setViewVisibility(R.id.pause, View.GONE);
                    remoteViews.setViewVisibility(R.id.stop, View.GONE);
                    Calendar calendar = Calendar.getInstance();
                    // Milliseconds since the stored end; a session that ended 90 minutes ago gives
                    // 5,400,000 and the text 1 h 30 min ago.
                    Long l_start = calendar.getTimeInMillis() - track.l_end;

                    remoteViews.setViewVisibility(R.id.l_ago, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.ago
                            , elaps_sleep(context, l_start));


                    remoteViews.setViewVisibility(R.id.l_chron, View.GONE);
                }
            }

        } else {
            // No matching rows: only the sleep prompt is offered.
            setStart();
            comment = "";
            remoteViews.setViewVisibility(R.id.sleep, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.play, View.GONE);
            remoteViews.setViewVisibility(R.id.pause, View.GONE);
            remoteViews.setViewVisibility(R.id.stop, View.GONE);
            remoteViews.setViewVisibility(R.id.l_ago, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.l_chron, View.GONE);

            remoteViews.setTextViewText(R.id.ago
                    , context.getString(R.string.sleep));

        }

        // The cursor is closed before the shared database handle is released.
        c.close();
        DatabaseManager.getInstance().closeDatabase();


    }

    /**
     * End is derived as start plus counted sleep, not as the current time, so paused gaps are left
     * out.
     */
    private void setEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis + elapsedMillis);
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        endMonth = calendar.get(Calendar.MONTH);
        endYear = calendar.get(Calendar.YEAR);
        endMinute = calendar.get(Calendar.MINUTE);
        endHour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Keeps a restored start when startYear is nonzero, otherwise takes now, then normalizes every
     * start field and startMillis from that calendar.
     */
    private void setStart() {
        Calendar calendar = Calendar.getInstance();
        if (startYear != 0) {
            calendar.set(startYear, startMonth, startDay, startHour, startMinute);
        }
        startMillis = calendar.getTimeInMillis();
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        startMonth = calendar.get(Calendar.MONTH);
        startYear = calendar.get(Calendar.YEAR);
        startMinute = calendar.get(Calendar.MINUTE);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);
    }


    /**
     * Rebuilds the layout through load, then binds every button. All four PendingIntents use
     * widgetID as request code but differ in action, so each is a separate PendingIntent; with
     * flags 0 an existing match is reused as it is.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int widgetID) {

        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 8888888,
                new Intent(context, SyncBroad.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_sleep);


        load(context, remoteViews);


        // Tapping the ago label sends a standard update for this widget, which redraws it and
        // refreshes the elapsed text.
        Intent intentupdate = new Intent(context, WidgetSleeping.class);
        intentupdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] idArray2 = new int[]{widgetID};
        intentupdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray2);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                widgetID, intentupdate, 0);
        remoteViews.setOnClickPendingIntent(R.id.l_ago, pendingIntent);


        Intent intent = new Intent(context, WidgetSleeping.class);
        intent.setAction("com.brivovia.android.widget.play");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.sleep, pIntent);


        intent = new Intent(context, WidgetSleeping.class);
        intent.setAction("com.brivovia.android.widget.pause");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.pause, pIntent);


        intent = new Intent(context, WidgetSleeping.class);
        intent.setAction("com.brivovia.android.widget.stop");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.stop, pIntent);




        // Play and the sleep button send the same action, so starting a session and resuming one
        // both go through insert with proc 1.
        intent = new Intent(context, WidgetSleeping.class);
        intent.setAction("com.brivovia.android.widget.play");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.play, pIntent);


        // Replaces the widget's whole view with this freshly built set.
        appWidgetManager.updateAppWidget(widgetID, remoteViews);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    public boolean isDeviceOnline() {


        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(logTag, "onDeleted " + Arrays.toString(appWidgetIds));

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(logTag, "onDisabled");

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Log.d(logTag, "onEnabled");
    }

    /**
     * super.onReceive dispatches standard widget broadcasts such as updates to onUpdate. State is
     * reloaded here on every broadcast before any action is handled, since the provider reads all
     * of it from the database rather than keeping it between broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(this.context, 8888888,
                new Intent(this.context, SyncBroad.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_sleep);
        load(context, remoteViews);


        // Start or resume: insert creates the row if no session is open, otherwise records a
        // running state.
        if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.play")) {

            insert(context, 1);

            new NotifiSleep(context, elapsedMillis, true, unicId, 1, prefs.getString("select", ""));

        } else {

            if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.pause")) {


                insert(context, 0);
                new NotifiSleep(context, elapsedMillis, true, unicId, 0, prefs.getString("select", ""));


            } else {

                // Stop writes the session as finished, with the same steps as finish_ses.
                if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.stop")) {


                    DatabaseManager.initializeInstance(new DB(context));
                    database = DatabaseManager.getInstance().openDatabase();

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(startYear, startMonth, startDay, startHour, startMinute);
                    dateFormat.setCalendar(calendar);
                    String l_start = dateFormat.format(calendar.getTime());
                    long start = calendar.getTimeInMillis();

                    Calendar calendar1 = Calendar.getInstance();
                    dateFormat.setCalendar(calendar1);
                    String l_end = dateFormat.format(calendar1.getTime());
                    long end = calendar1.getTimeInMillis();

                    if (unicId.equals("")) {
                        unicId = UUID.randomUUID().toString().replaceAll("-", "");
                        MyRecordTrackSleep myRecordTrackSleep = new MyRecordTrackSleep(0L, l_start,
                                start, l_end, end, elapsedMillis, 0, l_start, 1);
                        MyRecord myRecord = new MyRecord(0, 14, l_start,
                                start, gson.toJson(myRecordTrackSleep), comment, "",
                                0, 0, 0, 0, prefs.getString("select", ""), unicId, 0,
                                Constants.android_id,
                                1);

                        ContentValues contentValues = DB.getContent(myRecord);
                        database.insert("MAIN", null, contentValues);
                        track = myRecordTrackSleep;
                    } else {

                        MyRecordTrackSleep myRecordTrackSleep = new MyRecordTrackSleep(0L, l_start,
                                start, l_end, end, elapsedMillis, 0, l_start, 1);
                        MyRecord myRecord = new MyRecord(recordId, 14, l_start,
                                start, gson.toJson(myRecordTrackSleep), comment, "",
                                0, 0, 0, 0, prefs.getString("select", ""), unicId, 0,
                                Constants.android_id,
                                1);

                        ContentValues contentValues = DB.getContent(myRecord);
                        database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{myRecord.unic_id});

                    }
                    DatabaseManager.getInstance().closeDatabase();

                    new NotifiSleep(context, elapsedMillis, false, unicId, 0, prefs.getString("select", ""));

                    new com.brivovia.android.notifi.MyService(context).execute();
                    startYear = 0;

                    if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);

                    }
                }
            }
        }


        // Only the button actions carry EXTRA_APPWIDGET_ID; standard updates carry
        // EXTRA_APPWIDGET_IDS instead, so widgetID stays invalid here and onUpdate does the
        // redraw.
        Bundle extras = intent.getExtras();
        int widgetID = 0;
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
            updateWidget(context,
                    AppWidgetManager.getInstance(context), widgetID);
        }


    }

    /**
     * Redraws each listed widget; every updateWidget call reloads state from the database.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(logTag, "onUpdate " + Arrays.toString(appWidgetIds));
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }

    }

}
