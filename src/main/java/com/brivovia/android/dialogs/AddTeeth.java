/*
 * Activity screen that creates or edits one tooth record in the MAIN table. The intent extra "vid"
 * is a 1-based index into the teeth string array and picks the toolbar title. The extra "id"
 * chooses the mode: 0 means a new record, and any other value loads that row. The start* fields
 * hold the chosen date and time; the picker listeners and load() write them, and
 * updateDateTimeViews() folds them into the calendar field that saving reads. Save and delete
 * write through DatabaseManager and may fire an immediate sync broadcast, and onDestroy asks the
 * home-screen widget to refresh.
 */
package com.brivovia.android.dialogs;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.adapters.SprAdapter;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AddTeeth extends NewBaseDriveActivity {
    private View rootView;
    private ImageView emojiButton;
    private SQLiteDatabase database;
    private DB db;
    TimePickerDialog.OnTimeSetListener timeSetListener;
    DatePickerDialog.OnDateSetListener dateSetListener;
    private int startDay;
    private int startMonth;
    private int startYear;
    private int startMinute;
    private int startHour;
    private Symptoms.Adapter adapter;
    private AlertDialog ad_list;
    Bundle extras;
    private PendingIntent pendingIntent;
    /**
     * Used both to parse DAT in load() and to write DAT on save, so stored strings round-trip in
     * one year-month-day, 24-hour, seconds layout.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SharedPreferences prefs;
    Calendar calendar;
    Context context;
    private AlarmManager alarmManager;
    private SprAdapter adapter_spr;
    private String time_format;
    private TextView start_time;
    private TextView start_date;
    int teethIndex;
    ProgressDialog progressDialog;
    EditText descriptionEdit;
    String[] teethNames;
    /**
     * Filled from UNIC_ID by load() for an existing row or generated on save for a new one;
     * save-as-update and delete both match rows by this value rather than by id.
     */
    String uniqueId = "";
    String selectedTooth = "";
    Toolbar toolbar;

    /**
     * Each listener copies the picker's values into the start* fields and then calls
     * updateDateTimeViews(), so the calendar that save reads follows the latest pick; monthOfYear
     * is 0-based like Calendar.MONTH.
     */
    public AddTeeth() {
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                startHour = hour;
                startMinute = minute;
                updateDateTimeViews();
            }
        };
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonthoMonth) {
                startYear = year;
                startMonth = monthOfYear;
                startDay = dayOfMonthoMonth;
                updateDateTimeViews();
            }
        };
    }

    /**
     * Queries only when "id" is nonzero, so a new record keeps the current time set by onCreate.
     * Open and close stay paired on every path, including when nothing is queried.
     */
    private void load() {
        database = DatabaseManager.getInstance().openDatabase();
        if (extras.getInt("id") != 0) {
            // The filter is on the primary id, so only the first row returned is used despite the
            // DAT ordering.
            Cursor c = database.query("MAIN", null, "id= " + extras.getInt("id"), null, null, null, "DAT DESC");
            if (c.moveToFirst()) {
                descriptionEdit.setText(c.getString(c.getColumnIndex("DESCR")));
                Date date = null;
                try {
                    date = dateTimeFormat.parse(c.getString(c.getColumnIndex("DAT")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                uniqueId = c.getString(c.getColumnIndex("UNIC_ID"));
                // If DAT fails to parse, the start* fields keep their current-time values, but the
                // description and UNIC_ID are still taken from the row.
                if (date != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());
                    startYear = calendar.get(Calendar.YEAR);
                    startMonth = calendar.get(Calendar.MONTH);
                    startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    startMinute = calendar.get(Calendar.MINUTE);
                    startHour = calendar.get(Calendar.HOUR_OF_DAY);
                }
                updateDateTimeViews();
            }
            c.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * A startYear of 0 means nothing has been set yet, so the calendar stays at the current time.
     * Otherwise the fields are applied and then read back, which normalizes them through the
     * lenient Calendar. For example, day 31 with month index 3 (April) comes back as May 1.
     */
    final void updateDateTimeViews() {
        calendar = Calendar.getInstance();
        if (startYear != 0) {
            calendar.set(startYear, startMonth, startDay, startHour, startMinute, 0);
        }
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        startMonth = calendar.get(Calendar.MONTH);
        startYear = calendar.get(Calendar.YEAR);
        startMinute = calendar.get(Calendar.MINUTE);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);

        // time_format must be assigned before the first call; "kk:mm" gives 24-hour output and
        // "hh:mm a" gives 12-hour output with AM/PM.
        start_time.setText(DateFormat.format(time_format, calendar));
        start_date.setText(DateFormat.format("d MMMM yyyy", calendar));
    }

    /**
     * Order matters here: the views, time_format and the database manager are set up before
     * updateDateTimeViews() and load() run, and load() comes last so an existing row overrides the
     * default current time.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_teeth);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // One PendingIntent is reused by both the save and delete alarms; setting an alarm again
        // with the same intent replaces the earlier pending one.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);

        extras = getIntent().getExtras();
        // Must be between 1 and the teeth array length, because the title lookup subtracts 1 (vid
        // 1 gives the first name).
        teethIndex = extras.getInt("vid");


        progressDialog = new ProgressDialog(this);

        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        teethNames = getResources().getStringArray(R.array.teeth);
        toolbar.setTitle(teethNames[teethIndex-1]);
        selectedTooth = teethNames[teethIndex-1];

        // Must run before load() and before any save or delete, since those call
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance(new DB(this));
        descriptionEdit = (EditText) findViewById((R.id.body));
        // The same 24-hour check also drives the TimePickerDialog mode in the click listener
        // below.
        time_format = (DateFormat.is24HourFormat(context)) ? "kk:mm" : "hh:mm a";
        start_date = (TextView) findViewById(R.id.date_start);
        start_time = (TextView) findViewById(R.id.time_start);
        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(AddTeeth.this, timeSetListener, startHour, startMinute, DateFormat.is24HourFormat(context)).show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AddTeeth.this, dateSetListener, startYear, startMonth, startDay).show();
            }
        });

        updateDateTimeViews();
        this.load();

}

/**
 * For a new record (id 0) the first item of the save menu is hidden; for an existing record every
 * item stays visible.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        if (extras.getInt("id") == 0) {
        menu.getItem(0).setVisible(false);
        }
        return true;
        }

/**
 * Broadcasts APPWIDGET_UPDATE with every MyProvider2 widget id, so widgets redraw each time this
 * screen is destroyed, whether or not anything was saved.
 */
@Override
public void onDestroy() {
        super.onDestroy();

        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        }

@Override
public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
        finish();
        break;
        // calendar holds the last normalized date and time. It is stored both as the formatted
        // string s and as epoch millis.
        case R.id.done:
        Date date = calendar.getTime();
        String s = dateTimeFormat.format(date);
        MyRecord vaccinations = null;
        if (extras.getInt("id") == 0) {
        // A random UUID with its dashes stripped gives a 32-character hex key that later edits and
        // deletes match on.
        uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
        vaccinations = new MyRecord(0, 7, s, calendar.getTimeInMillis(), "", descriptionEdit.getText().toString(), "", 0, 0, 0, teethIndex, prefs.getString("select", ""), uniqueId, 0, Constants.android_id,1);
        } else {
        vaccinations = new MyRecord(extras.getInt("id"), 7, s, calendar.getTimeInMillis(), "", descriptionEdit.getText().toString(), "", 0, 0, 0, teethIndex, prefs.getString("select", ""), uniqueId, 0, Constants.android_id,1);
        }

        database = DatabaseManager.getInstance().openDatabase();
        ContentValues values = DB.getContent(vaccinations);
        // A new record is inserted; an existing one is updated by UNIC_ID with the values built
        // from the same MyRecord fields.
        if (extras.getInt("id") == 0)
        database.insert("MAIN", null, values);
        else {
        database.update("MAIN", values, "UNIC_ID=?", new String[] { vaccinations.unic_id });
        }

        DatabaseManager.getInstance().closeDatabase();
        // schedule a sync right away when sync is enabled and available to the user
        if (isDeviceOnline() && prefs.getBoolean("sync", false)) if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
            // RTC_WAKEUP at the current time makes the SyncBroad broadcast fire at once, even if
            // the device is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
        }
        finish();
        // Returning true here consumes the event, so the superclass handler is not called after a
        // save.
        return true;
        // Delete asks for confirmation first; only the Ok button changes the database and closes
        // the screen.
        case R.id.delete:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.do_you_want_to_delete));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        database = DatabaseManager.getInstance().openDatabase();
        ContentValues values = DB.deleteRecord();
        // The row is not removed; it is updated with the values from DB.deleteRecord(), matched by
        // UNIC_ID, so the deletion can be synced like any other change.
        database.update("MAIN", values, "UNIC_ID=?", new String[]{uniqueId});
        DatabaseManager.getInstance().closeDatabase();
        if (isDeviceOnline() && prefs.getBoolean("sync", false)) if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
        }
        finish();
        }
        });
        // Cancel leaves the dialog to close with no database change and keeps the screen open.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
        });
        AlertDialog alert = builder.create();
        alert.show();
        break;
        }
        // Both home and delete break out to here, so the superclass still sees those items.
        return super.onOptionsItemSelected(item);
        }

/**
 * Does nothing beyond the superclass; widget refresh happens in onDestroy instead.
 */
@Override
public void onStop() {
        super.onStop();
        }
}
