/*
 * An Android screen that adds, edits or deletes one nappy entry in the "MAIN" table and edits the
 * diaper reminder settings kept in shared preferences. onCreate reads the "ids" extra; when it is
 * not empty, the matching row is loaded: its TITLE JSON gives the pee and poo flags, and its DAT
 * string gives the date and time. refreshDateTime then normalises the five date and time fields
 * and shows them. The time and date pickers change those fields and call refreshDateTime again.
 * The ok action inserts or updates the row, and delete updates it with DB.deleteRecord values;
 * both then run MyService, may start an immediate sync broadcast and finish. onStop and onDestroy
 * send widget update broadcasts.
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
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordNappy;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.brivovia.android.widget.WidgetNappy;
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

public class Nappy extends NewBaseDriveActivity {
    Context context;
    Toolbar toolbar;
    private SQLiteDatabase database;
    /**
     * Empty means a new entry is being created; otherwise it is the UNIC_ID of the row being
     * edited. On the first save it is replaced by a fresh UUID.
     */
    private String ids = "";
    /**
     * Value of column 0 of the loaded row, passed as the record id when the row is updated.
     */
    private int id_rec;
    private TextView start_time;
    private TextView start_date;
    private CheckBox pee;
    private CheckBox poo;
    private AdView mAdView;
    private String time_format;
    private AppCompatSeekBar seek;
    private EditText comm;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private SharedPreferences prefs;
    private Bundle extras;
    private Gson gson;
    private Type type;
    private MyRecordNappy curr;
    /**
     * startYear, startMonth, startDay, startHour and SMin hold the chosen moment, with a
     * zero-based month as in Calendar; startYear 0 means nothing is set yet, so refreshDateTime
     * falls back to the current time.
     */
    private int startHour;
    private int SMin;
    private int startDay;
    private int startYear;
    private int startMonth;
    MenuItem okItem;
    TextView timeNotifiView;
    SwitchCompat notifiSwitch;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nappy);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.nappy));
        context = Nappy.this;
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same PendingIntent is reused by both the save and the delete paths, so an alarm set
        // from either one replaces any pending alarm for it.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        gson = new Gson();
        // Gson needs this captured Type to decode the TITLE column back into a MyRecordNappy.
        type = new TypeToken<MyRecordNappy>() {
        }.getType();
        extras = getIntent().getExtras();
        // The launching intent must carry an "ids" string extra; the code dereferences both extras
        // and ids without a null check.
        ids = extras.getString("ids");
        timeNotifiView = (TextView) findViewById(R.id.time_notifi);
        notifiSwitch = (SwitchCompat) findViewById(R.id.mswitch);
        // With no saved preferences this shows 3 hours and 0 minutes, the same defaults the picker
        // dialog below starts from.
        timeNotifiView.setText(getString(R.string.every) + " " + prefs.getInt("diaper_h", 3) + getString(R.string.h) + " " + prefs.getInt("diaper_min", 0) + getString(R.string.min));
        notifiSwitch.setChecked(prefs.getBoolean("diaper_notifi", false));
        notifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // commit() writes synchronously, so the new switch state is stored before any
                // later reader runs.
                prefs.edit().putBoolean("diaper_notifi", b).commit();
            }
        });
        timeNotifiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(context.getString(R.string.every));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.duration, null);
                final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
                // Hours can range from 0 to 47 and minutes from 0 to 59, so the longest interval
                // is 47 h 59 min.
                numberPicker.setMaxValue(47);
                numberPicker.setMinValue(0);
                numberPicker.setValue(prefs.getInt("diaper_h", 3));
                final NumberPicker numberPicker2 = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
                numberPicker2.setMaxValue(59);
                numberPicker2.setMinValue(0);
                numberPicker2.setValue(prefs.getInt("diaper_min", 0));

                dialogBuilder.setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButto) {
                        prefs.edit().putInt("diaper_h", numberPicker.getValue()).commit();
                        prefs.edit().putInt("diaper_min", numberPicker2.getValue()).commit();
                        timeNotifiView.setText(getString(R.string.every) + " " + prefs.getInt("diaper_h", 3) + getString(R.string.h) + " " + prefs.getInt("diaper_min", 0) + getString(R.string.min));
                        // Both commits have finished before MyService starts, so it reads the new
                        // interval.
                        new MyService(context).execute();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButto) {

                    }
                });
                dialogBuilder.create();
                dialogBuilder.show();

            }
        });
        // Must run before any DatabaseManager.getInstance().openDatabase() call in this screen.
        DatabaseManager.initializeInstance(new DB(context));
        String[] size = new String[]{context.getString(R.string.b1), context.getString(R.string.b2), context.getString(R.string.b3)};

        // The display pattern follows the system 24-hour setting, the same flag passed to
        // TimePickerDialog.
        if (DateFormat.is24HourFormat(context)) {
            time_format = "kk:mm";
        } else {
            time_format = "hh:mm a";
        }
        start_date = (TextView) findViewById(R.id.date_start);
        start_time = (TextView) findViewById(R.id.time_start);
        pee = (CheckBox) findViewById(R.id.pee);
        poo = (CheckBox) findViewById(R.id.poo);
        comm = (EditText) findViewById(R.id.autotext);
        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(Nappy.this, timeSetListener, startHour, SMin, DateFormat.is24HourFormat(context)).show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(Nappy.this, dateSetListener, startYear, startMonth, startDay).show();
            }
        });
        if (!ids.equals("")) {
            database = DatabaseManager.getInstance().openDatabase();
            // Only rows whose UNIC_ID equals ids are read, in TIMESTAMP order.
            Cursor cursor = database.query("MAIN", null, " UNIC_ID=?", new String[]{ids}, null, null, "TIMESTAMP");
            // The loop runs at most once: every path ends in a break, so only the first matching
            // row is used.
            while (cursor.moveToFirst()) {
                ids = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                    curr = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                    comm.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                    id_rec = cursor.getInt(0);
                } else {
                    // A row with an empty TITLE stops loading before any field is filled, so the
                    // screen shows the current time and unchecked boxes.
                    break;
                }
                // The flags are stored as 1 or 0, matching the values written on save.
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
                Date result = null;
                try {
                    // dateFormat is a field initialised at declaration, so it exists before
                    // onCreate. If parsing fails, result stays null and the date fields keep their
                    // zero values.
                    result = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(result.getTime());
                    startYear = calendar.get(Calendar.YEAR);
                    startMonth = calendar.get(Calendar.MONTH);
                    startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    SMin = calendar.get(Calendar.MINUTE);
                    startHour = calendar.get(Calendar.HOUR_OF_DAY);
                }

                break;

            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // Runs after loading, so it shows either the loaded moment or, for a new entry, the
        // current time.
        refreshDateTime();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                // Changes only the hour and minute; the date fields keep their values.
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    startHour = hourOfDay;
                    SMin = minute;
                    refreshDateTime();

                }
            };

    /**
     * Calendar.set does not clear seconds or milliseconds, so those keep the current clock values.
     * For example, on the first call for a new entry startYear is 0, so the fields are filled from
     * now; from then on startYear is not zero, and the picker choices are kept and re-read in
     * normalised form.
     */
    final void refreshDateTime() {
        final java.util.Calendar c = java.util.Calendar.getInstance();
        if (startYear != 0) {
            c.set(startYear, startMonth, startDay, startHour, SMin);
        }
        startDay = c.get(java.util.Calendar.DAY_OF_MONTH);
        startMonth = c.get(java.util.Calendar.MONTH);
        startYear = c.get(java.util.Calendar.YEAR);
        SMin = c.get(java.util.Calendar.MINUTE);
        startHour = c.get(java.util.Calendar.HOUR_OF_DAY);
        start_time.setText(DateFormat.format(time_format, c));
        // The date pattern comes from a string resource, so it can differ by locale.
        start_date.setText(DateFormat.format(getString(R.string.date_format2), c));
    }

    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, the same convention Calendar.set uses in
                    // refreshDateTime.
                    startYear = year;
                    startMonth = monthOfYear;
                    startDay = dayOfMonth;
                    refreshDateTime();
                }
            };
    /**
     * The same pattern parses DAT on load and formats it on save, so stored strings can be read
     * back.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ArrayList<MyRecord> records = new ArrayList<MyRecord>();
    int count = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok, menu);
        // The first item of the menu is hidden when there is no existing entry, and okItem keeps a
        // reference to it.
        okItem = menu.getItem(0);
        if (ids.equals(""))
            menu.getItem(0).setVisible(false);
        this.menu = menu;
        return true;
    }

    Menu menu;

    public void onDestroy() {
        super.onDestroy();
        // Sends ACTION_APPWIDGET_UPDATE with every MyProvider2 widget id, so those widgets redraw
        // after the screen closes.
        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
        ComponentName cn = new ComponentName(getApplication(), MyProvider2.class);
        int ids[] = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            case R.id.ok:
                Calendar calendar = Calendar.getInstance();
                // Seconds and milliseconds come from the current clock, so both the formatted date
                // and the millisecond time carry them.
                calendar.set(startYear, startMonth, startDay, startHour, SMin);
                dateFormat.setCalendar(calendar);
                String date = dateFormat.format(calendar.getTime());
                long time = calendar.getTimeInMillis();
                int p;
                // p and o are 1 when checked and 0 otherwise, the encoding checked by curr.pee ==
                // 1 on load.
                if (pee.isChecked()) p = 1;
                else p = 0;
                int o;
                if (poo.isChecked()) o = 1;
                else o = 0;
                database = DatabaseManager.getInstance().openDatabase();
                if (ids.equals("")) {
                    // A random UUID with its dashes removed, giving 32 hex characters, becomes the
                    // UNIC_ID of the new row.
                    ids = UUID.randomUUID().toString().replaceAll("-", "");
                    MyRecordNappy rec = new MyRecordNappy(0L, date, time, p, o);
                    // The insert and the update build the record with the same arguments, except
                    // for the first one: 0 here and id_rec in the update.
                    MyRecord record = new MyRecord(0, 15, date, time, gson.toJson(rec), comm.getText().toString(), "", 0f, 0f, 0f, 0, prefs.getString("select", ""), ids, 0, Constants.android_id, 1);
                    ContentValues values = DB.getContent(record);
                    database.insert("MAIN", null, values);


                } else {
                    MyRecordNappy rec = new MyRecordNappy(0L, date, time, p, o);
                    MyRecord record = new MyRecord(id_rec, 15, date, time, gson.toJson(rec), comm.getText().toString(), "", 0f, 0f, 0f, 0, prefs.getString("select", ""), ids, 0, Constants.android_id, 1);
                    ContentValues values = DB.getContent(record);
                    // The row is matched by UNIC_ID, not by id_rec.
                    database.update("MAIN", values, "UNIC_ID=?", new String[]{record.unic_id});

                }
                DatabaseManager.getInstance().closeDatabase();
                // An immediate sync is scheduled only when the device is online, "sync" is on, and
                // either "premium" or "access" is set. An RTC_WAKEUP alarm at the current time
                // fires the SyncBroad broadcast at once.
                if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                    // Trigger a sync right away
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                }
                // Runs after the database is closed, so MyService sees the saved row.
                new MyService(context).execute();
                finish();
                return true;
            case R.id.delete:
                database = DatabaseManager.getInstance().openDatabase();
                ContentValues values = DB.deleteRecord();
                // The row is changed through an update with DB.deleteRecord values rather than
                // removed with a delete.
                database.update("MAIN", values, "UNIC_ID=?", new String[]{ids});
                DatabaseManager.getInstance().closeDatabase();
                new MyService(context).execute();
                if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                }
                finish();
                return true;

        }
        // Any other item is also reported as handled.
        return true;
    }



    public void onStop() {
        // Asks every WidgetNappy widget to refresh each time the screen stops, before the
        // superclass handles onStop.
        Intent intent = new Intent(this, WidgetNappy.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
        ComponentName cn = new ComponentName(getApplication(), WidgetNappy.class);
        int ids[] = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        super.onStop();
    }
}
