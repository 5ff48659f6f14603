/*
 * Drives a home-screen widget that times a session with start, pause, resume and stop, keeping its
 * state in the newest type-16 row of the MAIN table for the child chosen in preferences. Each
 * broadcast first rebuilds state through load, which decodes the row's JSON title into
 * MyRecordTrackSleep, fills the start fields, leftMillis, unic_id and id, and picks which buttons
 * and chronometer state to show. Play and pause then call insert, stop writes a closed record, and
 * a redraw follows through updateWidget. Active time is the stored left total plus the span since
 * the last resume stamp, so every write must come after load in the same broadcast. After each
 * write a SyncBroad broadcast is queued for right away when the device is online, sync is on and
 * premium or access is set.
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
import com.brivovia.android.NotifiStroll;
import com.brivovia.android.R;
import com.brivovia.android.notifi.MyService;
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

/**
 * Fields are filled within one broadcast: onReceive or updateWidget sets context, alarmManager and
 * pendingIntent, and load sets the session fields, before any write method reads them.
 */
public class WidgetStroll extends AppWidgetProvider {

    /**
     * Start date parts as Calendar fields (month 0-based), plus end parts from setEnd; SY == 0
     * marks no start chosen, so setStart falls back to the current time, and each write resets SY
     * to 0.
     */
    private int SY, SM, SD, SH, startMinute, EY, EM, ED, EH, endMinute;
    final String logTag = "myLogs";

    private SQLiteDatabase database;
    Gson gson;
    Type recordType;
    /**
     * startMillis is the start instant resolved by setStart; leftMillis is the active time in ms,
     * read from the record's left value and, while running, extended by the time since the last
     * resume.
     */
    long startMillis, leftMillis = 0;
    private SharedPreferences prefs;

    /**
     * Hours come from integer division by 3,600,000 and minutes from the remainder divided by
     * 60,000, with seconds dropped. Example: 5,400,000 ms gives hours 1 and minutes (5,400,000 -
     * 3,600,000) / 60,000 = 30, so the text is 1, h, 30, min, ago; 1,500,000 ms gives hours 0, so
     * only 25, min, ago is shown.
     */
    private static String elaps_sleep(Context context, long millis) {

        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis - (hours * 60 * 60 * 1000)) / (1000 * 60);

        String min = context.getString(R.string.min), h = context.getString(R.string.h), ago = context.getString(R.string.ago);

        String sleep;

        if (hours > 0) {
            sleep = hours + h + " " + minutes + min + " " + ago;
        } else {
            sleep = minutes + min + " " + ago;
        }

        return sleep;
    }

    /**
     * Reads the newest session row and sets both the shared session fields and the layout to one
     * of three states: running, paused, or idle with the time since the last end. Must run before
     * insert or the stop branch, since they take unic_id, id, descr, leftMillis and the start
     * fields from here. Opens and closes the database itself.
     */
    private void load(Context context, RemoteViews remoteViews) {

        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        gson = new Gson();
        recordType = new TypeToken<MyRecordTrackSleep>() {
        }.getType();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Rows are sorted by TIMESTAMP ascending so moveToLast lands on the newest row for the
        // selected child; rows with DEL = 1 are skipped.
        Cursor cursor = database.query("MAIN", null, "VID=16 AND DEL<>1 AND " +
                        "BABY_ID=?",
                new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");

        if (cursor.moveToLast()) {

            if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                mTrackSleep = gson.fromJson(cursor.getString
                        (cursor.getColumnIndex("TITLE")), recordType);

                // compleat 0 means a session is still open, running or paused; any other value
                // means the last one was closed.
                if (mTrackSleep.compleat == 0) {

                    unic_id = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    Date startDate = null, timeLastStartForCompute = null;

                    // A parse failure only prints the trace: startDate stays null, so the start
                    // fields keep their prior values and setStart falls back to now if SY is still
                    // 0.
                    try {
                        startDate = dateFormat.parse(mTrackSleep.start);
                        if (!mTrackSleep.start_last.equals("")) {
                            timeLastStartForCompute = dateFormat.parse(mTrackSleep.start_last);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // left is the active total stored at the last pause or resume write.
                    leftMillis = mTrackSleep.left;

                    if (startDate != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(startDate.getTime());

                        SY = calendar.get(Calendar.YEAR);
                        SM = calendar.get(Calendar.MONTH);
                        SD = calendar.get(Calendar.DAY_OF_MONTH);
                        startMinute = calendar.get(Calendar.MINUTE);
                        SH = calendar.get(Calendar.HOUR_OF_DAY);
                    }

                    // Recomputes startMillis from the start fields just set; setEnd in the paused
                    // branch depends on it.
                    setStart();
                    Date date = new Date();
                    // proc 1 means running. The time since start_last is added so the chronometer
                    // and a later pause both see the full active time; e.g. left 600,000 and a
                    // resume 120,000 ms ago give leftMillis 720,000.
                    if (mTrackSleep.proc == 1) {
                        if (timeLastStartForCompute != null) {
                            leftMillis = leftMillis + date.getTime() - timeLastStartForCompute.getTime();
                            // A base of elapsedRealtime minus leftMillis makes the chronometer
                            // show leftMillis as already elapsed and keep counting; 720,000 ms
                            // shows 12:00.
                            remoteViews.setChronometer(R.id.chron, SystemClock
                                            .elapsedRealtime() - leftMillis,
                                    null, true);
                            NotifiStroll nf = new NotifiStroll(context, leftMillis, true,
                                    unic_id, 1, prefs.getString("select", ""));

                            remoteViews.setViewVisibility(R.id.play, View.GONE);
                            remoteViews.setViewVisibility(R.id.l_ago, View.GONE);
                            remoteViews.setViewVisibility(R.id.pause, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.l_chron, View.VISIBLE);
                        }
                    } else {
                        // Paused: the end parts become start plus the active time, and the
                        // chronometer is drawn stopped at leftMillis.
                        setEnd();

                        remoteViews.setViewVisibility(R.id.play, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.pause, View.GONE);
                        remoteViews.setViewVisibility(R.id.l_ago, View.GONE);
                        remoteViews.setViewVisibility(R.id.l_chron, View.VISIBLE);
                        remoteViews.setChronometer(R.id.chron, SystemClock
                                        .elapsedRealtime() - leftMillis,
                                null, false);

                        NotifiStroll nf = new NotifiStroll(context, leftMillis,
                                true, unic_id, 0, prefs.getString("select", ""));
                    }

                    descr = cursor.getString(cursor.getColumnIndex("DESCR"));
                    // Column 0 is read as the row id and later passed to MyRecord when this row is
                    // updated.
                    id = cursor.getInt(0);

                    remoteViews.setViewVisibility(R.id.sleep, View.GONE);
                    remoteViews.setViewVisibility(R.id.stop, View.VISIBLE);

                } else {
                    // Closed session: unic_id stays empty, so the next play inserts a new row;
                    // with SY at 0, setStart fills the start fields with the current time.
                    setStart();
                    descr = "";
                    remoteViews.setViewVisibility(R.id.sleep, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.play, View.GONE);
                    remoteViews.setViewVisibility(R.id.pause, View.GONE);
                    remoteViews.setViewVisibility(R.id.stop, View.GONE);

                    Long timeCurrent = Calendar.getInstance().getTimeInMillis();
                    // Milliseconds since the recorded end, turned into text by elaps_sleep.
                    Long ago_ago = timeCurrent - mTrackSleep.l_end;

                    remoteViews.setViewVisibility(R.id.l_ago, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.ago, elaps_sleep(context, ago_ago));
                    remoteViews.setViewVisibility(R.id.l_chron, View.GONE);
                }
            }
        } else {
            // No row for the selected child: show the start button and a fixed label instead of an
            // elapsed time.
            setStart();
            descr = "";
            remoteViews.setViewVisibility(R.id.sleep, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.play, View.GONE);
            remoteViews.setViewVisibility(R.id.pause, View.GONE);
            remoteViews.setViewVisibility(R.id.stop, View.GONE);

            remoteViews.setViewVisibility(R.id.l_ago, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.l_chron, View.GONE);
            remoteViews.setTextViewText(R.id.ago, context.getString(R.string.stroll));
        }
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Uses the stored fields when SY is set, otherwise the current time, then writes the resolved
     * parts back so later writes see a concrete start. Calendar.set keeps the current seconds and
     * milliseconds, so startMillis carries them.
     */
    private void setStart() {

        Calendar calendar = Calendar.getInstance();

        if (SY != 0) calendar.set(SY, SM, SD, SH, startMinute);
        startMillis = calendar.getTimeInMillis();

        SD = calendar.get(Calendar.DAY_OF_MONTH);
        SM = calendar.get(Calendar.MONTH);
        SY = calendar.get(Calendar.YEAR);
        startMinute = calendar.get(Calendar.MINUTE);
        SH = calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * End parts are startMillis plus leftMillis, so setStart must run first; e.g. a start at 10:00
     * with 1,800,000 ms active gives 10:30.
     */
    private void setEnd() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis + leftMillis);
        ED = calendar.get(Calendar.DAY_OF_MONTH);
        EM = calendar.get(Calendar.MONTH);
        EY = calendar.get(Calendar.YEAR);
        endMinute = calendar.get(Calendar.MINUTE);
        EH = calendar.get(Calendar.HOUR_OF_DAY);
    }

    private int id;
    private String descr = "";
    /**
     * Parses start and start_last from stored JSON and formats the stamps written back; both sides
     * must share this pattern or load's parse fails.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Empty means load found no open session; the write paths then insert a new row under a fresh
     * id instead of updating.
     */
    private String unic_id = "";

    /**
     * Closes the session: start comes from the start fields, end is now, and the active total is
     * leftMillis as prepared by load. An open session is updated in place by UNIC_ID; otherwise a
     * closed row is inserted under a new id. Needs load, plus the alarm and context set by
     * onReceive or updateWidget, to have run first.
     */
    private void finish_ses(Context context) {

        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        Date dateStart, dateStop;
        String finalDate, dateStart_2;
        long l_start, l_end_log;

        Calendar calendar = Calendar.getInstance();
        calendar.set(SY, SM, SD, SH, startMinute);
        dateFormat.setCalendar(calendar);
        dateStart = calendar.getTime();
        dateStart_2 = dateFormat.format(dateStart);
        l_start = calendar.getTimeInMillis();

        Calendar calendar2 = Calendar.getInstance();
        dateFormat.setCalendar(calendar2);
        dateStop = calendar2.getTime();
        finalDate = dateFormat.format(dateStop);
        l_end_log = calendar2.getTimeInMillis();

        if (unic_id.equals("")) {

            // A UUID with hyphens removed, 32 hex characters, identifies the row for later
            // updates.
            unic_id = UUID.randomUUID().toString().replaceAll("-", "");
            MyRecordTrackSleep trackSleep = new MyRecordTrackSleep(0L, dateStart_2,
                    l_start, finalDate, l_end_log, leftMillis, 0, dateStart_2, 1);

            MyRecord record = new MyRecord(0, 16, dateStart_2, l_start, gson.toJson(trackSleep), descr, "", 0, 0, 0, 0,
                    prefs.getString("select", ""), unic_id, 0, Constants.android_id, 1);

            ContentValues cv = DB.getContent(record);
            database.insert("MAIN", null, cv);

            // Keeps the in-memory record in step with the row just written.
            mTrackSleep = trackSleep;

        } else {

            MyRecordTrackSleep trackSleep = new MyRecordTrackSleep(0L, dateStart_2,
                    l_start, finalDate,
                    l_end_log, leftMillis, 0, dateStart_2, 1);

            MyRecord record = new MyRecord(id, 16, dateStart_2, l_start, gson.toJson(trackSleep), descr, "", 0, 0, 0, 0,
                    prefs.getString("select", ""), unic_id, 0, Constants.android_id, 1);

            ContentValues cv = DB.getContent(record);
            // Matched by UNIC_ID, so the row load found is the one overwritten.
            database.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
        }

        NotifiStroll nf = new NotifiStroll(context, leftMillis, false, unic_id, 0, prefs.getString("select", ""));

        MyService mf = new MyService(context);
        mf.execute();

        // Resets the start sentinel so a later setStart uses the current time instead of this
        // session's start.
        SY = 0;

        DatabaseManager.getInstance().closeDatabase();

        // A sync is queued only when online, sync is on and premium or access is granted; the
        // alarm time is now, so SyncBroad fires at once, and setting the same PendingIntent again
        // replaces any alarm still pending for it.
        if ((isDeviceOnline() && prefs.getBoolean("sync", false))
                && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                    pendingIntent);
        }
    }

    /**
     * Set by updateWidget and onReceive; isDeviceOnline reads it, so it must be set before any
     * write method runs.
     */
    Context context;

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Writes a play (proc 1) or pause (proc 0) step. A new session inserts a row with no end, zero
     * active time and now as the last-resume stamp. An open one is updated with its original
     * start, the leftMillis computed by load, so a pause stores the time up to now, and now as the
     * new stamp that the next load measures from.
     */
    private void insert(Context context, int proc) {

        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        Date dateStart;
        String finalDate, dateStart_2;
        long l_start;

        Calendar calendar = Calendar.getInstance();
        calendar.set(SY, SM, SD, SH, startMinute);
        dateFormat.setCalendar(calendar);
        dateStart = calendar.getTime();
        dateStart_2 = dateFormat.format(dateStart);
        l_start = calendar.getTimeInMillis();

        Date date = new Date();
        // This stamp is what load later subtracts from the current time while the session runs.
        finalDate = dateFormat.format(date);

        if (unic_id.equals("")) {

            unic_id = UUID.randomUUID().toString().replaceAll("-", "");
            MyRecordTrackSleep trackSleep = new MyRecordTrackSleep(0L, dateStart_2,
                    l_start, "", 0, 0L, proc, finalDate, 0);

            MyRecord record = new MyRecord(0, 16, dateStart_2, l_start, gson.toJson(trackSleep), descr, "", 0, 0, 0, 0,
                    prefs.getString("select", ""), unic_id, 0, Constants.android_id, 1);

            ContentValues cv = DB.getContent(record);
            database.insert("MAIN", null, cv);

            mTrackSleep = trackSleep;

        } else {

            // Start values come from the loaded record rather than the start fields, so the stored
            // start string and millis are kept exactly.
            MyRecordTrackSleep trackSleep = new MyRecordTrackSleep(0L, mTrackSleep.start,
                    mTrackSleep.l_start, "",
                    0, leftMillis, proc, finalDate, 0);

            MyRecord record = new MyRecord(id, 16, dateStart_2, l_start, gson.toJson(trackSleep), descr, "", 0, 0, 0, 0,
                    prefs.getString("select", ""), unic_id, 0, Constants.android_id, 1);

            ContentValues cv = DB.getContent(record);
            database.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
        }

        SY = 0;

        DatabaseManager.getInstance().closeDatabase();

        if ((isDeviceOnline() && prefs.getBoolean("sync", false))
                && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                    pendingIntent);
        }
    }

    /**
     * Decoded from the newest row by load and replaced after a new row is inserted.
     */
    MyRecordTrackSleep mTrackSleep;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    public WidgetStroll() {
    }

    /**
     * Prepares the sync alarm and context for the write methods, fills the layout through load,
     * wires each button to a broadcast back to this class, then pushes the views for this widget
     * id.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {

        this.context = context;

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentSync = new Intent(context, SyncBroad.class);
        // Fixed request code with FLAG_UPDATE_CURRENT, so every call yields the same PendingIntent
        // for SyncBroad.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, intentSync,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_stroll);

        load(context, remoteViews);

        Intent intent = new Intent(context, WidgetStroll.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // Tapping the elapsed label sends a standard update for this widget, which super.onReceive
        // routes to onUpdate.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.l_ago, pIntent);


        // The request code is the widget id, so each widget gets its own PendingIntents, and the
        // actions keep the buttons apart. With flags 0 an existing matching PendingIntent is
        // reused and its extras are not replaced.
        Intent intentplay = new Intent(context, WidgetStroll.class);
        intentplay.setAction("com.brivovia.android.widget.play");
        intentplay.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, appWidgetId,
                intentplay, 0);
        remoteViews.setOnClickPendingIntent(R.id.sleep, pendingIntentPlay);

        Intent intentpause = new Intent(context, WidgetStroll.class);
        intentpause.setAction("com.brivovia.android.widget.pause");
        intentpause.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntentPause = PendingIntent.getBroadcast(context, appWidgetId,
                intentpause, 0);
        remoteViews.setOnClickPendingIntent(R.id.pause, pendingIntentPause);

        Intent intentstop = new Intent(context, WidgetStroll.class);
        intentstop.setAction("com.brivovia.android.widget.stop");
        intentstop.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, appWidgetId,
                intentstop, 0);
        remoteViews.setOnClickPendingIntent(R.id.stop, pendingIntentStop);

        // Same action and request code as intentplay, so this resolves to the same PendingIntent:
        // the start and play buttons both send play.
        Intent intentplay2 = new Intent(context, WidgetStroll.class);
        intentplay2.setAction("com.brivovia.android.widget.play");
        intentplay2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntentPlay2 = PendingIntent.getBroadcast(context, appWidgetId,
                intentplay2, 0);
        remoteViews.setOnClickPendingIntent(R.id.play, pendingIntentPlay2);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onDeleted(Context context, int appWidgetIds[]) {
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
     * super.onReceive dispatches the standard widget broadcasts to the callbacks below; the three
     * custom actions are handled here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        this.context = context;

        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intentSync = new Intent(this.context, SyncBroad.class);
        pendingIntent = PendingIntent.getBroadcast(this.context, 8888888, intentSync,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_stroll);

        // load runs before any write so insert and the stop branch see the current session, active
        // time and row identity.
        load(context, remoteViews);

        // Actions other than play, pause and stop reach only the redraw check below.
        if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.play")) {
            insert(context, 1);
        } else if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.pause")) {
            insert(context, 0);
        } else if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.stop")) {

            // Stop follows the same steps as finish_ses: a closed record with end now and active
            // total leftMillis, then the notification and MyService, the SY reset and the optional
            // sync.
            DatabaseManager.initializeInstance(new DB(context));
            database = DatabaseManager.getInstance().openDatabase();

            Date dateStart, dateStop;
            String finalDate, dateStart_2;
            long l_start, l_end_log;

            Calendar calendar = Calendar.getInstance();
            calendar.set(SY, SM, SD, SH, startMinute);
            dateFormat.setCalendar(calendar);
            dateStart = calendar.getTime();
            dateStart_2 = dateFormat.format(dateStart);
            l_start = calendar.getTimeInMillis();

            Calendar calendar2 = Calendar.getInstance();
            dateFormat.setCalendar(calendar2);
            dateStop = calendar2.getTime();
            finalDate = dateFormat.format(dateStop);
            l_end_log = calendar2.getTimeInMillis();

            if (unic_id.equals("")) {

                unic_id = UUID.randomUUID().toString().replaceAll("-", "");
                MyRecordTrackSleep trackSleep = new MyRecordTrackSleep(0L, dateStart_2, l_start,
                        finalDate, l_end_log, leftMillis, 0, dateStart_2, 1);
                MyRecord record = new MyRecord(0, 16, dateStart_2, l_start, gson.toJson(trackSleep), descr, "",
                        0, 0, 0, 0, prefs.getString("select", ""), unic_id, 0,
                        Constants.android_id, 1);

                ContentValues cv = DB.getContent(record);
                database.insert("MAIN", null, cv);

                mTrackSleep = trackSleep;

            } else {

                MyRecordTrackSleep trackSleep = new MyRecordTrackSleep(0L, dateStart_2, l_start,
                        finalDate, l_end_log, leftMillis, 0, dateStart_2, 1);
                MyRecord record = new MyRecord(id, 16, dateStart_2, l_start, gson.toJson(trackSleep), descr, "",
                        0, 0, 0, 0, prefs.getString("select", ""), unic_id, 0,
                        Constants.android_id, 1);

                ContentValues cv = DB.getContent(record);
                database.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
            }

            NotifiStroll nf = new NotifiStroll(context, leftMillis, false, unic_id, 0, prefs.getString("select", ""));

            MyService myService = new MyService(context);
            myService.execute();

            SY = 0;

            DatabaseManager.getInstance().closeDatabase();

            if ((isDeviceOnline() && prefs.getBoolean("sync", false))
                    && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                        pendingIntent);
            }
        }

        // The custom actions carry the single-id extra; the standard update broadcast carries an
        // id array handled by onUpdate, so this redraw runs after play, pause and stop.
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each listed widget is redrawn, and every updateWidget call reloads the session from the
        // database.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.d(logTag, "onUpdate " + Arrays.toString(appWidgetIds));

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
