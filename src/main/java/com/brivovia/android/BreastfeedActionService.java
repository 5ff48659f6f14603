/*
 * Handles broadcasts that change a timer stored as JSON in the TITLE column of one MAIN row. There
 * are three kinds: a two-sided feeding timer with left and right totals, a single-total timer
 * shared by sleep and stroll rows, and an activity timer. onReceive finds the row by the "ids"
 * extra, decodes TITLE into the record class the "action" extra selects, copies the other columns
 * into fields, then dispatches on action to a helper or an inline block. Each path rewrites the
 * row through DB.getContent, broadcasts com.brivovia.RESPONSE2, rebuilds the matching notification
 * and asks the affected widgets to redraw. The helpers depend on fields that lookup filled, so
 * they only work after it within the same onReceive call. Last, when the device is online and
 * preferences allow it, an alarm for SyncBroad is set for the current time.
 */
package com.brivovia.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordTrackActivity;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.brivovia.android.widget.WidgetFeeding;
import com.brivovia.android.widget.WidgetSleeping;
import com.brivovia.android.widget.WidgetStroll;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * All working state lives in instance fields set during onReceive; the private helpers take almost
 * nothing as arguments and read the row identity, decoded record and extras from these fields.
 */
public class BreastfeedActionService extends BroadcastReceiver {
    private Gson gson;
    Context context;
    private SQLiteDatabase database;
    /**
     * Read from column 0 of the looked-up row and passed back as the first MyRecord argument, so
     * the rewritten row keeps the same id.
     */
    private int recordId;
    /**
     * recordDate and timestamp come from the DAT and TIMESTAMP columns and are written back
     * unchanged by every helper, so updating a timer never moves the row in time.
     */
    String recordDate;
    long timestamp;
    String description;
    String babyId;
    /**
     * First the "ids" extra, then overwritten with the UNIC_ID column of the matched row; every
     * update uses it as the WHERE key.
     */
    String uniqueId;
    /**
     * Kept so the helpers can read "baby_id" for the notifications they post after the update.
     */
    private Bundle extras;
    /**
     * Only one of these three is decoded per broadcast, chosen by the action number; the other two
     * stay null for that call.
     */
    MyRecordTrackBreast breastRecord;
    MyRecordTrackSleep sleepRecord;
    MyRecordTrackActivity activityRecord;
    /**
     * Gson needs a java.lang.reflect.Type for fromJson; these are built from anonymous TypeToken
     * subclasses on each broadcast.
     */
    Type breastType, sleepType;
    Type activityType;
    private int lastBreast;
    private SharedPreferences preferences;
    private AlarmManager alarmManager;
    /**
     * Built in onReceive and used only at the end, when the sync alarm is set.
     */
    private PendingIntent pendingIntent;
    final String logTag = "myLogs";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before the null check because isDeviceOnline and every helper read this field
        // instead of taking the Context as a parameter.
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, SyncBroad.class);
        // A fixed request code combined with FLAG_UPDATE_CURRENT yields the same PendingIntent on
        // every broadcast, so a later AlarmManager.set replaces any sync alarm still pending
        // instead of adding a second one.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A null intent leaves before any database work; the preference and alarm objects above
        // are built and simply dropped.
        if (intent == null)
            return;
        extras = intent.getExtras();
        gson = new Gson();
        breastType = new TypeToken<MyRecordTrackBreast>() {
        }.getType();
        sleepType = new TypeToken<MyRecordTrackSleep>() {
        }.getType();
        activityType = new TypeToken<MyRecordTrackActivity>() {
        }.getType();

        // Must run before the DatabaseManager.getInstance() calls below and in the helpers, which
        // use the instance set here.
        DatabaseManager.initializeInstance(new DB(context));
        // Bundle.getInt returns 0 when the key is missing, so a broadcast without "action" (or
        // with 0) does nothing further, not even the sync scheduling at the end.
        if (extras.getInt("action") != 0) {

            uniqueId = extras.getString("ids");
                database = DatabaseManager.getInstance().openDatabase();
                // Rows come back ordered by TIMESTAMP and only the first is read, so if several
                // rows share one UNIC_ID the earliest one supplies the data.
                Cursor cursor = database.query("MAIN", null, " UNIC_ID=?", new String[]{uniqueId}, null, null, "TIMESTAMP");
                if (cursor.moveToFirst()) {
                    uniqueId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    // With an empty TITLE none of the fields below are filled: the decoded record
                    // stays null and the ids stay 0 or null for the rest of the call.
                    if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                        // Actions 1 to 3 decode a feeding record, 4 to 7 a sleep record (used for
                        // both sleep and stroll rows), and 8 and 9 an activity record; any other
                        // nonzero action decodes nothing.
                        if (extras.getInt("action") == 1 || extras.getInt("action") == 2 || extras.getInt("action") == 3) {
                            breastRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), breastType);
                        }
                        if (extras.getInt("action") == 4 || extras.getInt("action") == 5 || extras.getInt("action") == 6 || extras.getInt("action") == 7) {
                            sleepRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), sleepType);
                        }
                        if (extras.getInt("action") == 8 || extras.getInt("action") == 9) {
                            activityRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), activityType);
                        }
                        description = cursor.getString(cursor.getColumnIndex("DESCR"));
                        babyId = cursor.getString(cursor.getColumnIndex("BABY_ID"));
                        // Column 0 is taken by position rather than by name, so it depends on the
                        // table's first column being the row id.
                        recordId = cursor.getInt(0);
                        recordDate = cursor.getString(cursor.getColumnIndex("DAT"));
                        timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                    }
                }
                // Cursor and database are both closed before any write; each helper reopens the
                // database for its own update and closes it again.
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();


            // Action 3 switches sides. A side of 0 does nothing, 1 passes 1, and any other nonzero
            // value is treated as side 2.
            if (extras.getInt("action") == 3) {
                if (extras.getInt("side") != 0) {
                    if (extras.getInt("side") == 1) {
                        insert(1,1);
                    } else {
                        insert(2,1);
                    }
                }
            } else {

                // Action 2 finishes the feeding session inline: it banks any running time, marks
                // the record ended, then refreshes the notification, widgets and MyService.
                if (extras.getInt("action") == 2) {
                    Date date = null;
                    try {
                        date = new Date();
                        String currentDateString = SDF.format(date);
                        long currentLong = date.getTime();


                        Date date1;
                        // start_last is stored in SDF's second-precision format, so a malformed
                        // value throws ParseException here and jumps to the catch.
                        date1 = SDF.parse(breastRecord.start_last);

                        Date date2 = new Date();

                        // proc 1 marks a running clock, whose time since start_last goes to the
                        // side in last_breast: 1 selects left, any other value right. Example:
                        // left 60000, last_breast 1, start_last 10:00:00 and now 10:02:00 give
                        // left 180000.
                        if (breastRecord.proc == 1) {
                            if (breastRecord.last_breast != 1) {
                                left = breastRecord.left;
                                right = breastRecord.right + date2.getTime() - date1.getTime();
                            } else {
                                left = breastRecord.left + date2.getTime() - date1.getTime();
                                right = breastRecord.right;
                            }
                        } else {
                            left = breastRecord.left;
                            right = breastRecord.right;
                        }

                        // The ended record gets the current time as its fourth and fifth
                        // arguments, proc 0 and a final argument of 1, while the in-progress
                        // helpers pass "", 0 and 0 there. Its start slots are filled from the
                        // row's DAT and TIMESTAMP.
                        MyRecordTrackBreast updatedRecord = new MyRecordTrackBreast(0L, recordDate, timestamp, currentDateString,
                                currentLong, left, right, breastRecord.last_breast, 0, currentDateString, 1);
                        // Type 10 marks a feeding row; the same code is used by every feeding
                        // update, so the row's type stays stable across the session.
                        MyRecord record = new MyRecord(recordId, 10, recordDate, timestamp,
                                gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
                        database = DatabaseManager.getInstance().openDatabase();
                        ContentValues contentValues = DB.getContent(record);
                        // This is an update keyed by UNIC_ID, so if no row matches nothing is
                        // written and no error is raised.
                        database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
                        DatabaseManager.getInstance().closeDatabase();

                        Intent intent1 = new Intent();
                        // Finishing paths send EXTRA_OUT "1" on this broadcast; the start, pause
                        // and switch paths send "0", so a listener can tell a closed session from
                        // a change to a running one.
                        intent1.setAction("com.brivovia.RESPONSE2");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra("EXTRA_OUT", "1");
                        context.sendBroadcast(intent1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The false argument marks the notification as no longer running; every
                    // in-progress path passes true.
                    NotifiBreastfeed notifiBreastfeed = new NotifiBreastfeed(context, right, false, lastBreast, uniqueId, 0, extras.getString("baby_id"));


                    // ACTION_APPWIDGET_UPDATE with the ids of every placed WidgetFeeding instance
                    // makes that provider redraw them; with none placed the id array is empty.
                    Intent widget_intent = new Intent(context, WidgetFeeding.class);
                    widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                            AppWidgetManager.getInstance(context).getAppWidgetIds(
                                    new ComponentName(context, WidgetFeeding.class)));
                    MyService my = new MyService(context);
                    my.execute();
                    context.sendBroadcast(widget_intent);


                    // MyProvider2 is refreshed on every path that changes a record, whatever the
                    // timer kind.
                    Intent widget_intent2 = new Intent(context, MyProvider2.class);
                    widget_intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    widget_intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                            AppWidgetManager.getInstance(context).getAppWidgetIds(
                                    new ComponentName(context, MyProvider2.class)));
                    context.sendBroadcast(widget_intent2);
                } else {
                    // Action 1 is play or pause. A "play" extra of 1 calls the helper with 0,
                    // which banks the elapsed time and stores proc 0. Any other value stores proc
                    // 1 with start_last reset to now and leaves the totals unchanged.
                    if (extras.getInt("action") == 1) {
                        if (extras.getInt("play") == 1) {
                            insert_play_pause(extras.getInt("side"), 0);
                            // Built after the helper returns so left and right hold the new
                            // totals; side 1 shows the left total and any other side the right.
                            // The sixth argument mirrors the proc the helper stored.
                            NotifiBreastfeed notifiBreastfeed = new NotifiBreastfeed(context, extras.getInt("side") == 1 ? left : right, true, extras.getInt("side"), uniqueId, 0, extras.getString("baby_id"));

                        } else {
                            insert_play_pause(extras.getInt("side"), 1);
                            NotifiBreastfeed notifiBreastfeed = new NotifiBreastfeed(context, extras.getInt("side") == 1 ? left : right, true, extras.getInt("side"), uniqueId, 1, extras.getString("baby_id"));

                        }
                    } else {
                        // Action 4 is play or pause for the sleep timer, stored with row type 14.
                        if (extras.getInt("action") == 4) {
                            if (extras.getInt("play") == 1) {
                                insert_play_pause_sleep(0, 14);
                                // left holds the single sleep total the helper just computed.
                                NotifiSleep notifiBreastfeed = new NotifiSleep(context, left, true, uniqueId, 0, extras.getString("baby_id"));

                            } else {
                                insert_play_pause_sleep(1, 14);
                                NotifiSleep notifiBreastfeed = new NotifiSleep(context, left, true, uniqueId, 1, extras.getString("baby_id"));

                            }
                        } else {
                            // Action 5 ends the sleep session; action 7 below ends a stroll
                            // through the same helper with type 16.
                            if (extras.getInt("action") == 5) {
                                finish_ses_sleep(14);
                            } else {
                                // Action 6 reuses the sleep helper with type 16, because actions 4
                                // to 7 all decode TITLE as a sleep record.
                                if (extras.getInt("action") == 6) {
                                    if (extras.getInt("play") == 1) {
                                        insert_play_pause_sleep(0, 16);
                                        NotifiStroll notifi_fast_stroll = new NotifiStroll(context, left, true, uniqueId, 0, extras.getString("baby_id"));

                                    } else {
                                        insert_play_pause_sleep(1, 16);
                                        NotifiStroll notifi_fast_stroll = new NotifiStroll(context, left, true, uniqueId, 1, extras.getString("baby_id"));

                                    }
                                } else {

                                    if (extras.getInt("action") == 7) {
                                        finish_ses_sleep(16);
                                    } else {
                                        // Action 8 is play or pause for an activity; the "vids"
                                        // extra is passed through and stored as the record's last
                                        // constructor argument.
                                        if (extras.getInt("action") == 8) {
                                            if (extras.getInt("play") == 1) {
                                                insert_play_pause_activ(0, extras.getInt("vids"));
                                                NotifiActivity notifi_fast_stroll = new NotifiActivity(context, left, true, uniqueId, 0, extras.getString("baby_id"), extras.getInt("vids"));

                                            } else {
                                                insert_play_pause_activ(1, extras.getInt("vids"));
                                                NotifiActivity notifi_fast_stroll = new NotifiActivity(context, left, true, uniqueId, 1, extras.getString("baby_id"), extras.getInt("vids"));

                                            }
                                        } else {

                                            if (extras.getInt("action") == 9) {
                                                //finish activity
                                                try {
                                                    // Action 9 finishes an activity session inline; it
                                                    // ends now, as a sleep does.
                                                    Date date = new Date();
                                                    String currentDateString = SDF.format(date);
                                                    date.getTime();


                                                    Date date1;
                                                    // activityRecord is null unless the action was 8 or
                                                    // 9 and TITLE was non-empty; then the dereference
                                                    // throws and the catch skips the write.
                                                    date1 = SDF.parse(activityRecord.start_last);

                                                    Date date2 = new Date();

                                                    // As with feeding, proc 1 means the clock was
                                                    // running, so the time since start_last is added to
                                                    // the single total.
                                                    if (activityRecord.proc == 1) {
                                                        left = activityRecord.left + date2.getTime() - date1.getTime();
                                                    } else {
                                                        left = activityRecord.left;
                                                    }

                                                    // Unlike the feeding finish, the start slots keep
                                                    // the record's own start and l_start. The ended
                                                    // record gets now in its end slots, proc 0, a final
                                                    // flag 1, and the current "vids" extra.
                                                    MyRecordTrackActivity updatedRecord = new MyRecordTrackActivity(0L, activityRecord.start,
                                                            activityRecord.l_start, currentDateString, date.getTime(), left, 0, currentDateString, 1, extras.getInt("vids"));
                                                    // Type 18 marks an activity row, the same code the
                                                    // activity play and pause helper writes.
                                                    MyRecord record = new MyRecord(recordId, 18, recordDate, timestamp,
                                                            gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
                                                    database = DatabaseManager.getInstance().openDatabase();
                                                    ContentValues contentValues = DB.getContent(record);
                                                    database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
                                                    DatabaseManager.getInstance().closeDatabase();

                                                    Intent intent1 = new Intent();
                                                    intent1.setAction("com.brivovia.RESPONSE2");
                                                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                                    intent1.putExtra("EXTRA_OUT", "1");
                                                    context.sendBroadcast(intent1);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // Runs after the try, so the stopped notification is
                                                // posted even when the write failed.
                                                NotifiActivity notifi_fast_stroll = new NotifiActivity(context, right, false, uniqueId, 0, extras.getString("baby_id"), 0);

                                                // Activities have no widget of their own here, so
                                                // only MyService and the MyProvider2 widgets are
                                                // updated.
                                                MyService my = new MyService(context);
                                                my.execute();
                                                Intent widget_intent = new Intent(context, MyProvider2.class);
                                                widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                                widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                                        AppWidgetManager.getInstance(context).getAppWidgetIds(
                                                                new ComponentName(context, MyProvider2.class)));
                                                context.sendBroadcast(widget_intent);
                                            }

                                        }

                                    }

                                }

                            }

                        }
                    }
                }
            }


            // All three checks must pass. The "sync", "premium" and "access" preferences default
            // to false, so a device without them saved never schedules a sync from here.
            if (isDeviceOnline()) {
                if (preferences.getBoolean("sync", false)) {
                    if (preferences.getBoolean("premium", false) || preferences.getBoolean("access", false)) {
                        Calendar calendar = Calendar.getInstance();
                        // The trigger time is the current moment, so the alarm fires at once and
                        // delivers the SyncBroad broadcast, waking the device if it is asleep.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                }
            }
        }
    }

    private static void someTask() {

    }

    /**
     * Returns true only when there is an active network and it reports connected; with no active
     * network getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Running totals in milliseconds. The helpers write them and onReceive reads them afterwards
     * for the notification it posts. The sleep, stroll and activity paths only set left.
     */
    long left, right;
    /**
     * Every timestamp in the JSON goes through this second-precision pattern. The milliseconds of
     * start_last are lost when it is written, so the next elapsed time counts from the start of
     * that second.
     */
    SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private void finish_ses() {

        try {
            Date date = new Date();
            String currentDateString = SDF.format(date);
            long currentLong = date.getTime();


            Date date1;
            date1 = SDF.parse(breastRecord.start_last);

            Date date2 = new Date();

            if (breastRecord.proc == 1) {
                if (breastRecord.last_breast != 1) {
                    left = breastRecord.left;
                    right = breastRecord.right + date2.getTime() - date1.getTime();
                } else {
                    left = breastRecord.left + date2.getTime() - date1.getTime();
                    right = breastRecord.right;
                }
            } else {
                left = breastRecord.left;
                right = breastRecord.right;
            }

            MyRecordTrackBreast updatedRecord = new MyRecordTrackBreast(0L, recordDate, timestamp, currentDateString,
                    currentLong, left, right, breastRecord.last_breast, 0, currentDateString, 1);
            MyRecord record = new MyRecord(recordId, 10, recordDate, timestamp,
                    gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = DB.getContent(record);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
            DatabaseManager.getInstance().closeDatabase();

            Intent intent1 = new Intent();
            intent1.setAction("com.brivovia.RESPONSE2");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra("EXTRA_OUT", "1");
            context.sendBroadcast(intent1);
        } catch (Exception e) {
            e.printStackTrace();
        }


        NotifiBreastfeed notifiBreastfeed = new NotifiBreastfeed(context, right, false, lastBreast, uniqueId, 0, extras.getString("baby_id"));


        Intent widget_intent = new Intent(context, WidgetFeeding.class);
        widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(
                        new ComponentName(context, WidgetFeeding.class)));
        MyService my = new MyService(context);
        my.execute();
        context.sendBroadcast(widget_intent);


        Intent widget_intent2 = new Intent(context, MyProvider2.class);
        widget_intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widget_intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(
                        new ComponentName(context, MyProvider2.class)));
        context.sendBroadcast(widget_intent2);
    }

    /**
     * Closes the running segment on last_breast and switches to the other breast. The record keeps
     * its proc and start_last is set to now. Everything is inside the try, so a parse
     * failure also skips the notification and widget refresh.
     */
    private void insert(int last_breast, int proc) {
        try {
            Date date1;
            date1 = SDF.parse(breastRecord.start_last);
            // The side the record will show as current after the switch: the opposite of the side
            // passed in.
            int last_breastic;

            Date date2 = new Date();
            String currentDateString = SDF.format(date2);
            // Time is banked only when the stored proc says the clock was running. Example:
            // start_last 10:00:00 and now 10:01:00 give 60000; with proc 0 the totals stay as they
            // were.
            long elapsed = breastRecord.proc == 1 ? date2.getTime() - date1.getTime() : 0;
            // Side 1 banks onto left and switches to 2; any other value banks onto right and
            // switches to 1. Example: left 120000, right 30000, 60000 elapsed, side 1 gives left
            // 180000, right 30000, current side 2.
            if (last_breast == 1) {
                last_breastic = 2;
                left = breastRecord.left + elapsed;
                right = breastRecord.right;
            } else {
                last_breastic = 1;
                left = breastRecord.left;
                right = breastRecord.right + elapsed;
            }
            // The fourth and fifth arguments are "" and 0 and the final one is 0, marking the
            // session as still open. Resetting start_last to now means the next banking counts
            // only from this switch.
            MyRecordTrackBreast updatedRecord = new MyRecordTrackBreast(0L, breastRecord.start,
                    breastRecord.l_start, "", 0, left, right, last_breastic, breastRecord.proc, currentDateString, 0);
            MyRecord record = new MyRecord(recordId, 10, recordDate, timestamp,
                    gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = DB.getContent(record);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
            DatabaseManager.getInstance().closeDatabase();

            Intent intent1 = new Intent();
            intent1.setAction("com.brivovia.RESPONSE2");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra("EXTRA_OUT", "0");
            context.sendBroadcast(intent1);
            Log.e("dfdsf", "sdfdfs");

            // The notification shows the total of the side just switched to, with the stored proc,
            // so a paused session stays shown as paused.
            if (last_breast == 1) {
                NotifiBreastfeed notifiBreastfeed = new NotifiBreastfeed(context, right, true, 2, uniqueId, breastRecord.proc, extras.getString("baby_id"));

            } else {
                NotifiBreastfeed notifiBreastfeed = new NotifiBreastfeed(context, left, true, 1, uniqueId, breastRecord.proc, extras.getString("baby_id"));
            }

            Intent widget_intent = new Intent(context, WidgetFeeding.class);
            widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, WidgetFeeding.class)));
            context.sendBroadcast(widget_intent);


            Intent widget_intent2 = new Intent(context, MyProvider2.class);
            widget_intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, MyProvider2.class)));
            context.sendBroadcast(widget_intent2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Banks or resumes one side. With play 0 the time since start_last is added to last_breast's
     * total (1 is left, otherwise right). With any other play value the totals are kept and only
     * start_last moves to now.
     */
    private void insert_play_pause(int last_breast, int play) {
        try {
            Date date1;
            date1 = SDF.parse(breastRecord.start_last);

            Date date2 = new Date();
            String currentDateString = SDF.format(date2);

            if (play == 0) {
                if (last_breast == 1) {
                    left = breastRecord.left + date2.getTime() - date1.getTime();
                    right = breastRecord.right;
                } else {
                    left = breastRecord.left;
                    right = breastRecord.right + date2.getTime() - date1.getTime();
                }
            } else {
                left = breastRecord.left;
                right = breastRecord.right;
            }

            MyRecordTrackBreast updatedRecord = new MyRecordTrackBreast(0L, breastRecord.start,
                    breastRecord.l_start, "", 0, left, right, last_breast, play, currentDateString, 0);
            MyRecord record = new MyRecord(recordId, 10, recordDate, timestamp,
                    gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = DB.getContent(record);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
            DatabaseManager.getInstance().closeDatabase();
            Intent intent1 = new Intent();
            intent1.setAction("com.brivovia.RESPONSE2");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra("EXTRA_OUT", "0");
            context.sendBroadcast(intent1);

            Intent widget_intent = new Intent(context, WidgetFeeding.class);
            widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, WidgetFeeding.class)));
            context.sendBroadcast(widget_intent);


            Intent widget_intent2 = new Intent(context, MyProvider2.class);
            widget_intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, MyProvider2.class)));
            context.sendBroadcast(widget_intent2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-total counterpart of insert_play_pause, used for sleep (type 14) and stroll (type 16)
     * rows. type sets both the MyRecord type written and which widget provider is refreshed.
     */
    private void insert_play_pause_sleep(int play, int type) {
        try {
            Date date1;
            date1 = SDF.parse(sleepRecord.start_last);

            Date date2 = new Date();
            String currentDateString = SDF.format(date2);

            // play 0 banks the time since start_last onto left; any other value keeps the total
            // and only restarts the clock at now.
            if (play == 0) {
                left = sleepRecord.left + date2.getTime() - date1.getTime();
            } else {
                left = sleepRecord.left;
            }

            // The end slots stay "" and 0 and the final flag stays 0, so the session remains open.
            // play is stored as the record's proc.
            MyRecordTrackSleep updatedRecord = new MyRecordTrackSleep(0L, sleepRecord.start,
                    sleepRecord.l_start, "", 0, left, play, currentDateString, 0);
            MyRecord record = new MyRecord(recordId, type, recordDate, timestamp,
                    gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = DB.getContent(record);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
            DatabaseManager.getInstance().closeDatabase();
            Intent intent1 = new Intent();
            intent1.setAction("com.brivovia.RESPONSE2");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra("EXTRA_OUT", "0");
            context.sendBroadcast(intent1);

            // A type other than 14 or 16 still updates the row but refreshes only the MyProvider2
            // widgets.
            if (type == 14) {
                Intent widget_intent = new Intent(context, WidgetSleeping.class);
                widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(context).getAppWidgetIds(
                                new ComponentName(context, WidgetSleeping.class)));
                context.sendBroadcast(widget_intent);
            }

            if (type == 16) {
                Intent widget_intent = new Intent(context, WidgetStroll.class);
                widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(context).getAppWidgetIds(
                                new ComponentName(context, WidgetStroll.class)));
                context.sendBroadcast(widget_intent);
            }

            Intent widget_intent2 = new Intent(context, MyProvider2.class);
            widget_intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, MyProvider2.class)));
            context.sendBroadcast(widget_intent2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Activity version of the play and pause helper. type_act is written into the record as its
     * last argument, replacing the kind the record had before.
     */
    private void insert_play_pause_activ(int play, int type_act) {
        try {
            Date date1;
            date1 = SDF.parse(activityRecord.start_last);

            Date date2 = new Date();
            String currentDateString = SDF.format(date2);

            if (play == 0) {
                left = activityRecord.left + date2.getTime() - date1.getTime();
            } else {
                left = activityRecord.left;
            }

            MyRecordTrackActivity updatedRecord = new MyRecordTrackActivity(0L, activityRecord.start,
                    activityRecord.l_start, "", 0, left, play, currentDateString, 0, type_act);
            // The row type is fixed at 18 here, whatever type_act is.
            MyRecord record = new MyRecord(recordId, 18, recordDate, timestamp,
                    gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = DB.getContent(record);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
            DatabaseManager.getInstance().closeDatabase();
            Intent intent1 = new Intent();
            intent1.setAction("com.brivovia.RESPONSE2");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra("EXTRA_OUT", "0");
            context.sendBroadcast(intent1);


            // No activity-specific widget exists in this class, so only MyProvider2 is asked to
            // redraw.
            Intent widget_intent2 = new Intent(context, MyProvider2.class);
            widget_intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, MyProvider2.class)));
            context.sendBroadcast(widget_intent2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ends a sleep or stroll session. The row update sits in the try, while the notification,
     * widget refresh and MyService run after it, even if the parse or update failed.
     */
    private void finish_ses_sleep(int type) {

        try {
            Date date = new Date();
            String currentDateString = SDF.format(date);
            long currentLong = date.getTime();


            Date date1;
            date1 = SDF.parse(sleepRecord.start_last);

            Date date2 = new Date();

            // proc 1 means the clock was still running, so the final stretch since start_last is
            // banked before the record is closed.
            if (sleepRecord.proc == 1) {
                left = sleepRecord.left + date2.getTime() - date1.getTime();

            } else {
                left = sleepRecord.left;
            }

            // start and l_start are kept. The current time fills both end slots and start_last,
            // proc becomes 0 and the final flag 1.
            MyRecordTrackSleep updatedRecord = new MyRecordTrackSleep(0L, sleepRecord.start,
                    sleepRecord.l_start, currentDateString, currentLong, left, 0, currentDateString, 1);
            MyRecord record = new MyRecord(recordId, type, recordDate, timestamp,
                    gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = DB.getContent(record);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
            DatabaseManager.getInstance().closeDatabase();

            Intent intent1 = new Intent();
            intent1.setAction("com.brivovia.RESPONSE2");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra("EXTRA_OUT", "1");
            context.sendBroadcast(intent1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // type picks the notification and widget pair: 14 for sleep, 16 for stroll. Any other
        // value gets only the MyProvider2 refresh and MyService below.
        if (type == 14) {
            NotifiSleep notifiBreastfeed = new NotifiSleep(context, right, false, uniqueId, 0, extras.getString("baby_id"));


            Intent widget_intent = new Intent(context, WidgetSleeping.class);
            widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, WidgetSleeping.class)));
            context.sendBroadcast(widget_intent);
        }

        if (type == 16) {
            NotifiStroll notifi_fast_stroll = new NotifiStroll(context, right, false, uniqueId, 0, extras.getString("baby_id"));

            Intent widget_intent = new Intent(context, WidgetStroll.class);
            widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                            new ComponentName(context, WidgetStroll.class)));
            context.sendBroadcast(widget_intent);
        }

        Intent widget_intent2 = new Intent(context, MyProvider2.class);
        widget_intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widget_intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(
                        new ComponentName(context, MyProvider2.class)));
        context.sendBroadcast(widget_intent2);

        // Runs last, after the row is marked ended and every widget refresh has been sent.
        MyService my = new MyService(context);
        my.execute();

    }


    private void finish_ses_activ(int last_breast) {

        try {
            Date date = new Date();
            String currentDateString = SDF.format(date);
            date.getTime();


            Date date1;
            date1 = SDF.parse(activityRecord.start_last);

            Date date2 = new Date();

            if (activityRecord.proc == 1) {
                left = activityRecord.left + date2.getTime() - date1.getTime();
            } else {
                left = activityRecord.left;
            }

            // As in finish_ses_sleep, the session ends now.
            MyRecordTrackActivity updatedRecord = new MyRecordTrackActivity(0L, activityRecord.start,
                    activityRecord.l_start, currentDateString, date.getTime(), left, 0, currentDateString, 1, last_breast);
            MyRecord record = new MyRecord(recordId, 18, recordDate, timestamp,
                    gson.toJson(updatedRecord), description, "", 0.0f, 0.0f, 0.0f, 0, babyId, uniqueId, 0, Constants.android_id, 1);
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = DB.getContent(record);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{record.unic_id});
            DatabaseManager.getInstance().closeDatabase();

            Intent intent1 = new Intent();
            intent1.setAction("com.brivovia.RESPONSE2");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra("EXTRA_OUT", "1");
            context.sendBroadcast(intent1);
        } catch (Exception e) {
            e.printStackTrace();
        }


        NotifiActivity notifi_fast_stroll = new NotifiActivity(context, right, false, uniqueId, 0, extras.getString("baby_id"), 0);

        MyService my = new MyService(context);
        my.execute();
        Intent widget_intent = new Intent(context, MyProvider2.class);
        widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(
                        new ComponentName(context, MyProvider2.class)));
        context.sendBroadcast(widget_intent);

    }

}
