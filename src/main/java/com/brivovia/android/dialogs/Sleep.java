/*
 * Records one sleep session for the baby selected in preferences. A chronometer counts the sleep
 * time, and date and time pickers set the start and end. Each session is a MAIN row with VID 14
 * whose TITLE column holds a MyRecordTrackSleep serialized with Gson. onCreate and onNewIntent
 * take the "ids" extra and call refresh, which wires the views and either loads that record or
 * resumes the newest unfinished one, restarting the timer if it was left running. saveRecord
 * stores an in-progress snapshot, proc 1 while running and 0 when paused, and the done menu item
 * stores the finished record. All handlers share running, elapsedMillis, startMillis/endMillis and
 * recordId.
 */
package com.brivovia.android.dialogs;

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
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.NotifiSleep;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.brivovia.android.widget.WidgetSleeping;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import static android.text.format.DateFormat.format;

public class Sleep extends NewBaseDriveActivity {
    /**
     * Set to 1 in refresh when the record being edited already has compleat 1.
     */
    int completedState = 0;
    /**
     * Most recently deserialized or inserted session; refresh reads its start, start_last, left,
     * proc, compleat, l_end and end.
     */
    MyRecordTrackSleep sleepRecord;
    boolean visible = false;
    private Bundle extras;
    SQLiteDatabase database;
    /**
     * UNIC_ID of the MAIN row being edited. An empty string means no row exists yet, so the next
     * save generates a dash-free random UUID, inserts, and later saves update by that id.
     */
    String recordId = "";
    /**
     * Value of column 0 of the loaded row, passed to MyRecord when an existing row is updated.
     */
    private int recordRowId = 0;
    Toolbar toolbar;
    /**
     * When true, the play button saves to the database and drives the chronometer. When false, it
     * only calls startTimer, which then skips hiding the rows and starting the chronometer.
     */
    boolean playable = true;
    LinearLayout playButton;
    private TextView startDateView;
    TextView endDateView;
    private TextView startTimeView;
    private AutoCompleteTextView commentView;
    TextView endTimeView;
    /**
     * Start moment split into Calendar fields. startYear 0 makes refreshStartDisplay fall back to
     * the current time.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int startMinute;
    /**
     * End moment split into Calendar fields. endYear 0 makes refreshEndDisplay fall back to the
     * current time.
     */
    int endYear;
    int endMonth;
    int endDay;
    int endHour;
    int endMinute;
    /**
     * Epoch millis recomputed from the split fields by refreshStartDisplay and refreshEndDisplay.
     * The pickers compare candidates against these to keep start no later than end.
     */
    long startMillis;
    long endMillis;
    private long lastStopTime;
    Chronometer sleepTimer;
    /**
     * SystemClock.elapsedRealtime() captured at the moment the timer is paused.
     */
    long stopTime;
    private LinearLayout rightButton;
    private LinearLayout leftButton;
    /**
     * Used with pendingIntent to fire a SyncBroad broadcast at the current wall-clock time right
     * after a save or delete.
     */
    private AlarmManager alarmManager;
    long savedTime = 0;
    private PendingIntent pendingIntent;
    Context context;
    private AdView adView;
    private Gson gson;
    /**
     * Shows the reminder interval as "every H h M min" from the sleep_h and sleep_min preferences.
     */
    TextView notifiIntervalView;
    SwitchCompat notifiSwitch;
    /**
     * Pattern for start and end times: "kk:mm" when the device uses 24-hour time, otherwise "hh:mm
     * a". It is chosen in refresh before the first display update.
     */
    String timeFormat;
    /**
     * Last breakdown written by showElapsed, kept as fields so later code can read them.
     */
    int hours, minutes, seconds;
    boolean isCompleted = true;
    /**
     * Default shared preferences, holding the selected baby ("select"), reminder settings, sync
     * flags and the widget prompt counter.
     */
    SharedPreferences prefs;
    /**
     * Value of the "select" preference read once in onCreate; every query and saved record is
     * scoped to it.
     */
    String babyId;
    /**
     * Generic type token that gives Gson the target class when it parses the TITLE JSON.
     */
    Type recordType;

    /**
     * Picks a new start date while keeping the start hour and minute. It is accepted only if the
     * result is not after endMillis; otherwise the start_late toast appears. Example: end at 06:00
     * on the 5th, start moved to the 4th at 22:00 gives 28,800,000 ms (8 h) elapsed.
     */
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            Calendar start = Calendar.getInstance();
            start.set(year, monthOfYear, dayOfMonth, startHour, startMinute, 0);

            if (start.getTimeInMillis() <= endMillis) {
                startYear = year;
                startMonth = monthOfYear;
                startDay = dayOfMonth;
                refreshStartDisplay();
                // Runs after refreshStartDisplay, so startMillis already reflects the new date. A
                // negative interval is clamped to 0.
                long duration = endMillis - startMillis;
                if (duration > 0) {
                    elapsedMillis = duration;
                } else elapsedMillis = 0;
                showElapsed(elapsedMillis);

                // Moves the chronometer base back by the elapsed amount so that the tick listener,
                // which computes now minus base, continues from this value.
                sleepTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);


                // For a running session the end becomes now. A paused snapshot with the
                // recalculated elapsed time is saved, the chronometer restarts, and a proc 1
                // snapshot stores the current time again. A later resume then adds only the time
                // after this change.
                if (running) {
                    Calendar c = Calendar.getInstance();
                    endMillis = c.getTimeInMillis();

                    endDay = c.get(Calendar.DAY_OF_MONTH);
                    endMonth = c.get(Calendar.MONTH);
                    endYear = c.get(Calendar.YEAR);
                    endMinute = c.get(Calendar.MINUTE);
                    endHour = c.get(Calendar.HOUR_OF_DAY);
                    saveRecord(0);
                    sleepTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
                    sleepTimer.start();
                    saveRecord(1);
                }
            } else Toast.makeText(Sleep.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();
        }

    };
    /**
     * Picks a new end date while keeping the end hour and minute. It is accepted only if the
     * result is not before startMillis; otherwise the end_late toast appears. The elapsed time is
     * recomputed from the candidate calendar and clamped at 0.
     */
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            Calendar end = Calendar.getInstance();
            end.getTimeInMillis();
            end.set(year, monthOfYear, dayOfMonth, endHour, endMinute, 0);

            if (end.getTimeInMillis() >= startMillis) {
                endYear = year;
                endMonth = monthOfYear;
                endDay = dayOfMonth;
                refreshEndDisplay();
                long duration = end.getTimeInMillis() - startMillis;
                if (duration > 0) {
                    elapsedMillis = duration;
                } else elapsedMillis = 0;
                showElapsed(elapsedMillis);

                sleepTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
            } else Toast.makeText(Sleep.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Picks a new start hour and minute on the stored start date, with the same check against
     * endMillis as the start date listener. Unlike that listener, it does not resave or restart a
     * running session.
     */
    TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {


            Calendar start = Calendar.getInstance();
            start.set(startYear, startMonth, startDay, hourOfDay, minute, 0);

            if (start.getTimeInMillis() <= endMillis) {
                startHour = hourOfDay;
                startMinute = minute;
                refreshStartDisplay();

                long duration = endMillis - startMillis;
                if (duration > 0) {
                    elapsedMillis = duration;
                } else elapsedMillis = 0;
                sleepTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
                showElapsed(elapsedMillis);
            } else Toast.makeText(Sleep.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();

        }

    };


    /**
     * Picks a new end hour and minute on the stored end date. It is accepted only if the result is
     * not before startMillis, then the elapsed time and chronometer base are recomputed from the
     * new end.
     */
    TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {


            Calendar end = Calendar.getInstance();
            end.getTimeInMillis();
            end.set(endYear, endMonth, endDay, hourOfDay, minute, 0);
            if (end.getTimeInMillis() >= startMillis) {
                endHour = hourOfDay;
                endMinute = minute;
                refreshEndDisplay();
                long duration = end.getTimeInMillis() - startMillis;
                if (duration > 0) {
                    elapsedMillis = duration;
                } else elapsedMillis = 0;

                sleepTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
                showElapsed(elapsedMillis);
            } else Toast.makeText(Sleep.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();

        }

    };
    /**
     * First item of the save2 menu. It stays null until onCreateOptionsMenu runs and is hidden
     * while no record exists.
     */
    MenuItem doneItem;
    Menu menu;
    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE with every WidgetSleeping id so those widgets redraw
     * whenever this screen leaves the foreground.
     */
    @Override
    public void onStop() {
        Intent intent = new Intent(this, WidgetSleeping.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), WidgetSleeping.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        super.onStop();

    }

    @Override
    public void onResume() {

        super.onResume();
        // Sets the shared flag Constants.sleep_stat to 1 on every resume.
        Constants.sleep_stat = 1;
    }

    long savedStart = 0;
    long savedEnd = 0;
    /**
     * True while the chronometer is counting. Start, pause, the pickers, and the done path branch
     * on it.
     */
    boolean running = false;
    boolean paused = false;
    /**
     * Accumulated sleep time in ms. It is updated on each tick, by picker changes and by manual
     * entry, and saved as the record's elapsed value.
     */
    long elapsedMillis = 0;
    /**
     * Format for every date string stored in the JSON. Save paths call setCalendar on it, so it
     * carries the calendar of the most recent save.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Binds views and listeners, then loads state from the database. It runs from onCreate and
     * again from onNewIntent, so every listener is re-registered each time. It opens and closes
     * the database around each query block.
     */
    public void refresh() {

        rightButton = (LinearLayout) findViewById(R.id.right_button);
        leftButton = (LinearLayout) findViewById(R.id.left_button);
        commentView = (AutoCompleteTextView) findViewById(R.id.autotext);
        sleepTimer = (Chronometer) findViewById(R.id.chron_l);
        startTimeView = (TextView) findViewById(R.id.time_start);
        endTimeView = (TextView) findViewById(R.id.time_end);
        startDateView = (TextView) findViewById(R.id.date_start);
        endDateView = (TextView) findViewById(R.id.date_end);
        notifiIntervalView = (TextView) findViewById(R.id.time_notifi);
        notifiSwitch = (SwitchCompat) findViewById(R.id.mswitch);

        // The interval defaults to 3 h 0 min when the preferences are missing.
        notifiIntervalView.setText(getString(R.string.every) + " " + prefs.getInt("sleep_h", 3) + getString(R.string.h) + " " + prefs.getInt("sleep_min", 0) + getString(R.string.min));
        notifiSwitch.setChecked(prefs.getBoolean("sleep_notifi", false));
        notifiSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the reminder switch immediately with commit.
                prefs.edit().putBoolean("sleep_notifi", b).commit();
            }
        });
        // Opens a dialog for the reminder interval: 0–47 hours and 0–59 minutes, prefilled from
        // the preferences. OK stores both values, refreshes the label and executes a new MyService
        // task. Cancel changes nothing.
        notifiIntervalView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.every));
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.duration, null);
                final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
                numberPicker.setMaxValue(47);
                numberPicker.setMinValue(0);
                numberPicker.setValue(prefs.getInt("sleep_h", 3));
                final NumberPicker numberPicker2 = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
                numberPicker2.setMaxValue(59);
                numberPicker2.setMinValue(0);
                numberPicker2.setValue(prefs.getInt("sleep_min", 0));

                builder.setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                prefs.edit().putInt("sleep_h", numberPicker.getValue()).commit();
                                prefs.edit().putInt("sleep_min", numberPicker2.getValue()).commit();
                                notifiIntervalView.setText(getString(R.string.every) + " " + prefs.getInt("sleep_h", 3) + getString(R.string.h) + " " + prefs.getInt("sleep_min", 0) + getString(R.string.min));
                                new com.brivovia.android.notifi.MyService(Sleep.this).execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Pauses any running chronometer before reloading. On the first call running is false, so
        // playButton, which is assigned further down, is not touched.
        stop_left();

        // Lets the user type the sleep duration by hand. A running session is first paused exactly
        // as the play button would pause it: end set to now, proc 0 saved, NotifiSleep sent with
        // 0.
        leftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (running) {
                    ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                    Calendar c = Calendar.getInstance();
                    endMillis = c.getTimeInMillis();
                    endDay = c.get(Calendar.DAY_OF_MONTH);
                    endMonth = c.get(Calendar.MONTH);
                    endYear = c.get(Calendar.YEAR);
                    endMinute = c.get(Calendar.MINUTE);
                    endHour = c.get(Calendar.HOUR_OF_DAY);
                    endTimeView.setText(format(timeFormat, c));
                    endDateView.setText(format(getString(R.string.date_format2), c));
                    running = false;
                    saveRecord(0);
                    ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playButton.setBackgroundResource(R.drawable.round_button_play);
                    sleepTimer.stop();

                    new NotifiSleep(context, elapsedMillis, true, recordId, 0, prefs.getString("select", ""));
                    stopTime = SystemClock.elapsedRealtime();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.duration));
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.duration, null);

                final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
                numberPicker.setMaxValue(23);
                numberPicker.setMinValue(0);
                // Prefills the hours picker from elapsedMillis, for example 5,400,000 ms gives 1.
                int hourValue = (int) (elapsedMillis / 3600000);
                int minuteValue = (int) (elapsedMillis - hours * 3600000) / 60000;
                numberPicker.setValue(hourValue);
                final NumberPicker numberPicker2 = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
                numberPicker2.setMaxValue(59);
                numberPicker2.setMinValue(0);
                numberPicker2.setValue(minuteValue);

                builder.setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The typed duration must fit inside the start-to-end interval.
                                // Example: with 22:00 to 06:00 (28,800,000 ms), 9 h 0 min
                                // (32,400,000) is rejected with fact_err. At most 23 h 59 min is
                                // 86,340,000, which fits in int.
                                if ((endMillis - startMillis) >= (numberPicker.getValue() * 3600000 + numberPicker2.getValue() * 60000)) {

                                    elapsedMillis = numberPicker.getValue() * 3600000 + numberPicker2.getValue() * 60000;
                                    // The typed value replaces elapsedMillis only in memory; it
                                    // reaches the database on the next save.
                                    timerStarted = false;
                                    showElapsed(elapsedMillis);
                                } else
                                    Toast.makeText(Sleep.this, getString(R.string.fact_err), Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        if (DateFormat.is24HourFormat(context)) {
            timeFormat = "kk:mm";
        } else {
            timeFormat = "hh:mm a";

        }
        // With startYear and endYear still 0 on a fresh screen, both start and end show the
        // current time truncated to the minute.
        refreshStartDisplay();
        refreshEndDisplay();
        startTimeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View argg0) {
                new TimePickerDialog(Sleep.this, startTimeListener,
                        startHour, startMinute, DateFormat.is24HourFormat(context)).show();
            }
        });
        endTimeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View argg0) {
                new TimePickerDialog(Sleep.this, endTimeListener,
                        endHour, endMinute, DateFormat.is24HourFormat(context)).show();
            }
        });
        startDateView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View argg0) {

                new DatePickerDialog(Sleep.this, startDateListener, startYear,
                        startMonth, startDay).show();
            }
        });
        endDateView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View argg0) {

                new DatePickerDialog(Sleep.this, endDateListener, endYear,
                        endMonth, endDay).show();
            }
        });

        // Placeholder text until showElapsed runs at the end of refresh.
        sleepTimer.setText("0 " + context.getString(R.string.min));
        sleepTimer.setOnChronometerTickListener(new OnChronometerTickListener() {
            public void onChronometerTick(Chronometer cArg) {
                // The base is always set to elapsedRealtime minus elapsedMillis before start, so
                // this difference is the accumulated time including earlier runs.
                elapsedMillis = SystemClock.elapsedRealtime() - cArg.getBase();
                showElapsed(elapsedMillis);

            }
        });

        // Toggles the session. While stopped, starting is refused if the query below finds
        // overlapping sleep rows. While running, it pauses and saves.
        playButton = (LinearLayout) findViewById(R.id.play_l);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                if (playable) {

                    if (!running) {
                        try {
                            // doneItem is still null if the menu has not been created; the empty
                            // catch absorbs that.
                            doneItem.setVisible(true);
                        } catch (Exception e) {
                        }

                        database = DatabaseManager.getInstance().openDatabase();
                        // sleep records of this baby from the start time on; starting is refused if they overlap
                        Cursor c = database.query("MAIN", null, "VID=14 AND DEL<>1 AND BABY_ID=? AND TIMESTAMP>=? ", new String[]{babyId, "" + startMillis}, null, null,
                                "TIMESTAMP");
                        // Cases: 0 matching rows allows start. Exactly 1 row allows start only
                        // when a record is already being edited. 2 or more rows, or 1 row with no
                        // current record, show the overlap toast.
                        if ((c.getCount() < 2) && (!recordId.equals("") || (c.getCount() != 1))) {
                            // Saves proc 1 before starting, so a new row gets its UNIC_ID and the
                            // resume logic in refresh can add the time passed since this save.
                            saveRecord(1);


                            startTimer();
                            // The fourth argument 1 tells NotifiSleep the session is running;
                            // pause and finish pass 0.
                            new NotifiSleep(context, elapsedMillis, true, recordId, 1, prefs.getString("select", ""));
                        } else {
                            Toast.makeText(Sleep.this, getString(R.string.activity_perecrivaet), Toast.LENGTH_LONG).show();
                        }
                        c.close();
                        DatabaseManager.getInstance().closeDatabase();
                    } else {

                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                        // Pausing fixes the end at now and saves proc 0 with the accumulated
                        // elapsedMillis, so reopening will not add time while paused.
                        Calendar c = Calendar.getInstance();
                        endMillis = c.getTimeInMillis();
                        endDay = c.get(Calendar.DAY_OF_MONTH);
                        endMonth = c.get(Calendar.MONTH);
                        endYear = c.get(Calendar.YEAR);
                        endMinute = c.get(Calendar.MINUTE);
                        endHour = c.get(Calendar.HOUR_OF_DAY);
                        endTimeView.setText(format(timeFormat, c));
                        endDateView.setText(format(getString(R.string.date_format2), c));
                        running = false;
                        saveRecord(0);
                        ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        playButton.setBackgroundResource(R.drawable.round_button_play);
                        sleepTimer.stop();
                        new NotifiSleep(context, elapsedMillis, true, recordId, 0, prefs.getString("select", ""));
                        stopTime = SystemClock.elapsedRealtime();
                    }
                } else {
                    // With playable false, only the icon changes and running is set; the database
                    // and chronometer are untouched.
                    startTimer();

                }


            }
        });


        // Finds the newest sleep row of this baby with non-empty TITLE. Only that record keeps the
        // play button when opened by id, so older records can be edited but not resumed.
        database = DatabaseManager.getInstance().openDatabase();
        Cursor c = database.query("MAIN", null, "VID=14 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null,
                "TIMESTAMP");
        String uniLast = "";
        if (c.moveToLast()) {
            if (!c.getString(c.getColumnIndex("TITLE")).equals("")) {
                uniLast = c.getString(c.getColumnIndex("UNIC_ID"));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // A specific record was requested. It is looked up by UNIC_ID alone, without the VID, DEL
        // or baby filters.
        if (!recordId.equals("")) {

            database = DatabaseManager.getInstance().openDatabase();
            c = database.query("MAIN", null, " UNIC_ID=?", new String[]{recordId}, null, null, "TIMESTAMP");
            if (c.moveToFirst()) {
                recordId = c.getString(c.getColumnIndex("UNIC_ID"));
                if (!c.getString(c.getColumnIndex("TITLE")).equals("")) {
                    sleepRecord = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), recordType);
                    Date date = null;
                    Date date_l = null;
                    try {
                        date = dateFormat.parse(sleepRecord.start);
                        if (!sleepRecord.start_last.equals(""))
                            date_l = dateFormat.parse(sleepRecord.start_last);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Starts from the elapsed time stored at the last save, before any running
                    // time is added.
                    elapsedMillis = sleepRecord.left;


                    if (date != null) {
                        Calendar cal_s = Calendar.getInstance();
                        cal_s.setTimeInMillis(date.getTime());
                        startYear = cal_s.get(Calendar.YEAR);
                        startMonth = cal_s.get(Calendar.MONTH);
                        startDay = cal_s.get(Calendar.DAY_OF_MONTH);
                        startMinute = cal_s.get(Calendar.MINUTE);
                        startHour = cal_s.get(Calendar.HOUR_OF_DAY);
                    }

                    refreshStartDisplay();
                    Date date_new = new Date();
                    // proc 1 means the session was running at its last save, so the wall-clock
                    // time since start_last is added. Example: left 1,800,000 ms and start_last
                    // 22:30, opened at 23:00, gives 3,600,000 ms (1 h), and the chronometer
                    // restarts from there.
                    if (sleepRecord.proc == 1) {
                        if (!sleepRecord.start_last.equals("") && date_l != null) {
                            elapsedMillis += date_new.getTime() - date_l.getTime();
                            stop_left();
                            startTimer();
                            new NotifiSleep(context, elapsedMillis, true, recordId, 1, prefs.getString("select", ""));
                        }
                    } else {
                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                    }

                    if (sleepRecord.compleat == 1) {
                        isCompleted = true;
                        completedState = 1;

                    }

                    Calendar cal_e = Calendar.getInstance();
                    // l_end above 0 means a stored end exists and is parsed. Otherwise the end
                    // stays at the current time.
                    if (sleepRecord.l_end > 0) {
                        try {
                            cal_e.setTimeInMillis(dateFormat.parse(sleepRecord.end).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    endMillis = cal_e.getTimeInMillis();
                    endDay = cal_e.get(Calendar.DAY_OF_MONTH);
                    endMonth = cal_e.get(Calendar.MONTH);
                    endYear = cal_e.get(Calendar.YEAR);
                    endMinute = cal_e.get(Calendar.MINUTE);
                    endHour = cal_e.get(Calendar.HOUR_OF_DAY);
                    endTimeView.setText(format(timeFormat, cal_e));
                    endDateView.setText(format(getString(R.string.date_format2), cal_e));
                    commentView.setText(c.getString(c.getColumnIndex("DESCR")));
                    recordRowId = c.getInt(0);
                    // Hides the play button when the requested record is not the newest one found
                    // above.
                    if (!uniLast.equals(recordId)) {
                        ((LinearLayout) findViewById(R.id.play_l)).setVisibility(View.GONE);
                    }
                }
            }


            c.close();
        } else {
            database = DatabaseManager.getInstance().openDatabase();
            c = database.query("MAIN", null, "VID=14 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null,
                    "TIMESTAMP");
            if (c.moveToLast()) {
                if (!c.getString(c.getColumnIndex("TITLE")).equals("")) {
                    sleepRecord = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), recordType);
                    if (sleepRecord.compleat == 0) {
                        recordId = c.getString(c.getColumnIndex("UNIC_ID"));
                        Date date = null;
                        Date date_l = null;
                        try {
                            date = dateFormat.parse(sleepRecord.start);
                            if (!sleepRecord.start_last.equals(""))
                                date_l = dateFormat.parse(sleepRecord.start_last);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        elapsedMillis = sleepRecord.left;

                        if (date != null) {
                            Calendar cal_s = Calendar.getInstance();
                            cal_s.setTimeInMillis(date.getTime());
                            startYear = cal_s.get(Calendar.YEAR);
                            startMonth = cal_s.get(Calendar.MONTH);
                            startDay = cal_s.get(Calendar.DAY_OF_MONTH);
                            startMinute = cal_s.get(Calendar.MINUTE);
                            startHour = cal_s.get(Calendar.HOUR_OF_DAY);
                        }

                        refreshStartDisplay();
                        Date date_new = new Date();
                        if (sleepRecord.proc == 1) {

                            if (!sleepRecord.start_last.equals("") && date_l != null) {
                                elapsedMillis += date_new.getTime() - date_l.getTime();
                                stop_left();
                                startTimer();
                                new NotifiSleep(context, elapsedMillis, true, recordId, 1, prefs.getString("select", ""));
                            }
                        } else {
                            ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                        }

                        // A resumed unfinished session always shows its end as the current time.
                        Calendar cal_e = Calendar.getInstance();
                        endMillis = cal_e.getTimeInMillis();
                        endDay = cal_e.get(Calendar.DAY_OF_MONTH);
                        endMonth = cal_e.get(Calendar.MONTH);
                        endYear = cal_e.get(Calendar.YEAR);
                        endMinute = cal_e.get(Calendar.MINUTE);
                        endHour = cal_e.get(Calendar.HOUR_OF_DAY);
                        endTimeView.setText(format(timeFormat, cal_e));
                        endDateView.setText(format(getString(R.string.date_format2), cal_e));
                        commentView.setText(c.getString(c.getColumnIndex("DESCR")));
                        recordRowId = c.getInt(0);
                    }
                }
            }

            c.close();
        }

        // Closes the connection opened in whichever branch ran above, keeping openDatabase and
        // closeDatabase paired.
        DatabaseManager.getInstance().closeDatabase();
        showElapsed(elapsedMillis);


        // Keeps the soft keyboard hidden when the screen opens, even with the comment field
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Stops counting and restores the play icon. It does nothing when not running, and saves
     * nothing.
     */
    private void stop_left() {
        if (running) {

            sleepTimer.stop();
            stopTime = SystemClock.elapsedRealtime();
            running = false;
            ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
            playButton.setBackgroundResource(R.drawable.round_button_play);
        }
    }

    /**
     * Rebuilds startMillis and the start views from the split fields, or from now when startYear
     * is 0. Seconds and millis are zeroed, and the fields are read back so they match the
     * calendar. Example: at 14:37:52 with startYear 0, the start becomes 14:37:00.000.
     */
    final void refreshStartDisplay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        if (startYear != 0) {
            c.set(startYear, startMonth, startDay, startHour, startMinute, 0);
        }

        startMillis = c.getTimeInMillis();
        startDay = c.get(Calendar.DAY_OF_MONTH);
        startMonth = c.get(Calendar.MONTH);
        startYear = c.get(Calendar.YEAR);
        startMinute = c.get(Calendar.MINUTE);
        startHour = c.get(Calendar.HOUR_OF_DAY);
        startTimeView.setText(format(timeFormat, c));
        startDateView.setText(format(getString(R.string.date_format2), c));
    }

    boolean timerStarted = false;

    /**
     * Splits a duration by integer division and shows only the units from the largest non-zero one
     * down. Example: 3,725,000 ms gives hours 1, minutes (3,725,000 − 3,600,000)/60,000 = 2,
     * seconds (125,000 − 120,000)/1000 = 5, shown as h, min and sec; 45,000 ms shows only 45 sec.
     */
    final void showElapsed(long elapsed) {
        hours = (int) (elapsed / 3600000);
        minutes = (int) (elapsed - hours * 3600000) / 60000;
        seconds = (int) (elapsed - hours * 3600000 - minutes * 60000) / 1000;

        if (hours > 0) {
            sleepTimer.setText(getString(R.string.sleep) + ": " + hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
        } else if (minutes > 0) {
            sleepTimer.setText(getString(R.string.sleep) + ": " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
        } else {
            sleepTimer.setText(getString(R.string.sleep) + ": " + seconds + context.getString(R.string.sec));
        }
    }

    /**
     * Same as refreshStartDisplay for the end: it rebuilds endMillis and the end views from the
     * split end fields, or from now when endYear is 0.
     */
    final void refreshEndDisplay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (endYear != 0) {
            c.set(endYear, endMonth, endDay, endHour, endMinute, 0);
        }

        endMillis = c.getTimeInMillis();
        endDay = c.get(Calendar.DAY_OF_MONTH);
        endMonth = c.get(Calendar.MONTH);
        endYear = c.get(Calendar.YEAR);
        endMinute = c.get(Calendar.MINUTE);
        endHour = c.get(Calendar.HOUR_OF_DAY);
        endTimeView.setText(format(timeFormat, c));
        endDateView.setText(format(getString(R.string.date_format2), c));
    }

    /**
     * Marks the session running and switches to the pause icon. When playable, it hides the start
     * and end rows and restarts the chronometer from elapsedMillis.
     */
    void startTimer() {
        running = true;

        ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_pause_black_24dp);
        playButton.setBackgroundResource(R.drawable.round_button_pause);
        if (playable){
        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.GONE);}
        if (playable) {
            sleepTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
            timerStarted = true;
            sleepTimer.start();
        }
    }

    /**
     * Writes an in-progress snapshot: the start, elapsedMillis, the given proc and the current
     * time as date3, with an empty end and a not-completed flag. The first call for a session
     * inserts a row with a new UNIC_ID; later calls update that row.
     */
    final void saveRecord(int proc) {
        Calendar c = Calendar.getInstance();
        c.set(startYear, startMonth, startDay, startHour,
                startMinute);
        // The formatter is given this calendar, so date1 is formatted with it.
        dateFormat.setCalendar(c);
        String date1 = dateFormat.format(c.getTime());
        long l_start = c.getTimeInMillis();
        Date date = new Date();
        String date3 = dateFormat.format(date);
        database = DatabaseManager.getInstance().openDatabase();
        if (recordId.equals("")) {
            recordId = UUID.randomUUID().toString().replaceAll("-", "");
            MyRecordTrackSleep sleepRecord = new MyRecordTrackSleep(0L, date1, l_start, "", 0, elapsedMillis, proc, date3, 0);
            // Type code 14 is the same value the queries filter on with VID=14. The baby id comes
            // from the "select" preference.
            MyRecord record = new MyRecord(0, 14, date1, l_start, gson.toJson(sleepRecord), commentView.getText().toString(),
                    "", 0, 0, 0, 0, prefs.getString("select", ""), recordId, 0, Constants.android_id, 1);
            ContentValues content = DB.getContent(record);
            database.insert("MAIN", null, content);
            this.sleepRecord = sleepRecord;
        } else {
            MyRecordTrackSleep sleepRecord = new MyRecordTrackSleep(0L, date1, l_start, "", 0, elapsedMillis, proc, date3, 0);
            MyRecord record = new MyRecord(recordRowId, 14, date1, l_start, gson.toJson(sleepRecord), commentView.getText().toString(),
                    "", 0, 0, 0, 0, prefs.getString("select", ""), recordId, 0, Constants.android_id, 1);
            ContentValues content = DB.getContent(record);
            database.update("MAIN", content, "UNIC_ID=?", new String[]{record.unic_id});

        }
        DatabaseManager.getInstance().closeDatabase();
        // Asks for an immediate sync broadcast only when the device is online, sync is enabled,
        // and premium or access is set.
        if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
        }

    }

    /**
     * Writes the finished session, with proc 0 and the completed flag 1, inserting or updating by
     * recordId. It then notifies NotifiSleep with false and closes the screen.
     */
    private void finish_ses() {
        Calendar c;

        c = Calendar.getInstance();
        c.set(startYear, startMonth, startDay, startHour,
                startMinute);
        dateFormat.setCalendar(c);
        String date1 = dateFormat.format(c.getTime());
        long l_start = c.getTimeInMillis();
        Date date;
        // A running session ends at the current time; a paused one ends at the stored end fields.
        if (running) {
            c = Calendar.getInstance();
            date = c.getTime();
        } else {
            c.set(endYear, endMonth, endDay, endHour,
                    endMinute);

            date = c.getTime();
        }
        dateFormat.setCalendar(c);
        String date2 = dateFormat.format(date);
        long l_end = c.getTimeInMillis();
        database = DatabaseManager.getInstance().openDatabase();

        if (recordId.equals("")) {
            recordId = UUID.randomUUID().toString().replaceAll("-", "");

            MyRecordTrackSleep sleepRecord = new MyRecordTrackSleep(0L, date1, l_start, date2, l_end, elapsedMillis, 0, date1, 1);
            MyRecord record = new MyRecord(0, 14, date1, l_start, gson.toJson(sleepRecord), commentView.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), recordId, 0, Constants.android_id, 1);
            ContentValues content = DB.getContent(record);
            database.insert("MAIN", null, content);
            this.sleepRecord = sleepRecord;

        } else {
            MyRecordTrackSleep sleepRecord = new MyRecordTrackSleep(0L, date1, l_start, date2, l_end, elapsedMillis, 0, date1, 1);
            MyRecord record = new MyRecord(recordRowId, 14, date1, l_start, gson.toJson(sleepRecord),
                    commentView.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), recordId, 0, Constants.android_id, 1);
            ContentValues content = DB.getContent(record);
            database.update("MAIN", content, "UNIC_ID=?", new String[]{record.unic_id});

        }
        DatabaseManager.getInstance().closeDatabase();

        new NotifiSleep(context, elapsedMillis, false, recordId, 0, prefs.getString("select", ""));
        finish();


    }

    /**
     * Loads the newest unfinished sleep record of this baby into the fields and views. It uses the
     * same resume rules as the no-id branch of refresh, restarting the timer when it was saved as
     * running.
     */
    private void load() {

        database = DatabaseManager.getInstance().openDatabase();
        Cursor c = database.query("MAIN", null, "VID=14 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null,
                "TIMESTAMP");
        if (c.moveToLast()) {
            if (!c.getString(c.getColumnIndex("TITLE")).equals("")) {
                sleepRecord = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), recordType);
                if (sleepRecord.compleat == 0) {
                    recordId = c.getString(c.getColumnIndex("UNIC_ID"));
                    Date date = null;
                    Date date_l = null;
                    try {
                        date = dateFormat.parse(sleepRecord.start);
                        if (!sleepRecord.start_last.equals(""))
                            date_l = dateFormat.parse(sleepRecord.start_last);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    elapsedMillis = sleepRecord.left;

                    if (date != null) {
                        Calendar cal_s = Calendar.getInstance();
                        cal_s.setTimeInMillis(date.getTime());
                        startYear = cal_s.get(Calendar.YEAR);
                        startMonth = cal_s.get(Calendar.MONTH);
                        startDay = cal_s.get(Calendar.DAY_OF_MONTH);
                        startMinute = cal_s.get(Calendar.MINUTE);
                        startHour = cal_s.get(Calendar.HOUR_OF_DAY);
                    }

                    refreshStartDisplay();
                    Date date_new = new Date();
                    if (sleepRecord.proc == 1) {
                        if (!sleepRecord.start_last.equals("") && date_l != null) {
                            elapsedMillis += date_new.getTime() - date_l.getTime();
                            stop_left();
                            startTimer();
                            new NotifiSleep(context, elapsedMillis, true, recordId, 1, prefs.getString("select", ""));
                        }
                    } else {
                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                    }
                    Calendar cal_e = Calendar.getInstance();
                    endMillis = cal_e.getTimeInMillis();
                    endDay = cal_e.get(Calendar.DAY_OF_MONTH);
                    endMonth = cal_e.get(Calendar.MONTH);
                    endYear = cal_e.get(Calendar.YEAR);
                    endMinute = cal_e.get(Calendar.MINUTE);
                    endHour = cal_e.get(Calendar.HOUR_OF_DAY);
                    endTimeView.setText(format(timeFormat, cal_e));
                    endDateView.setText(format(getString(R.string.date_format2), cal_e));
                    commentView.setText(c.getString(c.getColumnIndex("DESCR")));
                    recordRowId = c.getInt(0);
                }
            }
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets up the toolbar, Gson and the type token before refresh, because refresh deserializes
     * records. An "action" extra of 1 closes the screen at once. The database manager, alarm
     * intent and preferences are created before refresh uses them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.sleep));
        gson = new Gson();
        recordType = new TypeToken<MyRecordTrackSleep>() {
        }.getType();
        extras = getIntent().getExtras();
        // getExtras is dereferenced directly, so this activity expects to be started with extras.
        if (extras.getInt("action") == 1) {
            finish();
            return;
        }

        recordId = extras.getString("ids");

        context = this;
        DatabaseManager.initializeInstance(new DB(this));
        alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // The broadcast to SyncBroad uses request code 8888888 with FLAG_UPDATE_CURRENT, so
        // repeated calls refer to the same pending intent.
        pendingIntent = PendingIntent.getBroadcast(context,
                8888888, new Intent(context, SyncBroad.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Counts screen opens starting from a default of 4. Example: the first open stores 5 and
        // shows the widget prompt, and it shows again at 10, 15 and so on until OK sets "widget"
        // to true. "Remind later" only closes the dialog.
        int i_w = prefs.getInt("count_w", 4) + 1;
        prefs.edit().putInt("count_w", i_w).commit();
        if (i_w % 5 == 0 && !prefs.getBoolean("widget", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
            builder.create().show();

        }

        // babyId must be set before refresh, because every query is scoped to it.
        babyId = prefs.getString("select", "");
        refresh();
    }

    /**
     * Inflates save2 and keeps its first item as doneItem. That item is hidden when no record
     * exists yet; the play button shows it again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save2, menu);

        doneItem = menu.getItem(0);
        if (recordId.equals("")) {
            menu.getItem(0).setVisible(false);
        }
        this.menu=menu;

        return true;

    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE to every MyProvider2 widget after the screen is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * Reuses this instance for a new launch. It takes the new extras and reloads through refresh;
     * babyId keeps the value read in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);
        extras = intent.getExtras();
        if (extras.getInt("action") == 1) {
            finish();
            return;
        }
        recordId = extras.getString("ids");
        refresh();
    }


    /**
     * Home closes without saving. Delete asks for confirmation, applies DB.deleteRecord's values
     * to the row with recordId, notifies NotifiSleep, and closes. Done stores the finished session
     * and closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Sleep.this);
            builder.setMessage(getString(R.string.do_you_want_to_delete))

                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {

                            database = DatabaseManager.getInstance().openDatabase();
                            ContentValues record = DB.deleteRecord();
                            // The row is updated with the values from DB.deleteRecord rather than
                            // removed.
                            database.update("MAIN", record, "UNIC_ID=?", new String[]{recordId});
                            DatabaseManager.getInstance().closeDatabase();
                            new NotifiSleep(context, elapsedMillis, false, recordId, 0, prefs.getString("select", ""));


                            // finish only schedules the close, so the sync request and MyService
                            // below still run.
                            finish();
                            if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                            }
                            new com.brivovia.android.notifi.MyService(Sleep.this).execute();


                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();

            // Same completion write as finish_ses, followed by MyService and the conditional sync
            // request.
            dialog.show();        } else if (id == R.id.done) {
            Calendar c1;

            c1 = Calendar.getInstance();
            c1.set(startYear, startMonth, startDay, startHour,
                    startMinute);
            dateFormat.setCalendar(c1);
            String date1 = dateFormat.format(c1.getTime());
            long l_start = c1.getTimeInMillis();
            Date date;
            // A running session ends at the current time; a paused one ends at the end set by the
            // pickers or the last pause.
            if (running) {
                c1 = Calendar.getInstance();
                date = c1.getTime();
            } else {
                c1.set(endYear, endMonth, endDay, endHour,
                        endMinute);

                date = c1.getTime();
            }
            dateFormat.setCalendar(c1);
            String date2 = dateFormat.format(date);
            long l_end = c1.getTimeInMillis();
            database = DatabaseManager.getInstance().openDatabase();

            if (recordId.equals("")) {
                recordId = UUID.randomUUID().toString().replaceAll("-", "");

                MyRecordTrackSleep sleepRecord = new MyRecordTrackSleep(0L, date1, l_start, date2, l_end, elapsedMillis, 0, date1, 1);
                MyRecord record = new MyRecord(0, 14, date1, l_start, gson.toJson(sleepRecord), commentView.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), recordId, 0, Constants.android_id, 1);
                ContentValues content = DB.getContent(record);
                database.insert("MAIN", null, content);
                this.sleepRecord = sleepRecord;

            } else {
                MyRecordTrackSleep sleepRecord = new MyRecordTrackSleep(0L, date1, l_start, date2, l_end, elapsedMillis, 0, date1, 1);
                MyRecord record = new MyRecord(recordRowId, 14, date1, l_start, gson.toJson(sleepRecord),
                        commentView.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), recordId, 0, Constants.android_id, 1);
                ContentValues content = DB.getContent(record);
                database.update("MAIN", content, "UNIC_ID=?", new String[]{record.unic_id});

            }
            DatabaseManager.getInstance().closeDatabase();

            new NotifiSleep(context, elapsedMillis, false, recordId, 0, prefs.getString("select", ""));
            finish();


            // Runs after finish has been called, which is possible because finish does not stop
            // this method.
            new com.brivovia.android.notifi.MyService(this).execute();
            {
                if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                }
            }
        }
        return true;
    }
}
