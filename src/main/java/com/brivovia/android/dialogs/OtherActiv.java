/*
 * Keeps one timed activity entry per profile, where the profile is the "select" preference. Each
 * entry is a MAIN row with VID 18 whose TITLE column holds a Gson-serialized
 * MyRecordTrackActivity. refresh() binds the views and their listeners, then loads either the row
 * named by the "ids" extra or, when that is empty, the newest open row for the profile; if that
 * row was left running, it restarts the chronometer. The play button, the chronometer and the date
 * and time pickers change the shared start and end fields, startMillis, endMillis, elapsedMillis
 * and running, and saveRecord writes these to the row. The done menu item writes the final row,
 * posts a notification and may set a sync alarm. An empty uniqueId means no row exists yet: the
 * first write inserts one and later writes update it by UNIC_ID, while onStop and onDestroy ask
 * two widget providers to redraw.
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
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Chronometer;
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
import com.brivovia.android.Items.MyRecordTrackActivity;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.NotifiActivity;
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

public class OtherActiv extends NewBaseDriveActivity {
    public static int stat;
    private AdView mAdView;

    /**
     * alarmManager and pendingIntent are created once in onCreate and reused by every path that
     * may trigger a sync after a database write.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    /**
     * startMillis and endMillis are the epoch-millisecond forms of the start and end fields below.
     * The pickers compare against them, and the overlap query on play filters on startMillis.
     */
    long startMillis;
    long endMillis;
    int hours;
    int minutes;
    int seconds;
    Chronometer timer;
    /**
     * Set to the elapsed-realtime clock reading each time the chronometer is paused.
     */
    long pausedAtMillis;
    boolean flagT = false;
    /**
     * Checked by the play handler and startTimer; nothing in this class sets it to false, so the
     * chronometer branches are the ones taken.
     */
    boolean timerEnabled = true;
    /**
     * True only between startTimer and a pause. While it is true, saves take "now" as the end
     * instead of the end fields.
     */
    boolean running = false;
    boolean flagW = false;
    boolean flagX = false;
    boolean chronoStarted = false;
    boolean flagZ = true;
    SharedPreferences prefs;
    long flagC = 0;
    long flagD = 0;
    /**
     * Running duration in milliseconds. The chronometer tick, the duration dialog and the pickers
     * all write it, and every save and notification reads it.
     */
    long elapsedMillis = 0;
    /**
     * Shared pattern for the start, end and last-start strings stored in the JSON. Several methods
     * call setCalendar on it before formatting, so it is not tied to a single calendar.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Empty until a row exists. After that it holds the row's UNIC_ID, which is the key for every
     * update and for the delete.
     */
    String uniqueId = "";
    /**
     * Copied from column 0 of the loaded row and passed back into MyRecord when that row is
     * rewritten.
     */
    private int id_rec = 0;
    MyRecordTrackActivity trackRecord;
    /**
     * Index into the other_activ string array; it is written to and read back from the stored
     * JSON.
     */
    int activityType = 0;
    Context context;
    LinearLayout playLayout;
    private Gson gson;
    SQLiteDatabase database;
    Type recordType;
    private Bundle extras;
    String babyId;
    long unusedMillis = 0;
    Toolbar toolbar;
    private String[] otherNames;
    private AutoCompleteTextView comment;
    /**
     * Set when the loaded row's compleat value is 1.
     */
    boolean completed = false;
    private TextView activityView;
    private long mLastStopTime;

    private TextView startTimeView;
    TextView endTimeView;
    private TextView startDateView;
    TextView endDateView;

    /**
     * Broken-down start and end, in the form Calendar uses, so months are zero-based. A year of 0
     * tells refreshStartTime or refreshEndTime to use the current time.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int startMinute;

    int endYear;
    int endMonth;
    int endDay;
    int endHour;
    int endMinute;

    /**
     * Set in refresh to "kk:mm" or "hh:mm a", following the device's 24-hour setting. Every time
     * label is formatted with it.
     */
    String timeFormat;
    Menu optionsMenu;
    /**
     * The first item of the save2 menu. It stays hidden until a row exists or play is pressed.
     */
    MenuItem saveItem;


    /**
     * Writes the current start, end, elapsed time, comment and activity type to the row in one
     * step, then posts a notification and closes the screen. It builds the same values as the done
     * menu item.
     */
    private void finish_ses() {
        Calendar calendar = Calendar.getInstance();
        // The seconds are set to zero, so the stored start string keeps minute precision.
        calendar.set(startYear, startMonth, startDay, startHour, startMinute, 0);
        dateFormat.setCalendar(calendar);
        String startTime=
                dateFormat.format(calendar.getTime());
        // startTime and dateStart are captured first, because the lines below may reset or reuse
        // the same calendar for the end.
        long dateStart = calendar.getTimeInMillis();

        // While the chronometer is running, no end has been chosen yet, so the end becomes the
        // current moment.
        if (running)
            calendar = Calendar.getInstance();
        else
            calendar.set(endYear, endMonth, endDay, endHour, endMinute, 0);

        dateFormat.setCalendar(calendar);

        String endTime =
                dateFormat.format(calendar.getTime());
        long dateEnd = calendar.getTimeInMillis();

        // Each openDatabase call in this class is paired with a closeDatabase call once the write
        // or read is done.
        database = DatabaseManager.getInstance().openDatabase();

        // With no row yet, a new key is made from a random UUID with its dashes removed: 36
        // characters minus 4 dashes leaves 32 hex characters.
        if (uniqueId.equals("")) {

            uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
            // The done path passes 1 in the argument after startTime, while saveRecord passes 0
            // there along with an empty end.
            trackRecord = new MyRecordTrackActivity(0L, startTime, dateStart, endTime, dateEnd, elapsedMillis,
                    0, startTime, 1, activityType);
            ContentValues contentValues = DB.getContent(new MyRecord(0, 18, startTime, dateStart,
                    gson.toJson(trackRecord), comment.getText().toString(), "", 0,
                    0, 0, 0, prefs.getString("select", ""), uniqueId, 0, Constants.android_id, 1));
            // Insert is used only when the key was just created; otherwise the row already exists
            // and is updated in place below.
            database.insert("MAIN", null, contentValues);
        } else {
            MyRecordTrackActivity track = new MyRecordTrackActivity(0L, startTime, dateStart, endTime, dateEnd,
                    elapsedMillis, 0, startTime, 1, activityType);
            MyRecord myrec = new MyRecord(id_rec, 18, startTime, dateStart,
                    gson.toJson(track), comment.getText().toString(), "", 0,
                    0, 0, 0, prefs.getString("select", ""), uniqueId, 0, Constants.android_id,
                    1);
            ContentValues contentValues = DB.getContent(myrec);
            // The update matches on UNIC_ID, not on id_rec, so the row is found by the same key
            // that sync and delete use.
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{myrec.unic_id});
        }

        DatabaseManager.getInstance().closeDatabase();

        // The notification is posted after the database is closed, with false and 0, unlike the
        // running-state calls that pass true.
        new NotifiActivity(context, elapsedMillis, false, uniqueId, 0, prefs.getString("select", ""),
                activityType);
        finish();
    }


    /**
     * Loads the newest row for the profile, ordered by TIMESTAMP, but only if its JSON is
     * non-empty and its compleat value is 0. Such a row becomes the one being edited, and it
     * resumes if it was running.
     */
    private void load() {
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("MAIN", null, "VID=18 AND DEL<>1 AND BABY_ID=?",
                new String[]{babyId}, null, null, "TIMESTAMP");
        // The query sorts by TIMESTAMP ascending, so moveToLast lands on the newest matching row;
        // an empty result leaves the screen at its defaults.
        if (cursor.moveToLast()) {
            if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {

                trackRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")),
                        recordType);
                activityType = trackRecord.vid;
                activityView.setText(otherNames[activityType]);
                if (trackRecord.compleat == 0) {
                    uniqueId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    Date dateStart = null;
                    Date d_last = null;

                    try {
                        // A parse failure is printed and leaves dateStart or d_last null. The
                        // start fields then keep their values, and the resume step is skipped.
                        dateStart = dateFormat.parse(trackRecord.start);
                        if (!trackRecord.start_last.equals("")) {
                            d_last = dateFormat.parse(trackRecord.start_last);
                        }

                    } catch (ParseException p) {
                        p.printStackTrace();
                    }

                    // The stored duration seeds the counter before any time since the last start
                    // is added to it.
                    elapsedMillis = trackRecord.left;

                    if (dateStart != null) {
                        Calendar c_start = Calendar.getInstance();
                        c_start.setTimeInMillis(dateStart.getTime());
                        startYear = c_start.get(Calendar.YEAR);
                        startMonth = c_start.get(Calendar.MONTH);
                        startDay = c_start.get(Calendar.DAY_OF_MONTH);
                        startMinute = c_start.get(Calendar.MINUTE);
                        startHour = c_start.get(Calendar.HOUR_OF_DAY);
                    }
                    // refreshStartTime turns the parsed fields into startMillis and the start
                    // labels; if parsing failed, it falls back to the current time.
                    refreshStartTime();


                    Date date = new Date();
                    // proc 1 is the state in which the row is treated as still running.
                    if (trackRecord.proc == 1) {

                        if (!trackRecord.start_last.equals("") && d_last != null) {
                            // Time spent away is added to the stored duration. For example,
                            // 300,000 ms stored, a last start at 10:00:00 and now 10:02:00 give
                            // 300,000 + 120,000 = 420,000 ms.
                            elapsedMillis = elapsedMillis + date.getTime() - d_last.getTime();
                            // Any chronometer still ticking is stopped first, so that startTimer
                            // rebases it from the new elapsedMillis.
                            stop_left();
                            startTimer();
                            new NotifiActivity(context, elapsedMillis, true, uniqueId, 1,
                                    prefs.getString("select", ""),
                                    activityType);
                        }


                    } else {
                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                    }
                    // An open row has no chosen end yet, so the end fields and labels show the
                    // current time.
                    Calendar c_end = Calendar.getInstance();
                    endMillis = c_end.getTimeInMillis();
                    endDay = c_end.get(Calendar.DAY_OF_MONTH);
                    endMonth = c_end.get(Calendar.MONTH);
                    endYear = c_end.get(Calendar.YEAR);
                    endMinute = c_end.get(Calendar.MINUTE);
                    endHour = c_end.get(Calendar.HOUR_OF_DAY);


                    endTimeView.setText(android.text.format.DateFormat.format(timeFormat,
                            c_end));
                    endDateView.setText(android.text.format.DateFormat.format(
                            getString(R.string.date_format2), c_end));
                    comment.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                    // Column 0 of the row is kept so that the update builds MyRecord with the same
                    // id.
                    id_rec = cursor.getInt(0);

                }
            }
        }


        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Pauses the chronometer and switches the button back to the play look. It does nothing unless
     * running is true, so it is safe to call before any resume.
     */
    private void stop_left() {
        if (running) {
            timer.stop();
            // The pause moment on the elapsed-realtime clock, which does not jump when the wall
            // clock changes.
            pausedAtMillis = SystemClock.elapsedRealtime();
            running = false;
            ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
            playLayout.setBackgroundResource(R.drawable.round_button_play);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setTitle(getString(R.string.other_act));

        context = this;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, SyncBroad.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for the SyncBroad broadcast, so each later
        // alarm.set replaces the earlier alarm instead of stacking another one.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This must run before any openDatabase call in refresh.
        DatabaseManager.initializeInstance(new DB(context));

        gson = new Gson();
        // An anonymous TypeToken subclass captures the generic type that Gson needs to rebuild
        // MyRecordTrackActivity from the TITLE JSON.
        recordType = new TypeToken<MyRecordTrackActivity>() {
        }.getType();

        extras = getIntent().getExtras();

        if (extras.getInt("action") == 1) {
            finish();
        } else {
            uniqueId = extras.getString("ids");
            context = this;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // babyId limits every per-profile query to the currently selected profile.
            babyId = prefs.getString("select", "");
            refresh();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save2, menu);
        saveItem = menu.getItem(0);
        if (uniqueId.equals(""))
            menu.getItem(0).setVisible(false);

        optionsMenu = menu;
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).
                getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads the whole screen from its extras, as onCreate does. refresh() stops
        // the chronometer first, so it does not keep ticking from the old state.
        setIntent(intent);
        extras = intent.getExtras();
        if (extras.getInt("action") == 1) {
            finish();
            return;
        }
        uniqueId = extras.getString("ids");
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.delete) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(getString(R.string.do_you_want_to_delete));
            adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete updates the row, matched by UNIC_ID, with the values from
                    // DB.deleteRecord rather than removing it. It then refreshes the notification
                    // and may schedule a sync.
                    database = DatabaseManager.getInstance().openDatabase();
                    ContentValues contentValues = DB.deleteRecord();
                    database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{uniqueId});
                    DatabaseManager.getInstance().closeDatabase();
                    new NotifiActivity(context, elapsedMillis, false, uniqueId, 0,
                            prefs.getString("select", ""),
                            activityType);
                    // A sync is scheduled only when the device is online, the "sync" preference is
                    // on, and either "premium" or "access" is set.
                    if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) ||
                            prefs.getBoolean("access", false))) {
                        // An RTC_WAKEUP alarm at the current time makes the SyncBroad broadcast
                        // fire right away.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().
                                getTimeInMillis(), pendingIntent);
                    }
                    finish();
                }
            });
            adb.setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.create().show();
        } else if (item.getItemId() == R.id.done) {
            // Builds the start from the start fields with seconds set to zero and captures it
            // before the calendar is reused for the end.
            Calendar calendar = Calendar.getInstance();
            calendar.set(startYear, startMonth, startDay, startHour, startMinute, 0);
            dateFormat.setCalendar(calendar);
            String startTime=
                    dateFormat.format(calendar.getTime());
            long dateStart = calendar.getTimeInMillis();


            // If the chronometer is still running when done is pressed, the current time becomes
            // the end and the chronometer is not paused first.
            if (running)
                calendar = Calendar.getInstance();
            else
                calendar.set(endYear, endMonth, endDay, endHour, endMinute, 0);

            dateFormat.setCalendar(calendar);

            String endTime =
                    dateFormat.format(calendar.getTime());
            long dateEnd = calendar.getTimeInMillis();

            database = DatabaseManager.getInstance().openDatabase();

            // A row is inserted under a new 32-character key if none exists yet; otherwise the
            // existing row is rewritten by UNIC_ID.
            if (uniqueId.equals("")) {

                uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
                trackRecord = new MyRecordTrackActivity(0L, startTime, dateStart, endTime, dateEnd, elapsedMillis,
                        0, startTime, 1, activityType);
                ContentValues contentValues = DB.getContent(new MyRecord(0, 18, startTime, dateStart,
                        gson.toJson(trackRecord), comment.getText().toString(), "",
                        0, 0, 0, 0,
                        prefs.getString("select", ""), uniqueId, 0, Constants.android_id, 1));
                database.insert("MAIN", null, contentValues);
            } else {
                MyRecordTrackActivity track = new MyRecordTrackActivity(0L, startTime, dateStart, endTime, dateEnd,
                        elapsedMillis, 0, startTime, 1, activityType);
                MyRecord myrec = new MyRecord(id_rec, 18, startTime, dateStart,
                        gson.toJson(track), comment.getText().toString(), "",
                        0, 0, 0, 0,
                        prefs.getString("select", ""), uniqueId, 0, Constants.android_id, 1);
                ContentValues contentValues = DB.getContent(myrec);
                database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{myrec.unic_id});
            }

            DatabaseManager.getInstance().closeDatabase();

            new NotifiActivity(context, elapsedMillis, false, uniqueId, 0,
                    prefs.getString("select", ""),
                    activityType);
            // finish() only requests that the activity close, so the sync alarm below is still set
            // in the same call.
            finish();
            if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) ||
                    prefs.getBoolean("access", false))) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().
                        getTimeInMillis(), pendingIntent);
            }


        }

        return true;
    }

    @Override
    public void onResume() {
        // Constants.activ_stat is set to 1 on each resume; nothing in this class resets it.
        super.onResume();
        Constants.activ_stat = 1;
    }

    @Override
    public void onStop() {
        Intent intent = new Intent(this, WidgetSleeping.class);
        intent.setAction(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).
                getAppWidgetIds(new ComponentName(getApplication(), WidgetSleeping.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        super.onStop();
    }

    /**
     * Binds the views, installs every listener, and then loads a row. When uniqueId is set, it
     * loads that exact row; otherwise it loads the newest open row for the profile. Both onCreate
     * and onNewIntent call it.
     */
    public void refresh() {
        comment = (AutoCompleteTextView) findViewById(R.id.autotext);
        timer = (Chronometer) findViewById(R.id.chron_l);
        startTimeView = (TextView) findViewById(R.id.time_start);
        endTimeView = (TextView) findViewById(R.id.time_end);
        startDateView = (TextView) findViewById(R.id.date_start);
        endDateView = (TextView) findViewById(R.id.date_end);
        activityView = (TextView) findViewById(R.id.activ);
        otherNames = getResources().getStringArray(R.array.other_activ);

        // Uses the current activityType, which is 0 on first launch; a loaded row overwrites it
        // below.
        activityView.setText(otherNames[activityType]);

        activityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                // The single-choice list preselects the current type. A tap stores the new index
                // and closes the dialog, but does not write to the database.
                builder.setSingleChoiceItems(otherNames, activityType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activityType = which;
                                activityView.setText(otherNames[activityType]);
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(context.getString(R.string.cancel), new DialogInterface.
                                OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        stop_left();

        // A tap on the chronometer opens a dialog for typing in the duration. If the chronometer
        // is running, it is paused first, with the same steps as the pause button, so the dialog
        // edits a fixed value.
        timer.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (running) {
                    ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                    Calendar calendar_ = Calendar.getInstance();
                    endMillis = calendar_.getTimeInMillis();
                    endDay = calendar_.get(Calendar.DAY_OF_MONTH);
                    endMonth = calendar_.get(Calendar.MONTH);
                    endYear = calendar_.get(Calendar.YEAR);
                    endMinute = calendar_.get(Calendar.MINUTE);
                    endHour = calendar_.get(Calendar.HOUR_OF_DAY);

                    endTimeView.setText(android.text.format.DateFormat.format(timeFormat, calendar_));
                    endDateView.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar_));
                    running = false;
                    // running is cleared before this save, so the row stores the paused state
                    // together with the elapsed value reached so far.
                    saveRecord(0);
                    ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playLayout.setBackgroundResource(R.drawable.round_button_play);
                    timer.stop();
                    new NotifiActivity(context, elapsedMillis, true, uniqueId, 0, prefs.getString("select", ""), activityType);
                    pausedAtMillis = SystemClock.elapsedRealtime();
                }

                AlertDialog.Builder builderS1 =
                        new AlertDialog.Builder(context);
                builderS1.setTitle(context.getString(R.string.duration));
                LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = factory.inflate(
                        R.layout.duration, null);
                final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
                // The hour picker runs from 0 to 23 and the minute picker from 0 to 59, so the
                // largest value that can be entered is 23 h 59 min.
                numberPicker.setMaxValue(23);
                numberPicker.setMinValue(0);
                // the minute value is taken relative to the hour count last shown on the timer
                int hourValue = (int) (elapsedMillis / (1000 * 60 * 60));
                int minuteValue = (int) (elapsedMillis - hours * (1000 * 60 * 60)) / (1000 * 60);

                numberPicker.setValue(hourValue);

                final NumberPicker numberPicker2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
                numberPicker2.setMaxValue(59);
                numberPicker2.setMinValue(0);

                numberPicker2.setValue(minuteValue);

                builderS1.setView(view)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.
                                OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A typed duration must fit in the span between start and end.
                                // With 10:00 to 11:00, the span is 3,600,000 ms, so 1 h 30 min, or
                                // 5,400,000 ms, is rejected with a toast.
                                if ((endMillis - startMillis) >= (numberPicker.getValue() * 60 * 60 * 1000 +
                                        numberPicker2.getValue() * 60 * 1000)) {

                                    // The largest value the pickers allow is 23 × 3,600,000 + 59 ×
                                    // 60,000 = 86,340,000 ms, which fits in int arithmetic.
                                    elapsedMillis = numberPicker.getValue() * 60 * 60 * 1000 +
                                            numberPicker2.getValue() * 60 * 1000;
                                    // The new value is shown but not saved here; it reaches the
                                    // database on the next save or on done.
                                    chronoStarted = false;
                                    showElapsed(elapsedMillis);
                                } else {
                                    Toast.makeText(OtherActiv.this, getString(R.string.fact_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new AlertDialog.
                                OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builderS1.create();
                builderS1.show();


            }
        });

        // Both refreshStartTime and refreshEndTime read timeFormat, so it has to be set before
        // they are first called below.
        timeFormat = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";

        refreshStartTime();
        refreshEndTime();

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(OtherActiv.this, startTimeListener, startHour, startMinute,
                        DateFormat.is24HourFormat(context)).show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(OtherActiv.this, endTimeListener, endHour, endMinute,
                        DateFormat.is24HourFormat(context)).show();
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(OtherActiv.this, startDateListener, startYear, startMonth, startDay).
                        show();
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(OtherActiv.this, endDateListener, endYear, endMonth, endDay).
                        show();
            }
        });


        // This placeholder is overwritten by showElapsed at the end of refresh.
        timer.setText("0 " + context.getString(R.string.min));
        timer.setOnChronometerTickListener(
                new Chronometer.OnChronometerTickListener() {
                    public void onChronometerTick(Chronometer ch) {
                        // Elapsed time is the current reading minus the chronometer base. Because
                        // startTimer sets the base to now minus elapsedMillis, counting carries on
                        // from the stored value.
                        elapsedMillis = (SystemClock.elapsedRealtime() - ch.getBase());
                        showElapsed(elapsedMillis);
                    }
                }
        );

        playLayout = (LinearLayout) findViewById(R.id.play_l);


        // Toggles the timer. When it is stopped, pressing it checks for overlap, saves and starts;
        // when it is running, pressing it sets the end to now, saves and pauses.
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                if (timerEnabled) {
                    if (!running) {
                        try {
                            saveItem.setVisible(true);
                        } catch (Exception e) {

                        }
                        database = DatabaseManager.getInstance().openDatabase();
                        // Counts the profile's rows from startMillis onward. The rule below allows
                        // 0 rows, or 1 row when this screen already owns a row. 1 row with no row
                        // of its own, or 2 or more rows, counts as an overlap and shows a toast.
                        Cursor cursor = database.query("MAIN", null, "VID=18 AND DEL<>1 AND " +
                                "BABY_ID=? AND TIMESTAMP>=? ", new String[]{babyId, startMillis + ""}, null, null, "TIMESTAMP");
                        if (cursor.getCount() < 2 && (!uniqueId.equals("") || cursor.getCount() != 1)) {
                            // Saving with status 1 before the chronometer starts stores the
                            // current elapsed time together with a fresh last-start moment.
                            saveRecord(1);
                            startTimer();
                            new NotifiActivity(context, elapsedMillis, true, uniqueId, 1,
                                    prefs.getString("select", ""),
                                    activityType);
                        } else
                            Toast.makeText(OtherActiv.this, getString(R.string.activity_perecrivaet),
                                    Toast.LENGTH_LONG).show();
                        cursor.close();
                        DatabaseManager.getInstance().closeDatabase();
                    } else {
                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        Calendar calendar_ = Calendar.getInstance();
                        endMillis = calendar_.getTimeInMillis();
                        endDay = calendar_.get(Calendar.DAY_OF_MONTH);
                        endMonth = calendar_.get(Calendar.MONTH);
                        endYear = calendar_.get(Calendar.YEAR);
                        endMinute = calendar_.get(Calendar.MINUTE);
                        endHour = calendar_.get(Calendar.HOUR_OF_DAY);

                        endTimeView.setText(android.text.format.DateFormat.format(timeFormat, calendar_));
                        endDateView.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar_));
                        // running is cleared before saveRecord(0), so the paused row gets the
                        // start fields and an empty end.
                        running = false;
                        saveRecord(0);
                        ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        playLayout.setBackgroundResource(R.drawable.round_button_play);
                        timer.stop();
                        new NotifiActivity(context, elapsedMillis, true, uniqueId, 0,
                                prefs.getString("select", ""),
                                activityType);
                        // Records when the pause happened on the elapsed-realtime clock.
                        pausedAtMillis = SystemClock.elapsedRealtime();
                    }
                } else {
                    // Reached only when timerEnabled is false, in which case the chronometer is
                    // started without any save.
                    startTimer();
                }
            }
        });


        // Looks up the newest row's UNIC_ID, kept in u_id, so that a row opened by id can be
        // checked against it below.
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("MAIN", null, "VID=18 AND DEL<>1 AND BABY_ID=?",
                new String[]{babyId}, null, null, "TIMESTAMP");
        String u_id = "";
        if (cursor.moveToLast()) {
            if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals(""))
                u_id = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        // Opening a row by id loads it whether or not it is complete. The query filters only on
        // UNIC_ID, not on DEL or profile.
        if (!uniqueId.equals("")) {
            database = DatabaseManager.getInstance().openDatabase();
            cursor = database.query("MAIN", null, " UNIC_ID=?",
                    new String[]{uniqueId}, null, null, "TIMESTAMP");
            if (cursor.moveToFirst()) {
                // Reassigns the key from the row itself, leaving it unchanged when a row matched.
                uniqueId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {

                    trackRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")),
                    recordType);

                    activityType = trackRecord.vid;
                    activityView.setText(otherNames[activityType]);

                    Date dateStart = null;
                    Date d_last = null;
                    try {
                        dateStart = dateFormat.parse(trackRecord.start);
                        // An empty or unreadable start_last leaves d_last null. The resume step
                        // below needs it only when it was parsed.
                        if (!trackRecord.start_last.equals("")) {
                            d_last = dateFormat.parse(trackRecord.start_last);
                        }
                    } catch (ParseException p) {
                        p.printStackTrace();
                    }

                    elapsedMillis = trackRecord.left;

                    if (dateStart != null) {
                        Calendar c_start = Calendar.getInstance();
                        c_start.setTimeInMillis(dateStart.getTime());
                        startYear = c_start.get(Calendar.YEAR);
                        startMonth = c_start.get(Calendar.MONTH);
                        startDay = c_start.get(Calendar.DAY_OF_MONTH);
                        startMinute = c_start.get(Calendar.MINUTE);
                        startHour = c_start.get(Calendar.HOUR_OF_DAY);
                    }
                    refreshStartTime();


                    Date date = new Date();
                    // Same resume rule as the newest-row path: only proc 1 with a parsed
                    // last-start moment restarts the chronometer.
                    if (trackRecord.proc == 1) {

                        if (!trackRecord.start_last.equals("") && d_last != null) {
                            elapsedMillis = elapsedMillis + date.getTime() - d_last.getTime();
                            stop_left();
                            startTimer();
                            new NotifiActivity(context, elapsedMillis, true, uniqueId, 1,
                                    prefs.getString("select", ""),
                                    activityType);
                        }


                    } else {
                        ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                    }


                    if (trackRecord.compleat == 1)
                        completed = true;

                    Calendar c_end = Calendar.getInstance();
                    // A positive l_end means the row stores an end, which is parsed into the end
                    // fields. Otherwise, or if parsing fails, the end stays at the current time.
                    if (trackRecord.l_end > 0) {
                        try {
                            c_end.setTimeInMillis(dateFormat.parse(trackRecord.end).getTime());
                        } catch (ParseException p) {
                            p.printStackTrace();
                        }
                    }
                    endMillis = c_end.getTimeInMillis();
                    endDay = c_end.get(Calendar.DAY_OF_MONTH);
                    endMonth = c_end.get(Calendar.MONTH);
                    endYear = c_end.get(Calendar.YEAR);
                    endMinute = c_end.get(Calendar.MINUTE);
                    endHour = c_end.get(Calendar.HOUR_OF_DAY);


                    endTimeView.setText(android.text.format.DateFormat.format(timeFormat, c_end));
                    endDateView.setText(android.text.format.DateFormat.format(
                            getString(R.string.date_format2), c_end));
                    comment.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                    id_rec = cursor.getInt(0);

                    // Only the profile's newest row keeps the play button; for older rows it is
                    // hidden, so they can be edited but not restarted.
                    if (!u_id.equals(uniqueId))
                        ((LinearLayout) findViewById(R.id.play_l)).setVisibility(View.GONE);


                }
            }
            cursor.close();
        } else {
            // Without an id, this is the same newest-open-row load as load(): the row is used only
            // when its compleat value is 0.
            database = DatabaseManager.getInstance().openDatabase();
            cursor = database.query("MAIN", null, "VID=18 AND DEL<>1 AND BABY_ID=?",
                    new String[]{babyId}, null, null, "TIMESTAMP");
            if (cursor.moveToLast()) {
                if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {

                    trackRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")),
                            recordType);

                    activityType = trackRecord.vid;
                    activityView.setText(otherNames[activityType]);

                    if (trackRecord.compleat == 0) {
                        uniqueId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                        Date dateStart = null;
                        Date d_last = null;

                        try {
                            dateStart = dateFormat.parse(trackRecord.start);
                            if (!trackRecord.start_last.equals("")) {
                                d_last = dateFormat.parse(trackRecord.start_last);
                            }

                        } catch (ParseException p) {
                            p.printStackTrace();
                        }

                        elapsedMillis = trackRecord.left;

                        if (dateStart != null) {
                            Calendar c_start = Calendar.getInstance();
                            c_start.setTimeInMillis(dateStart.getTime());
                            startYear = c_start.get(Calendar.YEAR);
                            startMonth = c_start.get(Calendar.MONTH);
                            startDay = c_start.get(Calendar.DAY_OF_MONTH);
                            startMinute = c_start.get(Calendar.MINUTE);
                            startHour = c_start.get(Calendar.HOUR_OF_DAY);
                        }
                        refreshStartTime();


                        Date date = new Date();
                        if (trackRecord.proc == 1) {

                            if (!trackRecord.start_last.equals("") && d_last != null) {
                                elapsedMillis = elapsedMillis + date.getTime() - d_last.getTime();
                                stop_left();
                                startTimer();
                                new NotifiActivity(context, elapsedMillis, true, uniqueId, 1,
                                        prefs.getString("select", ""),
                                        activityType);
                            }


                        } else {
                            ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
                        }


                        Calendar c_end = Calendar.getInstance();
                        endMillis = c_end.getTimeInMillis();
                        endDay = c_end.get(Calendar.DAY_OF_MONTH);
                        endMonth = c_end.get(Calendar.MONTH);
                        endYear = c_end.get(Calendar.YEAR);
                        endMinute = c_end.get(Calendar.MINUTE);
                        endHour = c_end.get(Calendar.HOUR_OF_DAY);


                        endTimeView.setText(android.text.format.DateFormat.format(timeFormat, c_end));
                        endDateView.setText(android.text.format.DateFormat.format(
                                getString(R.string.date_format2), c_end));
                        comment.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                        id_rec = cursor.getInt(0);

                    }
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        // Draws the elapsed value that was loaded or resumed, or 0 when nothing matched.
        showElapsed(elapsedMillis);
        // Keeps the keyboard from opening over the form when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }

    /**
     * Accepts a new start date only if, combined with the current start hour and minute, it does
     * not fall after endMillis. The elapsed time then becomes end minus start, with a floor of 0.
     */
    DatePickerDialog.OnDateSetListener startDateListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar localCalendar = Calendar.getInstance();

                    localCalendar.set(year, monthOfYear, dayOfMonth, startHour, startMinute, 0);

                    if (localCalendar.getTimeInMillis() <= endMillis) {
                        startYear = year;
                        startMonth = monthOfYear;
                        startDay = dayOfMonth;
                        refreshStartTime();
                        // Uses startMillis as just refreshed. For example, an end of 12:00 and a
                        // new start of 11:15 give 2,700,000 ms.
                        if ((endMillis - startMillis) > 0)
                            elapsedMillis = endMillis - startMillis;
                        else
                            elapsedMillis = 0;
                        showElapsed(elapsedMillis);

                        // While running, the row is saved as paused with the end set to now. The
                        // chronometer is then rebased to the new elapsed value and the row is
                        // saved as running again, so the stored last-start moment is reset.
                        if (running) {
                            Calendar calendar_ = Calendar.getInstance();
                            endMillis = calendar_.getTimeInMillis();
                            endDay = calendar_.get(Calendar.DAY_OF_MONTH);
                            endMonth = calendar_.get(Calendar.MONTH);
                            endYear = calendar_.get(Calendar.YEAR);
                            endMinute = calendar_.get(Calendar.MINUTE);
                            endHour = calendar_.get(Calendar.HOUR_OF_DAY);
                            saveRecord(0);
                            timer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
                            timer.start();
                            saveRecord(1);
                        }
                    } else
                        Toast.makeText(OtherActiv.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();
                }
            };

    /**
     * Accepts a new end date only if, combined with the current end hour and minute, it is not
     * before startMillis. The elapsed time is then taken from the candidate moment, with a floor
     * of 0.
     */
    DatePickerDialog.OnDateSetListener endDateListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    Calendar localCalendar = Calendar.getInstance();

                    localCalendar.set(year, monthOfYear, dayOfMonth, endHour, endMinute, 0);

                    if (localCalendar.getTimeInMillis() >= startMillis) {
                        endYear = year;
                        endMonth = monthOfYear;
                        endDay = dayOfMonth;
                        refreshEndTime();
                        if ((localCalendar.getTimeInMillis() - startMillis) > 0)
                            elapsedMillis = localCalendar.getTimeInMillis() - startMillis;
                        else
                            elapsedMillis = 0;
                        showElapsed(elapsedMillis);
                    } else
                        Toast.makeText(OtherActiv.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();
                }
            };


    /**
     * Applies a new start hour and minute under the same rule as the start date: the result must
     * not be later than endMillis, and the elapsed time becomes end minus start or 0.
     */
    TimePickerDialog.OnTimeSetListener startTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar localCalendar = Calendar.getInstance();

                    localCalendar.set(startYear, startMonth, startDay, hourOfDay, minute, 0);

                    if (localCalendar.getTimeInMillis() <= endMillis) {
                        startHour = hourOfDay;
                        startMinute = minute;
                        refreshStartTime();

                        if ((endMillis - startMillis) > 0)
                            elapsedMillis = endMillis - startMillis;
                        else elapsedMillis = 0;

                        showElapsed(elapsedMillis);

                    } else
                        Toast.makeText(OtherActiv.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();
                }
            };

    /**
     * Applies a new end hour and minute if the result is not before startMillis. The elapsed time
     * is measured from startMillis to the candidate, or set to 0.
     */
    TimePickerDialog.OnTimeSetListener endTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar localCalendar = Calendar.getInstance();
                    localCalendar.set(endYear, endMonth, endDay, hourOfDay, minute, 0);

                    if (localCalendar.getTimeInMillis() >= startMillis) {
                        endHour = hourOfDay;
                        endMinute = minute;

                        refreshEndTime();
                        if ((localCalendar.getTimeInMillis() - startMillis) > 0)
                            elapsedMillis = localCalendar.getTimeInMillis() - startMillis;
                        else elapsedMillis = 0;

                        showElapsed(elapsedMillis);

                    } else

                        Toast.makeText(OtherActiv.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();
                }
            };

    final void refreshStartTime() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (startYear != 0)
            calendar.set(startYear, startMonth, startDay, startHour, startMinute, 0);

        startMillis = calendar.getTimeInMillis();

        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        startMonth = calendar.get(Calendar.MONTH);
        startYear = calendar.get(Calendar.YEAR);
        startMinute = calendar.get(Calendar.MINUTE);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);

        startTimeView.setText(android.text.format.DateFormat.format(timeFormat, calendar));
        startDateView.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), calendar));
    }

    final void showElapsed(long elapsedMillis) {
        // Splits the milliseconds into whole hours, minutes and seconds. For example, 3,725,000
        // gives 1 h, then 125,000 gives 2 min, then 5,000 gives 5 s.
        hours = (int) (elapsedMillis / (1000 * 60 * 60));
        minutes = (int) (elapsedMillis - hours * (1000 * 60 * 60)) / (1000 * 60);
        seconds = (int) (elapsedMillis - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;


        // Larger units are dropped when they are zero: hours show all three parts, minutes show
        // minutes and seconds, and anything under a minute shows only seconds.
        if (hours > 0)
            timer.setText(hours + context.getString(R.string.h) + " " + minutes +
                    context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));

        else if (minutes > 0)
            timer.setText(minutes + context.getString(R.string.min) + " " + seconds +
                    context.getString(R.string.sec));
        else
            timer.setText(seconds + context.getString(R.string.sec));

    }

    /**
     * Mirrors refreshStartTime for the end. An endYear of 0 means the current minute, and
     * endMillis and the end fields are taken back from the calendar.
     */
    final void refreshEndTime() {

        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (endYear != 0)
            c.set(endYear, endMonth, endDay, endHour, endMinute, 0);

        endMillis = c.getTimeInMillis();

        endDay = c.get(Calendar.DAY_OF_MONTH);
        endMonth = c.get(Calendar.MONTH);
        endYear = c.get(Calendar.YEAR);
        endMinute = c.get(Calendar.MINUTE);
        endHour = c.get(Calendar.HOUR_OF_DAY);

        endTimeView.setText(android.text.format.DateFormat.format(timeFormat, c));
        endDateView.setText(android.text.format.DateFormat.format(getString(R.string.date_format2), c));
    }


    /**
     * Writes the running or paused state of the row: the start, an empty end with 0 end millis,
     * the elapsed time, the given status and the current moment. It inserts under a new key when
     * none exists and otherwise updates by UNIC_ID, then may schedule a sync.
     */
    final void saveRecord(int status) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(startYear, startMonth, startDay, startHour, startMinute, 0);
        dateFormat.setCalendar(calendar);
        String startTime=
                dateFormat.format(calendar.getTime());
        long dateStart = calendar.getTimeInMillis();

        database = DatabaseManager.getInstance().openDatabase();

        Date date = new Date();

        // The current moment is formatted with the same pattern that refresh parses, so a stored
        // running row can later add the time since this save.
        String lastStartTime = dateFormat.format(date);

        if (uniqueId.equals("")) {

            uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
            trackRecord = new MyRecordTrackActivity(0L, startTime, dateStart, "", 0, elapsedMillis,
                    status, lastStartTime, 0, activityType);
            ContentValues contentValues = DB.getContent(new MyRecord(0, 18, startTime, dateStart,
                    gson.toJson(trackRecord), comment.getText().toString(), "",
                    0, 0, 0, 0,
                    prefs.getString("select", ""), uniqueId, 0, Constants.android_id, 1));
            database.insert("MAIN", null, contentValues);
        } else {
            MyRecordTrackActivity track = new MyRecordTrackActivity(0L, startTime, dateStart, "", 0,
                    elapsedMillis, status, lastStartTime, 0, activityType);
            MyRecord myrec = new MyRecord(id_rec, 18, startTime, dateStart,
                    gson.toJson(track), comment.getText().toString(), "",
                    0, 0, 0, 0,
                    prefs.getString("select", ""), uniqueId, 0, Constants.android_id,
                    1);
            ContentValues contentValues = DB.getContent(myrec);
            database.update("MAIN", contentValues, "UNIC_ID=?", new String[]{myrec.unic_id});
        }

        DatabaseManager.getInstance().closeDatabase();


        // The same sync gate as delete and done, checked after every save, including each play and
        // pause.
        if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) ||
                prefs.getBoolean("access", false))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().
                    getTimeInMillis(), pendingIntent);
        }

    }

    /**
     * Marks the timer as running, shows the pause look, and hides the start and end editors while
     * it counts. The chronometer base is set to now minus elapsedMillis, so 420,000 ms stored
     * shows 7 min on the first tick.
     */
    final void startTimer() {
        running = true;
        ((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_pause_black_24dp);
        playLayout.setBackgroundResource(R.drawable.round_button_pause);

        if (timerEnabled) {
            ((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.GONE);
        }

        if (timerEnabled) {
            timer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
            chronoStarted = true;
            timer.start();
        }
    }


}
