/*
 * Activity for creating or editing one potty log entry: three checkboxes, a comment and a date and
 * time, stored as one row of the MAIN table keyed by UNIC_ID. onCreate reads the "ids" extra; a
 * non-empty value loads that row, decodes its TITLE JSON into the checkboxes and parses DAT into
 * the start fields. The OK action inserts a new row or updates the loaded one. The delete action
 * writes DB.deleteRecord() values to that row. Both then schedule an immediate sync broadcast when
 * syncing is allowed, and onDestroy asks the home-screen widget to refresh.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordPotty;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Potty extends NewBaseDriveActivity {

    private CheckBox pee;
    private CheckBox poo;
    private CheckBox target;
    private AppCompatSeekBar seek;
    /**
     * Empty means a new entry; otherwise the UNIC_ID of the row being edited. The OK action sets
     * it to a new id when saving a new entry.
     */
    private String ids = "";
    /**
     * Filled from the first column of the loaded row and passed as the record id when updating.
     */
    private int recordId;
    private SQLiteDatabase database;
    private EditText comm;
    /**
     * The same pattern parses DAT when loading and formats the date when saving, so stored rows
     * round-trip through this activity.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView startDate;
    private TextView startTime;
    /**
     * Calendar-style fields with a zero-based month, shared by both pickers, updateDateTimeViews
     * and the save path. startYear == 0 means no time has been chosen yet.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startMinute;
    private int startHour;

    Context context;
    private AlarmManager alarmManager;
    /**
     * Broadcast to SyncBroad that the alarm manager fires after a save or delete.
     */
    private PendingIntent pendingIntent;
    ArrayList<MyRecord> records = new ArrayList<>();
    private Gson gson;
    private MyRecordPotty curr;
    private Type type;
    private AdView mAdView;
    private SharedPreferences prefs;
    private Bundle extras;
    int sequence = 0;
    Toolbar toolbar;
    Menu menu;
    MenuItem okItem;
    private String timeFormat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.potty);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.potty));
        context = this;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent syncIntent = new Intent(context, SyncBroad.class);
        // Fixed request code with FLAG_UPDATE_CURRENT, so each creation reuses and refreshes the
        // same pending broadcast.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        gson = new Gson();
        type = new TypeToken<MyRecordPotty>() {
        }.getType();
        extras = getIntent().getExtras();
        // The caller must supply an "ids" string extra; an empty string starts a new entry.
        ids = extras.getString("ids");

        DatabaseManager.initializeInstance(new DB(context));
        String[] breast = {context.getString(R.string.b1) , context.getString(R.string.b2) , context.getString(R.string.b3)};

        timeFormat = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        prefs = PreferenceManager.getDefaultSharedPreferences(context);


        this.startDate = (TextView) findViewById(R.id.date_start);
        this.startTime = (TextView) findViewById(R.id.time_start);
        pee = (CheckBox) findViewById(R.id.pee);
        poo = (CheckBox) findViewById(R.id.poo);
        target = (CheckBox) findViewById(R.id.target);
        comm = (EditText) findViewById(R.id.autotext);

        this.startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(Potty.this, timeSetListener, startHour, startMinute,
                        DateFormat.is24HourFormat(context)).show();
            }
        });

        this.startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(Potty.this, dateSetListener, startYear, startMonth, startDay).show();
            }
        });

            // Loads the newest row with this UNIC_ID (sorted by DAT descending). If there is no
            // row, or its TITLE is empty, the fields keep their defaults and the views show the
            // current time.
            if (!ids.equals("")) {
                database = DatabaseManager.getInstance().openDatabase();
                Cursor cursor = database.query("MAIN", null, " UNIC_ID=?", new String[]{ids}, null, null, "DAT DESC");
                if (cursor.moveToFirst()) {
                    ids = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                    String title = cursor.getString(cursor.getColumnIndex("TITLE"));
                    if (!title.equals("")) {
                        // TITLE holds the Gson JSON of a MyRecordPotty. Each flag is stored as 1
                        // for checked, and any other value leaves the box unchecked.
                        curr = (MyRecordPotty) gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                        comm.setText(cursor
                                .getString(cursor.getColumnIndex("DESCR")));
                        recordId = cursor.getInt(0);
                        if (curr.pee == 1) {
                            pee.setChecked(true);
                        } else {
                            pee.setChecked(false);
                        }
                        if (curr.poo == 1) {
                            poo.setChecked(true);
                        } else {
                            poo.setChecked(false);
                        }
                        if (curr.target == 1) {
                            target.setChecked(true);
                        } else {
                            target.setChecked(false);
                        }
                        Date date = null;
                        try {
                            // A DAT value that does not match yyyy-MM-dd HH:mm:ss only prints the
                            // error. The start fields then stay at zero, and updateDateTimeViews
                            // falls back to now.
                            date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (date != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(date.getTime());
                            startYear = calendar.get(Calendar.YEAR);
                            startMonth = calendar.get(Calendar.MONTH);
                            startDay = calendar.get(Calendar.DAY_OF_MONTH);
                            startMinute = calendar.get(Calendar.MINUTE);
                            startHour = calendar.get(Calendar.HOUR_OF_DAY);
                        }
                    }
                }
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            }

            // Runs for new and loaded entries alike, so the start fields are always filled before
            // either picker opens.
            updateDateTimeViews();

        // Keeps the soft keyboard closed when the screen opens, even though the comment field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu viewandroid) {
        getMenuInflater().inflate(R.menu.ok, viewandroid);
        okItem = (MenuItem) viewandroid.getItem(0);
        // For a new entry the first item of the inflated menu is hidden, so it is shown only when
        // an existing row was loaded.
        if (ids.equals("")) {
            viewandroid.getItem(0).setVisible(false);
        }
        menu = viewandroid;

        return true;
    }

@Override
public void onDestroy() {
        super.onDestroy();
        // Sends APPWIDGET_UPDATE to MyProvider2 with all of its widget ids, so every placed widget
        // redraws after the entry may have changed.
        Intent updateIntent = new Intent(this, MyProvider2.class);

        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplication())
        .getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class)));

        sendBroadcast(updateIntent);
        }


@Override
public boolean onOptionsItemSelected(MenuItem item) {
        // The home, ok and delete cases break out to finish(); any other item returns true and
        // leaves the activity open. Home closes without saving.
        switch (item.getItemId()){    // app icon in action bar clicked; go home
        case android.R.id.home:


        break;

        case R.id.ok:



            Calendar cal = Calendar.getInstance();
            // Seconds are set to zero so the stored string has minute precision. Example: 5 March
            // 2024 at 14:07 becomes "2024-03-05 14:07:00", with startMonth 2.
            cal.set(startYear, startMonth, startDay, startHour, startMinute, 0);
            // The formatter takes the calendar of the chosen moment, so strDate and time describe
            // the same instant.
            dateFormat.setCalendar(cal);
            String strDate = dateFormat.format(cal.getTime());
            long time = cal.getTimeInMillis();
            int peed = 0;
            int pood = 0;
            int targeted = 0;
            // Checkbox states become 0 or 1 ints, the same encoding onCreate reads back.
            if (pee.isChecked()){
                peed = 1;
            }
            if (poo.isChecked()){
                pood = 1;
            }
            if (target.isChecked()){
                targeted = 1;
            }

            database = DatabaseManager.getInstance().openDatabase();
            if (ids.equals("")) {
                // New key: a random UUID with its dashes removed, giving 32 hex characters. It is
                // stored in ids, which the insert below passes to MyRecord.
                ids = UUID.randomUUID().toString().replaceAll("-", "");

                MyRecordPotty myRecordPotty = new MyRecordPotty(0L, strDate, time, peed, pood, targeted);
                // Both branches build the record from the same fixed arguments, differing only in
                // the record id: 0 for an insert, recordId for an update. The prefs value "select"
                // is copied into the row as well.
                ContentValues values = DB.getContent(new MyRecord(0, 19, strDate, time, gson.toJson(myRecordPotty),
                        comm.getText().toString(),"", 0.0F, 0.0F, 0.0F, 0, prefs.getString("select", ""), ids, 0, Constants.android_id, 1));
                        database.insert("MAIN", null, values);
            } else {
                MyRecordPotty myRecordPotty = new MyRecordPotty(0L, strDate, time, peed, pood, targeted);
                MyRecord myRecord = new MyRecord(recordId, 19, strDate, time, gson.toJson(myRecordPotty),
                        comm.getText().toString(),"", 0.0F, 0.0F, 0.0F, 0, prefs.getString("select", ""), ids, 0, Constants.android_id, 1);
                ContentValues values = DB.getContent(myRecord);
                // The update matches by UNIC_ID, not by recordId.
                database.update("MAIN", values, "UNIC_ID=?", new String[]{myRecord.unic_id});
            }
            DatabaseManager.getInstance().closeDatabase();

            // Sync runs only when the device is online, the "sync" preference is on, and either
            // "premium" or "access" is true. The RTC_WAKEUP alarm is set to the current time, so
            // SyncBroad fires almost at once.
            if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
            }

        break;

        case R.id.delete:
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = DB.deleteRecord();
            // The delete is an UPDATE of the row with UNIC_ID equal to ids, using whatever values
            // DB.deleteRecord() returns.
            database.update("MAIN", values, "UNIC_ID=?", new String[]{ids});

            DatabaseManager.getInstance().closeDatabase();

            if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
            }

        break;

        default:

        return true;}   // and prevent carrying on.

        finish();

        return true;}

TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Stores the picked 24-hour time and redraws both labels; the date fields are left
        // unchanged.
        startHour = hourOfDay;
        startMinute = minute;
        updateDateTimeViews();
    }
};
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
            startYear = year;
            // DatePicker months are zero-based like Calendar.MONTH, so the value is stored
            // unchanged.
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            updateDateTimeViews();
        }
    };


    /**
     * Builds a calendar from the start fields, or from the current time while startYear is still
     * 0. It writes all five fields back from that calendar, then sets the time label with the 12-
     * or 24-hour pattern and the date label with R.string.date_format2.
     */
    final void updateDateTimeViews() {

        Calendar now = Calendar.getInstance();
        // Calendar.set also normalises out-of-range values, so writing the fields back keeps them
        // consistent. Example: a new entry opened at 09:30 gets the current date, startHour 9 and
        // startMinute 30.
        if (startYear != 0){
            now.set(startYear,startMonth,startDay,startHour,startMinute,0);
        }

        startDay = now.get(Calendar.DAY_OF_MONTH);
        startMonth = now.get(Calendar.MONTH);
        startYear = now.get(Calendar.YEAR);
        startMinute = now.get(Calendar.MINUTE);
        startHour = now.get(Calendar.HOUR_OF_DAY);


        startTime.setText(DateFormat.format(timeFormat, now));
        startDate.setText(DateFormat.format(getString(R.string.date_format2), now));

    }


}
