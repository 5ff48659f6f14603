/*
 * Times and records a breastfeeding session, with separate left and right stopwatches, editable
 * start and end moments, a comment and a reminder interval. refresh binds every view and listener.
 * It then restores either the record named by the "ids" extra or the newest still-open feeding row
 * of the selected baby, and restarts the side that was timing with the wall-clock time since its
 * last save added. The play and stop paths persist progress through saveRecord, which inserts the
 * row on its first call and updates it by UNIC_ID afterwards; the Done item writes the finished
 * record. The start/end fields and their millisecond mirrors, startMillis and end_timemms, are
 * shared by the pickers, the duration dialogs and every save.
 */
package com.brivovia.android.dialogs;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.NotifiBreastfeed;
import com.brivovia.android.R;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.brivovia.android.widget.WidgetFeeding;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Relies on NewBaseDriveActivity for isDeviceOnline. The two Chronometers serve only as display
 * and tick sources; the durations that get saved live in leftMillis and rightMillis.
 */
public class Breastfeed extends NewBaseDriveActivity {

    public static int stat;
    Chronometer leftChronometer;
    Chronometer rightChronometer;
    /**
     * Hours, minutes and seconds of the left duration as last split by updateLeftTimer.
     */
    int leftHours;
    int leftMinutes;
    int leftSeconds;
    /**
     * Written both by updateRightTimer and by calc_mill, so opening the split dialog leaves these
     * holding the split of a suggested duration, not the right side's.
     */
    int rightHours;
    int rightMinutes;
    int rightSeconds;
    /**
     * Taken from the "select" preference; every feeding query in this class filters BABY_ID by it.
     */
    String babyId;
    /**
     * Start moment in epoch milliseconds with seconds and milliseconds zeroed, set only by
     * updateStartTime; the end pickers, the split dialog, the duration checks and the overlap
     * query compare against it.
     */
    long startMillis;
    SQLiteDatabase db;
    SharedPreferences prefs;
    Toolbar myToolbar;
    MenuItem mi;
    Menu menu;
    Type recordType;
    MyRecordTrackBreast lastRecord;
    private LinearLayout right_but;
    private TextView time_notifi;
    private Bundle extras;
    /**
     * Start moment split into Calendar fields, month zero-based as Calendar uses it. A startYear
     * of 0 means not yet set, which updateStartTime replaces with the current minute.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int SMin;
    /**
     * End moment split the same way as the start fields; an endYear of 0 makes updateEndTime use
     * the current minute.
     */
    private int endYear;
    private int endMonth;
    private int EMin;
    private int endHour;
    private int endDay;
    /**
     * Pattern chosen from the 24-hour setting in refresh; it must be set before updateStartTime,
     * updateEndTime or the restore code formats a time with it.
     */
    private String time_format;
    private TextView start_time;
    private TextView end_time;
    private TextView start_date;
    private TextView end_date;
    private LinearLayout left_but;
    private AutoCompleteTextView comm;
    boolean notified = false;

    boolean timersEnabled = true;
    boolean leftRunning = false;
    boolean rightRunning = false;
    boolean leftStarted = false;
    boolean rightStarted = false;
    boolean isEnabled = true;
    long leftOffset = 0;
    long rightOffset = 0;
    private long mLastStopTime;
    long pausedMillis = 0;
    Context context;
    LinearLayout leftPlayButton, rightPlayButton;
    private long mLastStopTime_l, mLastStopTime_r;
    /**
     * Accumulated duration of each side in milliseconds. The tick listeners rewrite the running
     * side's value, while the duration dialogs, showAddDialog and the restore code set them
     * directly; every save writes both.
     */
    long leftMillis = 0, rightMillis = 0;
    long lastLeftStop = 0, lastRightStop = 0;
    /**
     * Shared formatter for the start, end and start_last strings stored in the JSON, and for
     * parsing them back when a record is restored.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 1 means left and 2 means right; it is written into every record and restored from
     * last_breast.
     */
    int lastBreast = 1;
    /**
     * End moment in epoch milliseconds, set only by updateEndTime; the start pickers check against
     * it, and together with startMillis it gives the session span.
     */
    private long end_timemms;
    /**
     * Empty until the session has a row; the first write generates it, and from then on writes
     * update the row matched by UNIC_ID.
     */
    String uniqueId = "";
    private AdView mAdView;
    /**
     * Broadcast to SyncBroad, built in onCreate and scheduled for the current moment after saves
     * and deletes when sync is allowed.
     */
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    private SwitchCompat mswitch;
    /**
     * Column 0 of a restored row, passed into MyRecord on updates; it stays 0 when the row was
     * inserted by this screen.
     */
    private int id_rec = 0;
    private Gson gson;
    boolean completed=true;

    /**
     * Accepts a new start time only if, on the current start date, it is not later than
     * end_timemms. For example, with the end at 10:30 a pick of 10:45 shows start_late and keeps
     * the old fields. An accepted value goes through updateStartTime to refresh startMillis, and
     * then the split dialog is shown.
     */
    TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {

            // getInstance starts at now; set then overwrites the date, hour, minute and second, so
            // only the current milliseconds survive.
            Calendar calendar = Calendar.getInstance();
            calendar.set(startYear, startMonth, startDay, hour, minute, 0);
            if (calendar.getTimeInMillis() > end_timemms) {
                Toast.makeText(Breastfeed.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();
            }
            else {
                startHour = hour;
                SMin = minute;
                updateStartTime();
                showAddDialog();
            }
        }
    };

    /**
     * Counterpart of the start listener: the picked time on the current end date must not fall
     * before startMillis, otherwise end_late is shown and nothing changes.
     */
    TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {

            Calendar calendar = Calendar.getInstance();
            long dat=calendar.getTimeInMillis();
            calendar.set(endYear, endMonth, endDay, hour, minute, 0);
            if (calendar.getTimeInMillis() < startMillis) {
                Toast.makeText(Breastfeed.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();
            }
            else {
                endHour = hour;
                EMin = minute;
                updateEndTime();
                showAddDialog();

            }
        }
    };

    /**
     * Combines the picked date with the current startHour and SMin before checking against the
     * end, so changing only the date can also push the start past the end and be refused.
     */
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth, startHour, SMin, 0);

            if (calendar.getTimeInMillis() > end_timemms) {
                Toast.makeText(Breastfeed.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();
            }
            else {
                startYear = year;
                startMonth = monthOfYear;
                startDay = dayOfMonth;
                updateStartTime();
                showAddDialog();
            }
        }
    };

    /**
     * Same check as the end time listener, with the date replaced and endHour and EMin kept.
     */
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Calendar calendar = Calendar.getInstance();
            long dat=calendar.getTimeInMillis();
            calendar.set(year, monthOfYear, dayOfMonth, endHour, EMin, 0);

            if (calendar.getTimeInMillis() < startMillis) {
                Toast.makeText(Breastfeed.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();
            } else {
                endYear = year;
                endMonth = monthOfYear;
                endDay = dayOfMonth;
                updateEndTime();
                showAddDialog();
            }
        }
    };

    /**
     * Formats a duration for the split dialog, dropping zero leading units. 5,430,000 ms gives 1
     * hour, 30 minutes and 30 seconds, each followed by the h, min and sec strings; 45,000 ms
     * gives only 45 and sec. Works through the rightHours, rightMinutes and rightSeconds fields,
     * so those hold the last formatted value afterwards.
     */
    private String calc_mill(long millsDiff) {
        String s;
        // Integer division takes whole hours, then minutes from the remainder, then seconds; each
        // remainder is smaller than the next unit, so minutes and seconds stay below 60.
        rightHours = (int) (millsDiff / 3600000);
        rightMinutes = (int) ( millsDiff - rightHours * 3600000) / 60000;
        rightSeconds = (int) (millsDiff - rightHours * 3600000 - rightMinutes * 60000 ) / 1000;


        if (rightHours > 0) {
            s = rightHours + context.getString(R.string.h) + " "+rightMinutes + context.getString(R.string.min) + " ";
        } else if (rightMinutes > 0) {
            s = rightMinutes + context.getString(R.string.min) + " ";
        } else {
            s = "";
        }
        return s +  rightSeconds + context.getString(R.string.sec);
    }

    /**
     * Writes the session as finished. The start comes from the start fields; the end is now when
     * the left timer is running, otherwise the end fields. Both durations and lastBreast go in.
     * Inserts with a fresh UNIC_ID when nothing has been saved yet, otherwise updates the existing
     * row, then builds a NotifiBreastfeed with the running flag false and closes the screen.
     */
    private void finish_ses() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(startYear, startMonth, startDay, startHour, SMin);
        dateFormat.setCalendar(calendar);

        String start = dateFormat.format(calendar.getTime());
        long startTimeMillis = calendar.getTimeInMillis();
        String end;
        long endTimeMillis;

        if (leftRunning) {
            calendar = Calendar.getInstance();
        } else {
            calendar.set(endYear, endMonth, endDay, endHour, EMin);
        }
        dateFormat.setCalendar(calendar);
        end = dateFormat.format(calendar.getTime());
        endTimeMillis = calendar.getTimeInMillis();

        db = DatabaseManager.getInstance().openDatabase();

        // An empty uniqueId means no row exists yet, so a new id is made from a random UUID with
        // its four hyphens removed, leaving 32 hex characters.
        if (uniqueId.equals("")) {

            String id = UUID.randomUUID().toString();
            id = id.replaceAll("-", "");
            uniqueId = id;


            // Unlike the record saveRecord builds, this one carries the end string and end millis,
            // passes start again where saveRecord passes the current time, and has 1 instead of 0
            // as its last argument. load and refresh only resume rows whose compleat is 0.
            MyRecordTrackBreast rec = new MyRecordTrackBreast(0L, start, startTimeMillis, end, endTimeMillis, leftMillis, rightMillis, lastBreast, 0, start,1);
            String s = gson.toJson(rec);

            String acc = prefs.getString("select", "");

            ContentValues cv = DB.getContent(new MyRecord(0, 10, start, startTimeMillis, s, comm.getText().toString(), "", 0, 0, 0,
                    0, acc, uniqueId, 0, Constants.android_id, 1));

            db.insert("MAIN", null, cv);
            lastRecord = rec;
        } else {

            MyRecordTrackBreast rec = new MyRecordTrackBreast(0L, start, startTimeMillis, end, endTimeMillis, leftMillis, rightMillis, lastBreast, 0, start,1);
            String s = gson.toJson(rec);

            String acc = prefs.getString("select", "");

            MyRecord record = new MyRecord(id_rec, 10, start, startTimeMillis, s, comm.getText().toString(), "", 0, 0, 0,
                    0, acc, uniqueId, 0, Constants.android_id, 1);
            ContentValues cv = DB.getContent(record);

            // The row is located by UNIC_ID, not by id_rec.
            db.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
        }

        DatabaseManager.getInstance().closeDatabase();

        NotifiBreastfeed n;
        n = new NotifiBreastfeed(context, rightMillis, false, lastBreast, uniqueId, 0, prefs.getString("select", ""));

        finish();
    }


    /**
     * Restores the newest feeding row of the selected baby (VID 10, DEL not 1, ordered by
     * TIMESTAMP) when its JSON marks it unfinished. It takes over the row's UNIC_ID so later saves
     * update it, copies both durations and the start, sets the end fields to now, and when proc is
     * 1 restarts the side named by last_breast. A finished row, or one with an empty TITLE, leaves
     * all state untouched.
     */
    private void load() {

        db = DatabaseManager.getInstance().openDatabase();
        Cursor dbCursor = db.query("MAIN", null, "VID=10 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null, "TIMESTAMP");


        // moveToLast on the TIMESTAMP ordering selects the latest row; an empty cursor skips the
        // restore altogether.
        if (dbCursor.moveToLast()) {

            if (!(dbCursor.getString(dbCursor.getColumnIndex("TITLE")).equals(""))) {
                lastRecord = gson.fromJson(dbCursor.getString(dbCursor.getColumnIndex("TITLE")), recordType);

                // compleat 0 marks a session still open; finished ones are not reloaded here.
                if(lastRecord.compleat==0) {
                    uniqueId = dbCursor.getString(dbCursor.getColumnIndex("UNIC_ID"));
                    lastBreast = lastRecord.last_breast;

                    Date start_dat = null;
                    Date start_last = null;

                    try {

                        start_dat = dateFormat.parse(lastRecord.start);

                        // An empty or unreadable start_last leaves start_last null. The resume
                        // step below reads it only when it was parsed.
                        if (!lastRecord.start_last.equals("")) {
                            start_last = dateFormat.parse(lastRecord.start_last);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // These are the durations as of the last save; the side that was timing gets
                    // the elapsed time added below.
                    leftMillis = lastRecord.left;
                    rightMillis = lastRecord.right;


                    // If start failed to parse, the start fields keep their old values, and
                    // updateStartTime uses them, or the current minute when startYear is still 0.
                    if (start_dat != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(start_dat.getTime());
                        startYear = calendar.get(Calendar.YEAR);
                        startMonth = calendar.get(Calendar.MONTH);
                        startDay = calendar.get(Calendar.DAY_OF_MONTH);
                        SMin = calendar.get(Calendar.MINUTE);
                        startHour = calendar.get(Calendar.HOUR_OF_DAY);
                    }

                    updateStartTime();
                    Date dat = new Date();

                    //И нужно включить следующий таймер
                    //То есть продолжить

                    if (lastRecord.proc == 1) {

                        if (lastRecord.last_breast == 1) {
                            if (!lastRecord.start_last.equals("") && start_last != null) {
                                // Adds the wall-clock time since the last save. For example, left
                                // saved at 120,000 ms at 10:05:00 and reopened at 10:08:00 gives
                                // 300,000 ms, which startLeft then turns into the chronometer
                                // base.
                                leftMillis = leftMillis + dat.getTime() - start_last.getTime();
                                // pauseLeft first stops a chronometer still running from an
                                // earlier restore, so startLeft sets a fresh base from the new
                                // leftMillis.
                                pauseLeft();
                                startLeft();

                                NotifiBreastfeed n;
                                n = new NotifiBreastfeed(context, leftMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));

                            }
                        } else {
                            if (!lastRecord.start_last.equals("") && start_last != null) {
                                rightMillis = rightMillis + dat.getTime() - start_last.getTime();

                                rightStarted = false;
                                pauseRight();
                                startRight();

                                NotifiBreastfeed n;
                                n = new NotifiBreastfeed(context, rightMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));

                            }
                        }
                    } else {
                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.VISIBLE);
                    }


                    // An open session has no stored end, so the end fields and labels show now;
                    // end_timemms keeps the value from the last updateEndTime call.
                    Calendar calendar2 = Calendar.getInstance();


                    endDay = calendar2.get(Calendar.DAY_OF_MONTH);
                    endMonth = calendar2.get(Calendar.MONTH);
                    endYear = calendar2.get(Calendar.YEAR);
                    EMin = calendar2.get(Calendar.MINUTE);
                    endHour = calendar2.get(Calendar.HOUR_OF_DAY);

                    end_time.setText(android.text.format.DateFormat.format(time_format, calendar2));
                    end_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar2));

                    comm.setText(dbCursor.getString(dbCursor.getColumnIndex("DESCR")));
                    // Column 0 of the row, passed to MyRecord on later updates.
                    id_rec = dbCursor.getInt(0);
                }
            }
        }
        dbCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Ends left timing. It stamps the end fields with the current minute, shows the start, end and
     * last-breast rows again, and saves with last_bf 1 and proc 0 so a restore does not resume
     * timing. It then stops the chronometer and builds a NotifiBreastfeed with running true and
     * proc 0. leftMillis keeps the value from its last tick.
     */
    final void stopLeft() {

        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.VISIBLE);

        Calendar calendar2 = Calendar.getInstance();

        endDay = calendar2.get(Calendar.DAY_OF_MONTH);
        endMonth = calendar2.get(Calendar.MONTH);
        endYear = calendar2.get(Calendar.YEAR);
        EMin = calendar2.get(Calendar.MINUTE);
        endHour = calendar2.get(Calendar.HOUR_OF_DAY);

        end_time.setText(android.text.format.DateFormat.format(time_format, calendar2));
        end_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar2));

        leftRunning = false;
        // saveRecord reads leftMillis, which the tick listener last updated, not the chronometer,
        // so saving before stop loses nothing.
        saveRecord(1, 0);
        ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_l);
        leftPlayButton.setBackgroundResource(R.drawable.round_button_play);

        leftChronometer.stop();

        NotifiBreastfeed n;
        n = new NotifiBreastfeed(context, leftMillis, true, lastBreast, uniqueId, 0, prefs.getString("select", ""));

        mLastStopTime_l = SystemClock.elapsedRealtime();
    }

    /**
     * Saves the session in progress. last_bf is the side, 1 for left and 2 for right; proc is 1
     * while a side is timing and 0 after stopping. The end is stored empty with 0 millis. Inserts
     * on the first call and updates by UNIC_ID afterwards, then may schedule a sync.
     */
    final void saveRecord(int last_bf, int proc) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(startYear, startMonth, startDay, startHour, SMin, 0);
        dateFormat.setCalendar(calendar);
        String start = dateFormat.format(calendar.getTime());
        long startTimeMillis = calendar.getTimeInMillis();
        Date date = new Date();
        // This is the current wall-clock time, not the session start. For a proc 1 row it marks
        // the moment the saved duration was exact, and a restore adds the time since then.
        String start_last = dateFormat.format(date);

        db = DatabaseManager.getInstance().openDatabase();

        if (uniqueId.equals("")) {

            String id = UUID.randomUUID().toString();
            id = id.replaceAll("-", "");
            uniqueId = id;

            MyRecordTrackBreast rec = new MyRecordTrackBreast(0L, start, startTimeMillis, "", 0, leftMillis, rightMillis, last_bf, proc, start_last,0);
            String s = gson.toJson(rec);

            String acc = prefs.getString("select", "");

            ContentValues cv = DB.getContent(new MyRecord(0, 10, start, startTimeMillis, s, comm.getText().toString(), "", 0, 0, 0,
                    0, acc, uniqueId, 0, Constants.android_id, 1));

            db.insert("MAIN", null, cv);
            lastRecord = rec;
        } else {

            MyRecordTrackBreast rec = new MyRecordTrackBreast(0L, start, startTimeMillis, "", 0, leftMillis, rightMillis, last_bf, proc, start_last,0);
            String s = gson.toJson(rec);

            String acc = prefs.getString("select", "");

            MyRecord record = new MyRecord(id_rec, 10, start, startTimeMillis, s, comm.getText().toString(), "", 0, 0, 0,
                    0, acc, uniqueId, 0, Constants.android_id, 1);
            ContentValues cv = DB.getContent(record);

            db.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
        }

        DatabaseManager.getInstance().closeDatabase();

        // A sync is scheduled only when isDeviceOnline() is true, the sync preference is on, and
        // either premium or access is set. The alarm is set for the current time, so SyncBroad is
        // due at once; since the PendingIntent is the same each time, a new set replaces a pending
        // one.
        if (isDeviceOnline()) {
            if (prefs.getBoolean("sync", false)) {
                if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 0, pendingIntent);
                }
            }
        }
    }

    /**
     * Puts the left duration onto the left chronometer as text, dropping zero leading units. For
     * example, 61,000 ms shows the left label, then 1 with min and 1 with sec. The split is also
     * stored in leftHours, leftMinutes and leftSeconds. Because the tick listener calls this, the
     * custom text replaces the chronometer's own format on every tick.
     */
    final void updateLeftTimer(long mills) {
        int seconds, minutes, hours;

        hours = (int) (mills / 3600000);
        minutes = (int) (mills - hours * 3600000) / 60000;
        seconds = (int) (mills - hours * 3600000 - minutes * 60000) / 1000;

        leftHours = hours;
        leftMinutes = minutes;
        leftSeconds = seconds;

            if (hours > 0) {
                leftChronometer.setText(getString(R.string.left) + ": " + hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
            } else if (minutes > 0) {
                leftChronometer.setText(getString(R.string.left) + ": " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
            } else {
                leftChronometer.setText(getString(R.string.left) + ": " + seconds + context.getString(R.string.sec));
            }

        // Combined duration of both sides; the result is not shown
        mills += rightMillis;
        hours = (int) (mills / 3600000);
        minutes = (int) (mills - hours * 3600000) / 60000;
        seconds = (int) (mills - hours * 3600000 - minutes * 60000) / 1000;

        StringBuilder b = new StringBuilder();
        if (hours >= 10) {
            b.append(hours);
        }

        StringBuilder b2 = new StringBuilder();
        if (minutes >= 10) {
            b2.append(minutes);
        }

        StringBuilder b3 = new StringBuilder();
        if (seconds >= 10) {
            b3.append(seconds);
        }

    }

    /**
     * Right-side counterpart of stopLeft, saving with last_bf 2 and proc 0; here rightRunning is
     * cleared after the save and the NotifiBreastfeed rather than before.
     */
    final void stopRight() {

        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.VISIBLE);

        Calendar calendar2 = Calendar.getInstance();

        endDay = calendar2.get(Calendar.DAY_OF_MONTH);
        endMonth = calendar2.get(Calendar.MONTH);
        endYear = calendar2.get(Calendar.YEAR);
        EMin = calendar2.get(Calendar.MINUTE);
        endHour = calendar2.get(Calendar.HOUR_OF_DAY);

        end_time.setText(android.text.format.DateFormat.format(time_format, calendar2));
        end_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar2));

        saveRecord(2, 0);

        rightChronometer.stop();

        NotifiBreastfeed n;
        n = new NotifiBreastfeed(context, rightMillis, true, lastBreast, uniqueId, 0, prefs.getString("select", ""));

        mLastStopTime_r = SystemClock.elapsedRealtime();

        rightRunning = false;
        ((ImageView) findViewById(R.id.play2)).setImageResource(R.drawable.ic_r);
        rightPlayButton.setBackgroundResource(R.drawable.round_button_play);
    }

    /**
     * Same split and text as updateLeftTimer, for the right chronometer and the right fields that
     * calc_mill also writes. For example, 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, all
     * three shown.
     */
    final void updateRightTimer(long mills) {

        int seconds, minutes, hours;

        hours = (int) (mills / 3600000);
        minutes = (int) (mills - hours * 3600000) / 60000;
        seconds = (int) (mills - hours * 3600000 - minutes * 60000) / 1000;

        rightHours = hours;
        rightMinutes = minutes;
        rightSeconds = seconds;


            if (hours > 0) {
                rightChronometer.setText(getString(R.string.right) + ": " + hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
            } else if (minutes > 0) {
                rightChronometer.setText(getString(R.string.right) + ": " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
            } else {
                rightChronometer.setText(getString(R.string.right) + ": " + seconds + context.getString(R.string.sec));
            }
    }

    /*
     0 - левая
     1 - правая
     2 - одновременно
      */
    final void showAddDialog() {
        // Offers three ways to book the start-to-end span: all on the left, all on the right, or
        // half on each. With a start of 10:00 and an end of 10:40 the span is 2,400,000 ms, so the
        // items read 40 min 0 sec, 40 min 0 sec, and 20 min 0 sec per side.
        List<String> coms = new ArrayList<>();
        // Negative when the end comes before the start; the labels then show its absolute value
        // through the sign factor.
        long fakt = end_timemms - startMillis;

        coms.add(getString(R.string.left) + ": " + calc_mill((fakt >= 0 ? 1 : -1) * fakt));
        coms.add(getString(R.string.right) + ": " + calc_mill((fakt >= 0 ? 1 : -1) * fakt));
        coms.add(getString(R.string.left) + ": " + calc_mill((fakt / 2 >= 0 ? 1 : -1) * fakt / 2) + "\n" + getString(R.string.right) + ": " + calc_mill((fakt / 2 >= 0 ? 1 : -1) * fakt / 2));
        CharSequence[] s = coms.toArray(new String[coms.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.when_add));
        builder.setItems(s, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // The span is read again at click time. Items 0 and 1 overwrite only one side and
                // keep the other side's earlier value; item 2 sets both sides to half and marks
                // left as last.
                long diff = end_timemms - startMillis;
                switch (item) {
                    case 0:
                        leftMillis = diff;
                        lastBreast = 1;

                        ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.left));
                        break;
                    case 1:
                        rightMillis = diff;
                        lastBreast = 2;
                        ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.right));
                        break;
                    case 2:
                        lastBreast = 1;
                        ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.left));
                        leftMillis = diff / 2;
                        rightMillis = diff / 2;
                        break;
                }


                // A negative span is stored as zero rather than as a negative duration.
                if (leftMillis < 0) {
                    leftMillis = 0;
                }

                if (rightMillis < 0) {
                    rightMillis = 0;
                }

                // Only the texts change; no chronometer is started, so these values stand until a
                // play button sets a new base from them.
                updateLeftTimer(leftMillis);
                updateRightTimer(rightMillis);
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Обновить дату и время в текстовых полях
    final void updateStartTime() {

        // Recomputes startMillis from the start fields with seconds and milliseconds zeroed,
        // writes the normalised fields back, and shows the time and date. When startYear is 0 it
        // takes the current minute: at 14:37:52 the start becomes 14:37:00 today. Writing back
        // makes startYear non-zero, so later calls keep the chosen start.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (startYear != 0) {

            calendar.set(startYear, startMonth, startDay, startHour, SMin, 0);
        }
        startMillis = calendar.getTimeInMillis();


        // Reading the fields back from the Calendar keeps them consistent with startMillis after
        // this call.
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        startMonth = calendar.get(Calendar.MONTH);
        startYear = calendar.get(Calendar.YEAR);
        SMin = calendar.get(Calendar.MINUTE);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);

        start_time.setText(android.text.format.DateFormat.format(time_format, calendar));
        start_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar));
    }

    /**
     * Same as updateStartTime, for the end fields and end_timemms; with endYear 0 the end is the
     * current minute.
     */
    final void updateEndTime() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (endYear != 0) {
            calendar.set(endYear, endMonth, endDay, endHour, EMin, 0);
        }
        end_timemms = calendar.getTimeInMillis();

        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        endMonth = calendar.get(Calendar.MONTH);
        endYear = calendar.get(Calendar.YEAR);
        EMin = calendar.get(Calendar.MINUTE);
        endHour = calendar.get(Calendar.HOUR_OF_DAY);

        end_time.setText(android.text.format.DateFormat.format(time_format, calendar));
        end_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar));
    }

    /**
     * Stops the left chronometer and restores the play icon only when it is running. Unlike
     * stopLeft it saves nothing and leaves the end fields alone. leftMillis keeps its last ticked
     * value.
     */
    final void pauseLeft() {
        if (leftRunning) {
            leftChronometer.stop();
            mLastStopTime_l = SystemClock.elapsedRealtime();
            leftRunning = false;

            ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_l);
            leftPlayButton.setBackgroundResource(R.drawable.round_button_play);
        }
    }

    /**
     * Right counterpart of pauseLeft; it does nothing when the right side is not running.
     */
    final void pauseRight() {
        if (rightRunning) {
            rightChronometer.stop();
            mLastStopTime_r = SystemClock.elapsedRealtime();
            rightRunning = false;

            ((ImageView) findViewById(R.id.play2)).setImageResource(R.drawable.ic_r);
            rightPlayButton.setBackgroundResource(R.drawable.round_button_play);
        }
    }

    /**
     * Marks left as running, shows the pause icon, hides the start, end and last-breast rows, and
     * continues the chronometer from leftMillis. The base is set leftMillis before now, so with
     * 90,000 ms the next tick reads about 1 min 30 sec and counting resumes rather than
     * restarting.
     */
    final void startLeft() {
        leftRunning = true;

        ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_pause_black_24dp);
        leftPlayButton.setBackgroundResource(R.drawable.round_button_pause);

        if (timersEnabled) {
            ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.GONE);
        }

        if (timersEnabled) {
            leftChronometer.setBase(SystemClock.elapsedRealtime() - leftMillis);
            leftStarted = true;
            leftChronometer.start();
        }
    }

    /**
     * Right counterpart of startLeft, resuming the right chronometer from rightMillis.
     */
    final void startRight() {
        rightRunning = true;

        ((ImageView) findViewById(R.id.play2)).setImageResource(R.drawable.ic_pause_black_24dp);
        rightPlayButton.setBackgroundResource(R.drawable.round_button_pause);

        if (timersEnabled) {
            ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.GONE);
        }

        if (timersEnabled) {
            rightChronometer.setBase(SystemClock.elapsedRealtime() - rightMillis);
            rightStarted = true;
            rightChronometer.start();
        }
    }

    /**
     * Sets up the toolbar, preferences, the sync alarm and the database manager, then calls
     * refresh. The intent's extras are read directly, so the screen expects them to be present.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.breastfeed);

        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        extras = getIntent().getExtras();
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, SyncBroad.class);
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs before refresh, the first place in this class that opens the database.
        DatabaseManager.initializeInstance(new DB(context));
        myToolbar.setTitle(getString(R.string.breastfeed));

        gson = new Gson();

        // TypeToken captures the MyRecordTrackBreast type for Gson.fromJson when a row's TITLE
        // JSON is read.
        recordType = new TypeToken<MyRecordTrackBreast>() {
        }.getType();

        // action 1 closes the screen at once without building the views; onNewIntent does the
        // same.
        int action = extras.getInt("action");
        if (action == 1) {
            finish();
            return;
        }
        // The "ids" extra names a record to open; an empty value makes refresh pick up the newest
        // open session instead.
        uniqueId = extras.getString("ids");
        context = this;
        babyId = prefs.getString("select", "");

        refresh();
    }

    /**
     * Keeps a reference to the first item of the save2 menu, hidden while no row exists. mi is
     * null until this runs, which is why the play handlers wrap mi.setVisible in try/catch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save2, menu1);
        mi = menu1.getItem(0);
        if (uniqueId.equals("")) {
            mi.setVisible(false);
        }
        this.menu = menu1;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Reuses this instance for a new request: the new intent's extras replace the old, action 1
     * closes, and otherwise refresh runs again for the new "ids" value. refresh pauses both
     * chronometers before it reloads.
     */
    @Override
    public void onNewIntent(Intent intent_new) {
        super.onNewIntent(intent_new);
        setIntent(intent_new);
        extras = intent_new.getExtras();
        if (extras.getInt("action") == 1) {
            finish();
            return;
        }
        uniqueId = extras.getString("ids");
        refresh();
    }

    /**
     * Handles back, delete and done as separate ifs; every path returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            finish();
        }

        // Delete asks first. On Ok it writes the DB.deleteRecord values into the row with this
        // UNIC_ID and builds a NotifiBreastfeed with running false, then closes, runs MyService
        // and schedules a sync under the same conditions as saveRecord.
        if (id == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.do_you_want_to_delete));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    db = DatabaseManager.getInstance().openDatabase();
                    ContentValues cv = DB.deleteRecord();
                    db.update("MAIN", cv, "UNIC_ID=?", new String[]{uniqueId});
                    DatabaseManager.getInstance().closeDatabase();

                    NotifiBreastfeed n;
                    n = new NotifiBreastfeed(context, leftMillis, false, lastBreast, uniqueId, 0, prefs.getString("select", ""));

                    // finish only asks for the screen to close; the statements after it still run.
                    finish();
                    new MyService(context).execute();


                    if (isDeviceOnline()) {
                        if (prefs.getBoolean("sync", false)) {
                            if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 0, pendingIntent);
                            }
                        }
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog1 = builder.create();
            dialog1.show();
        }

        // Done builds the same finished record as finish_ses, inserting a new row when nothing was
        // saved or updating by UNIC_ID, then closes, may schedule a sync and runs MyService.
        if (id == R.id.done) {
            Calendar calendar = Calendar.getInstance();
            // The five-argument set leaves seconds and milliseconds from the current clock.
            calendar.set(startYear, startMonth, startDay, startHour, SMin);
            dateFormat.setCalendar(calendar);

            String start = dateFormat.format(calendar.getTime());
            long startTimeMillis = calendar.getTimeInMillis();
            String end;
            long endTimeMillis;

            // A running timer on either side switches the end to the current moment. Otherwise
            // the picked end fields are used.
            if (leftRunning || rightRunning) {
                calendar = Calendar.getInstance();
            } else {
                calendar.set(endYear, endMonth, endDay, endHour, EMin);
            }
            dateFormat.setCalendar(calendar);
            end = dateFormat.format(calendar.getTime());
            endTimeMillis = calendar.getTimeInMillis();

            db = DatabaseManager.getInstance().openDatabase();

            if (uniqueId.equals("")) {

                String id1 = UUID.randomUUID().toString();
                id1 = id1.replaceAll("-", "");
                uniqueId = id1;


                MyRecordTrackBreast rec = new MyRecordTrackBreast(0L, start, startTimeMillis, end, endTimeMillis, leftMillis, rightMillis, lastBreast, 0, start,1);
                String s = gson.toJson(rec);

                String acc = prefs.getString("select", "");

                ContentValues cv = DB.getContent(new MyRecord(0, 10, start, startTimeMillis, s, comm.getText().toString(), "", 0, 0, 0,
                        0, acc, uniqueId, 0, Constants.android_id, 1));

                db.insert("MAIN", null, cv);
                lastRecord = rec;
            } else {

                MyRecordTrackBreast rec = new MyRecordTrackBreast(0L, start, startTimeMillis, end, endTimeMillis, leftMillis, rightMillis, lastBreast, 0, start,1);
                String s = gson.toJson(rec);

                String acc = prefs.getString("select", "");

                MyRecord record = new MyRecord(id_rec, 10, start, startTimeMillis, s, comm.getText().toString(), "", 0, 0, 0,
                        0, acc, uniqueId, 0, Constants.android_id, 1);
                ContentValues cv = DB.getContent(record);

                db.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
            }

            DatabaseManager.getInstance().closeDatabase();
            NotifiBreastfeed n;
            n = new NotifiBreastfeed(context, rightMillis, false, lastBreast, uniqueId, 0, prefs.getString("select", ""));

            finish();
            if (isDeviceOnline()) {
                if (prefs.getBoolean("sync", false)) {
                    if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 0, pendingIntent);
                    }
                }
            }
            new MyService(context).execute();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared Constants.breast_stat flag to 1 on each resume.
        Constants.breast_stat = 1;
    }

    /**
     * On every stop, asks both home-screen widget providers to update all their instances so they
     * reflect the saved state; the broadcasts go out before super.onStop.
     */
    @Override
    public void onStop() {


        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        Intent intent2 = new Intent(this, WidgetFeeding.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids2 = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetFeeding.class));
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
        sendBroadcast(intent2);

        super.onStop();
    }

    /**
     * Builds the whole screen state: it counts visits for the widget tip, binds views and
     * listeners, sets the time format and default start and end, then restores a record. It is
     * called from onCreate and again from onNewIntent, so each call binds fresh listeners onto the
     * same views.
     */
    public void refresh() {

        // The visit counter defaults to 4, so the first call stores 5 and shows the tip; it shows
        // again at 10, 15 and so on until OK sets widget to true. remind later leaves the flag
        // unset.
        int count = prefs.getInt("count_w", 4) + 1;
        prefs.edit().putInt("count_w", count).commit();

        if (count % 5 == 0) {
            if (!prefs.getBoolean("widget", false)) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.widget_title));
                builder.setMessage(getString(R.string.widget_descr));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("widget", true).commit();
                    }
                });
                builder.setNegativeButton(getString(R.string.remind_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();

            }
        }


        right_but = (LinearLayout) findViewById(R.id.right_button);
        left_but = (LinearLayout) findViewById(R.id.left_button);
        comm = (AutoCompleteTextView) findViewById(R.id.autotext);
        leftChronometer = (Chronometer) findViewById(R.id.chron_l);
        rightChronometer = (Chronometer) findViewById(R.id.chron_r);
        start_time = (TextView) findViewById(R.id.time_start);
        end_time = (TextView) findViewById(R.id.time_end);
        start_date = (TextView) findViewById(R.id.date_start);
        end_date = (TextView) findViewById(R.id.date_end);
        time_notifi = (TextView) findViewById(R.id.time_notifi);
        mswitch = (SwitchCompat) findViewById(R.id.mswitch);


        // Reminder interval label from breast_h and breast_min, which default to 3 hours and 0
        // minutes, the same defaults the picker uses.
        time_notifi.setText(getString(R.string.every) + " " + prefs.getInt("breast_h", 3) + getString(R.string.h) + " " + prefs.getInt("breast_min", 0) + getString(R.string.min));
        mswitch.setChecked(prefs.getBoolean("breast_notifi", false));

        mswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only stores the switch state; nothing else in this class reads breast_notifi.
                prefs.edit().putBoolean("breast_notifi", b).commit();
            }
        });


        ((TextView) findViewById(R.id.last_breast)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual choice of the last breast: item 0 sets lastBreast to 1 and item 1 sets it
                // to 2; the choice is written with the next save.
                List<String> radiol = new ArrayList<>();
                radiol.add(getString(R.string.left));
                radiol.add(getString(R.string.right));

                CharSequence[] s = radiol.toArray(new String[radiol.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(Breastfeed.this);
                builder.setItems(s, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0:
                                ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.left));
                                lastBreast = 1;
                                break;
                            case 1:
                                lastBreast = 2;
                                ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.right));
                                break;
                        }
                    }

                });
                AlertDialog dl = builder.create();
                dl.show();
            }
        });


        // Opens an hours and minutes picker for the reminder interval and stores the result in
        // breast_h and breast_min.
        time_notifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(context.getString(R.string.every));
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view2 = li.inflate(R.layout.duration, null);
                final NumberPicker numberPicker = (NumberPicker) view2.findViewById(R.id.numberPicker);
                // Interval hours run from 0 to 47 and minutes from 0 to 59, preset from the stored
                // values.
                numberPicker.setMaxValue(47);
                numberPicker.setMinValue(0);

                numberPicker.setValue(prefs.getInt("breast_h", 3));

                final NumberPicker numberPicker2 = (NumberPicker) view2.findViewById(R.id.numberPicker2);
                numberPicker2.setMaxValue(59);
                numberPicker2.setMinValue(0);

                numberPicker2.setValue(prefs.getInt("breast_min", 0));

                alertDialogBuilder
                        .setView(view2)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Both values are committed synchronously; then the label is
                                // rebuilt from the stored values and MyService is run.
                                prefs.edit().putInt("breast_h", numberPicker.getValue()).commit();
                                prefs.edit().putInt("breast_min", numberPicker2.getValue()).commit();

                                time_notifi.setText(getString(R.string.every) + " " + prefs.getInt("breast_h", 3) + getString(R.string.h) + " " + prefs.getInt("breast_min", 0) + getString(R.string.min));

                                new MyService(context).execute();
                            }
                        })

                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                return;
            }
        });


        // Stops any chronometer still running from a previous refresh before the play state is
        // rebuilt. On the first call both flags are false, so nothing happens, which matters
        // because leftPlayButton is only assigned further down.
        pauseLeft();
        pauseRight();
        // Tapping the left duration lets the user type it in as hours and minutes instead of
        // timing it.
        left_but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A running side is stopped and saved first, so the picker starts from a fixed
                // value rather than a ticking one.
                if (leftRunning) {
                    stopLeft();
                }
                if (rightRunning) {
                    stopRight();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(context.getString(R.string.duration));

                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view2 = li.inflate(R.layout.duration, null);
                final NumberPicker numberPicker = (NumberPicker) view2.findViewById(R.id.numberPicker);
                // Hours from 0 to 23 and minutes from 0 to 59 bound what can be entered for one
                // side.
                numberPicker.setMaxValue(23);
                numberPicker.setMinValue(0);

                int minutes, hours;

                hours = (int) (leftMillis / 3600000);
                minutes = (int) ((leftMillis) - leftHours * 3600000) / 60000;

                numberPicker.setValue(hours);

                final NumberPicker numberPicker2 = (NumberPicker) view2.findViewById(R.id.numberPicker2);
                numberPicker2.setMaxValue(59);
                numberPicker2.setMinValue(0);

                numberPicker2.setValue(minutes);

                alertDialogBuilder
                        .setView(view2)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The entered side plus the other side must fit in the
                                // start-to-end span. With 30 minutes between start and end and 10
                                // on the right, 25 on the left (35 in total) is refused with
                                // fact_err, while 20 is accepted.
                                if ((end_timemms - startMillis) >= (numberPicker.getValue() * 3600000 + numberPicker2.getValue() * 60000) + rightMillis) {
                                    leftMillis = numberPicker.getValue() * 3600000 + numberPicker2.getValue() * 60000;
                                    leftStarted = false;
                                    updateLeftTimer(leftMillis);
                                } else {
                                    Toast.makeText(Breastfeed.this, getString(R.string.fact_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        })

                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();

            }
        });

        // Typed-in duration for the right side, mirroring the left dialog.
        right_but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (leftRunning) {
                    stopLeft();
                }
                if (rightRunning) {
                    stopRight();
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(context.getString(R.string.duration));

                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view2 = li.inflate(R.layout.duration, null);
                final NumberPicker numberPicker = (NumberPicker) view2.findViewById(R.id.numberPicker);
                numberPicker.setMaxValue(23);
                numberPicker.setMinValue(0);

                int minutes, hours;

                hours = (int) (rightMillis / 3600000);
                // Minutes are taken against hours computed from rightMillis just above, so values
                // that updateRightTimer and calc_mill leave in rightHours do not affect them.
                minutes = (int) (rightMillis - hours * 3600000) / 60000;

                numberPicker.setValue(hours);

                final NumberPicker numberPicker2 = (NumberPicker) view2.findViewById(R.id.numberPicker2);
                numberPicker2.setMaxValue(59);
                numberPicker2.setMinValue(0);

                numberPicker2.setValue(minutes);

                alertDialogBuilder
                        .setView(view2)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Same fit check as the left dialog, with the left duration as the
                                // other side.
                                if ((end_timemms - startMillis) >= (numberPicker.getValue() * 3600000 + numberPicker2.getValue() * 60000) + leftMillis) {
                                    rightMillis = numberPicker.getValue() * 3600000 + numberPicker2.getValue() * 60000;
                                    rightStarted = false;
                                    updateRightTimer(rightMillis);
                                } else {
                                    Toast.makeText(Breastfeed.this, getString(R.string.fact_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        })

                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();

            }
        });

        // Set before updateStartTime and updateEndTime, which format with it.
        time_format = android.text.format.DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        // With startYear and endYear still 0 this sets both to the current minute; a restore
        // further down can overwrite them.
        updateStartTime();
        updateEndTime();

        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                // When Constants.isBrokenSamsungDevice() returns true, the picker gets a Holo
                // light dialog theme wrapper; otherwise it uses the activity itself.
                Context context1 = Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(Breastfeed.this, android.R.style.Theme_Holo_Light_Dialog) : Breastfeed.this;
                // The picker opens at the current start fields, and startTimeListener checks the
                // pick.
                new TimePickerDialog(context1, startTimeListener, startHour, SMin, android.text.format.DateFormat.is24HourFormat(context)).show();
            }
        });

        end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                Context context1 = Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(Breastfeed.this, android.R.style.Theme_Holo_Light_Dialog) : Breastfeed.this;
                new TimePickerDialog(context1, endTimeListener, endHour, EMin, android.text.format.DateFormat.is24HourFormat(context)).show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                Context context1 = Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(Breastfeed.this, android.R.style.Theme_Holo_Light_Dialog) : Breastfeed.this;
                new DatePickerDialog(context1, startDateListener, startYear, startMonth, startDay).show();
            }
        });

        end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                Context context1 = Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(Breastfeed.this, android.R.style.Theme_Holo_Light_Dialog) : Breastfeed.this;
                new DatePickerDialog(context1, endDateListener, endYear, endMonth, endDay).show();
            }
        });

        leftChronometer.setText("0 " + context.getString(R.string.min));
        rightChronometer.setText("0 " + context.getString(R.string.min));

        // While the left chronometer runs, each tick derives leftMillis from its base, which
        // startLeft set leftMillis before now, so the value grows from the restored or entered
        // duration.
        leftChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer c) {
                leftMillis = SystemClock.elapsedRealtime() - c.getBase();
                updateLeftTimer(leftMillis);
            }
        });

        // Right counterpart of the left tick listener.
        rightChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer c) {
                rightMillis = SystemClock.elapsedRealtime() - c.getBase();
                updateRightTimer(rightMillis);
            }
        });

        // Left play toggles timing. When left is stopped it checks for overlaps, saves with proc 1
        // and starts; when it is running it calls stopLeft. Either way the right side is paused
        // afterwards, so only one side times at once.
        leftPlayButton = (LinearLayout) findViewById(R.id.play_l);
        leftPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.left));

                // Tapping play marks left as the last breast even when the tap stops the timing.
                lastBreast = 1;

                ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.VISIBLE);


                if (timersEnabled) {

                    if (!leftRunning) {
                        try {
                            mi.setVisible(true);
                        } catch (Exception ignored) {
                        }

                        db = DatabaseManager.getInstance().openDatabase();
                        // Counts this baby's feeding rows stamped at or after startMillis.
                        Cursor dbCursor = db.query("MAIN", null, "VID=10 AND DEL<>1 AND BABY_ID=? AND TIMESTAMP>=? ", new String[]{babyId, "" + startMillis}, null, null, "TIMESTAMP");

                        // Only start if no other feeding overlaps, or the only one found is this record
                        if (dbCursor.getCount() < 2 && (!uniqueId.equals("") || dbCursor.getCount() != 1)) {
                            // Saved before startLeft so the row holds proc 1 and the current time
                            // as start_last, which a restore uses to resume.
                            saveRecord(1, 1);

                            startLeft();

                            NotifiBreastfeed n;
                            n = new NotifiBreastfeed(context, leftMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));
                        } else {
                            Toast.makeText(Breastfeed.this, getString(R.string.activity_perecrivaet), Toast.LENGTH_LONG).show();
                        }

                        dbCursor.close();
                        DatabaseManager.getInstance().closeDatabase();

                    } else {
                        stopLeft();
                    }
                } else {
                    startLeft();
                    if (!notified) {


                        NotifiBreastfeed n;
                        n = new NotifiBreastfeed(context, leftMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));

                    }
                }
                // rightMillis already holds the right side's ticked time, and the save above wrote
                // it, so pausing the right side here loses nothing.
                pauseRight();

            }
        });

        // Right play works like the left one, saving with last_bf 2 and pausing the left side
        // afterwards.
        rightPlayButton = (LinearLayout) findViewById(R.id.play_r);
        rightPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the left button, this reveals the menu item before the overlap check, so
                // it shows even when starting is refused.
                try {
                    mi.setVisible(true);
                } catch (Exception ignored) {
                }


                ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.right));
                lastBreast = 2;
                if (timersEnabled) {

                    if (!rightRunning) {


                        db = DatabaseManager.getInstance().openDatabase();
                        Cursor dbCursor = db.query("MAIN", null, "VID=10 AND DEL<>1 AND BABY_ID=? AND TIMESTAMP>=? ", new String[]{babyId, "" + startMillis}, null, null, "TIMESTAMP");


                        // No rows: it starts. One row with uniqueId set: it starts. One row with
                        // uniqueId empty: refused. Two or more rows: refused.
                        if (dbCursor.getCount() < 2 && (!uniqueId.equals("") || dbCursor.getCount() != 1)) {
                            saveRecord(2, 1);
                            startRight();
                            NotifiBreastfeed n;
                            n = new NotifiBreastfeed(context, rightMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));
                        } else {
                            Toast.makeText(Breastfeed.this, getString(R.string.activity_perecrivaet), Toast.LENGTH_LONG).show();
                        }

                        dbCursor.close();
                        DatabaseManager.getInstance().closeDatabase();

                    } else {
                        stopRight();
                    }
                } else {
                    startRight();
                    if (!notified) {


                        NotifiBreastfeed n;
                        n = new NotifiBreastfeed(context, rightMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));
                    }
                }
                pauseLeft();
            }
        });


        // lastId becomes the UNIC_ID of this baby's newest feeding row with a non-empty TITLE; it
        // decides below whether the opened record is the latest one.
        String lastId = "";
        db = DatabaseManager.getInstance().openDatabase();
        Cursor dbCursor = db.query("MAIN", null, "VID=10 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null, "TIMESTAMP");


        if (dbCursor.moveToLast()) {
            if (!(dbCursor.getString(dbCursor.getColumnIndex("TITLE")).equals(""))) {
                lastId = dbCursor.getString(dbCursor.getColumnIndex("UNIC_ID"));
            }
        }
        dbCursor.close();
        DatabaseManager.getInstance().closeDatabase();


        // A named record is opened whatever its compleat flag; without a name, the newest row is
        // used only when still open.
        if (!uniqueId.equals("")) {
            db = DatabaseManager.getInstance().openDatabase();
            // Looked up by UNIC_ID only, without the VID, DEL and BABY_ID filters used elsewhere.
            dbCursor = db.query("MAIN", null, " UNIC_ID=?", new String[]{uniqueId}, null, null, "TIMESTAMP");
            if (dbCursor.moveToFirst()) {
                uniqueId = dbCursor.getString(dbCursor.getColumnIndex("UNIC_ID"));
                if (!(dbCursor.getString(dbCursor.getColumnIndex("TITLE")).equals(""))) {


                    lastRecord = gson.fromJson(dbCursor.getString(dbCursor.getColumnIndex("TITLE")), recordType);

                    lastBreast = lastRecord.last_breast;


                    // Any lastBreast other than 1 displays as right.
                    if (lastBreast == 1) {
                        ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.left));
                    } else {
                        ((TextView) findViewById(R.id.last_breast)).setText(getString(R.string.right));
                    }

                    Date start_dat = null;
                    Date start_last = null;

                    try {

                        start_dat = dateFormat.parse(lastRecord.start);

                        if (!lastRecord.start_last.equals("")) {
                            start_last = dateFormat.parse(lastRecord.start_last);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    leftMillis = lastRecord.left;
                    rightMillis = lastRecord.right;

                    if (start_dat != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(start_dat.getTime());
                        startYear = calendar.get(Calendar.YEAR);
                        startMonth = calendar.get(Calendar.MONTH);
                        startDay = calendar.get(Calendar.DAY_OF_MONTH);
                        SMin = calendar.get(Calendar.MINUTE);
                        startHour = calendar.get(Calendar.HOUR_OF_DAY);
                    }

                    updateStartTime();

                    if (lastRecord.compleat == 1) {
                        completed = true;
                    }

                    Date dat = new Date();

                    //И нужно включить следующий таймер
                    //То есть продолжить

                    if (lastRecord.proc == 1) {

                        if (lastRecord.last_breast == 1) {
                            if (!lastRecord.start_last.equals("") && start_last != null) {
                                // Same elapsed-time resume as in load: the time since start_last
                                // is added to the saved left duration before the chronometer
                                // restarts.
                                leftMillis = leftMillis + dat.getTime() - start_last.getTime();
                                pauseLeft();
                                startLeft();

                                NotifiBreastfeed n;
                                n = new NotifiBreastfeed(context, leftMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));

                            }
                        } else {
                            if (!lastRecord.start_last.equals("") && start_last != null) {
                                // Built from lastRecord.right directly, which equals the
                                // rightMillis assigned just above.
                                rightMillis = lastRecord.right + dat.getTime() - start_last.getTime();
                                pauseRight();
                                startRight();

                                NotifiBreastfeed n;
                                n = new NotifiBreastfeed(context, rightMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));

                            }
                        }
                    } else {
                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.VISIBLE);
                    }


                    Calendar calendar2 = Calendar.getInstance();

                    // A positive l_end means the record has a stored end, which is parsed into the
                    // end fields; otherwise, or if parsing fails, the end stays at now.
                    if (lastRecord.l_end > 0) {
                        try {
                            calendar2.setTimeInMillis(dateFormat.parse(lastRecord.end).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    endDay = calendar2.get(Calendar.DAY_OF_MONTH);
                    endMonth = calendar2.get(Calendar.MONTH);
                    endYear = calendar2.get(Calendar.YEAR);
                    EMin = calendar2.get(Calendar.MINUTE);
                    endHour = calendar2.get(Calendar.HOUR_OF_DAY);

                    end_time.setText(android.text.format.DateFormat.format(time_format, calendar2));
                    end_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar2));

                    comm.setText(dbCursor.getString(dbCursor.getColumnIndex("DESCR")));
                    // Column 0 of the opened row, passed to MyRecord on later updates.
                    id_rec = dbCursor.getInt(0);

                    // Only the latest record can be continued with the play buttons
                    if (!(lastId.equals(uniqueId))) {
                        ((LinearLayout) findViewById(R.id.play_l)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.play_r)).setVisibility(View.GONE);
                    }
                }
            }
            dbCursor.close();
        } else {
            // With no record named, this restores the newest feeding row only while it is still
            // open, in the same way as load.
            db = DatabaseManager.getInstance().openDatabase();
            dbCursor = db.query("MAIN", null, "VID=10 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null, "TIMESTAMP");


            if (dbCursor.moveToLast()) {

                if (!(dbCursor.getString(dbCursor.getColumnIndex("TITLE")).equals(""))) {
                    lastRecord = gson.fromJson(dbCursor.getString(dbCursor.getColumnIndex("TITLE")), recordType);

                    if(lastRecord.compleat==0) {
                        // Adopting this row's UNIC_ID makes later saves update it instead of
                        // inserting a second open session.
                        uniqueId = dbCursor.getString(dbCursor.getColumnIndex("UNIC_ID"));
                        lastBreast = lastRecord.last_breast;

                        Date start_dat = null;
                        Date start_last = null;

                        try {

                            start_dat = dateFormat.parse(lastRecord.start);

                            if (!lastRecord.start_last.equals("")) {
                                start_last = dateFormat.parse(lastRecord.start_last);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        leftMillis = lastRecord.left;
                        rightMillis = lastRecord.right;


                        if (start_dat != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(start_dat.getTime());
                            startYear = calendar.get(Calendar.YEAR);
                            startMonth = calendar.get(Calendar.MONTH);
                            startDay = calendar.get(Calendar.DAY_OF_MONTH);
                            SMin = calendar.get(Calendar.MINUTE);
                            startHour = calendar.get(Calendar.HOUR_OF_DAY);
                        }

                        updateStartTime();
                        Date dat = new Date();

                        //И нужно включить следующий таймер
                        //То есть продолжить

                        if (lastRecord.proc == 1) {

                            if (lastRecord.last_breast == 1) {
                                if (!lastRecord.start_last.equals("") && start_last != null) {
                                    leftMillis = leftMillis + dat.getTime() - start_last.getTime();
                                    pauseLeft();
                                    startLeft();


                                    NotifiBreastfeed n;
                                    n = new NotifiBreastfeed(context, leftMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));

                                }
                            } else {
                                if (!lastRecord.start_last.equals("") && start_last != null) {
                                    rightMillis = rightMillis + dat.getTime() - start_last.getTime();
                                    rightStarted = false;
                                    pauseRight();
                                    startRight();


                                    NotifiBreastfeed n;
                                    n = new NotifiBreastfeed(context, rightMillis, true, lastBreast, uniqueId, 1, prefs.getString("select", ""));

                                }
                            }
                        } else {
                            ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.ll_last_breast)).setVisibility(View.VISIBLE);
                        }


                        Calendar calendar2 = Calendar.getInstance();


                        endDay = calendar2.get(Calendar.DAY_OF_MONTH);
                        endMonth = calendar2.get(Calendar.MONTH);
                        endYear = calendar2.get(Calendar.YEAR);
                        EMin = calendar2.get(Calendar.MINUTE);
                        endHour = calendar2.get(Calendar.HOUR_OF_DAY);

                        end_time.setText(android.text.format.DateFormat.format(time_format, calendar2));
                        end_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar2));

                        comm.setText(dbCursor.getString(dbCursor.getColumnIndex("DESCR")));
                        id_rec = dbCursor.getInt(0);
                    }
                }
            }
            dbCursor.close();
        }

        // Closes the database opened in whichever branch ran; that branch has already closed its
        // cursor.
        DatabaseManager.getInstance().closeDatabase();
        // Shows the restored or zero durations on both chronometers; a side restarted above is
        // already ticking, and its listener keeps the text current.
        updateLeftTimer(leftMillis);
        updateRightTimer(rightMillis);

        // Keeps the soft keyboard from opening together with the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

}
