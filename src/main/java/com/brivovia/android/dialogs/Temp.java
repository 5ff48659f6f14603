/*
 * Lets the user enter a new temperature reading or edit an existing one (value, note, date and
 * time) in the MAIN table, and set the reminder interval and switch kept in shared preferences.
 * onCreate builds the views and, when the launching extras carry a non-zero "id", fills them from
 * that row. The date and time pickers write into the selected* fields, and refreshDateTime
 * rebuilds the shared calendar from them. The done menu item converts the typed value back from
 * the display unit, then inserts or updates the row keyed by UNIC_ID. Delete updates that same row
 * after a confirmation dialog. Saving and deleting may schedule an immediate sync broadcast, and
 * closing the screen asks the MyProvider2 widgets to redraw.
 */
package com.brivovia.android.dialogs;

import android.annotation.SuppressLint;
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
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivovia.android.Constants;
import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.SprItem;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.Utils;
import com.brivovia.android.adapters.SprAdapter;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Relies on NewBaseDriveActivity for isDeviceOnline, which gates the sync alarm after saving or
 * deleting.
 */
public class Temp extends NewBaseDriveActivity {

    Context context;

    private AdView adView;
    private SharedPreferences preferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_temp);

        // The default preferences hold the display unit ("unit_t", where 1 selects the celToFar
        // display), the reminder interval and switch, and the sync and access flags read when
        // saving.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        context = this;

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 8888888 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // launch, so a later alarmManager.set with it replaces any alarm still pending for
        // SyncBroad instead of adding one.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);


        // The launching intent must carry extras; Bundle.getInt returns 0 for a missing "id", and
        // 0 is treated as a new entry throughout this class.
        extras = getIntent().getExtras();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up button shows a close icon, and onOptionsItemSelected handles it by finishing
        // without saving.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.temp));

        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));

        // The manager must be initialized before the openDatabase calls below and in the menu
        // handlers.
        DatabaseManager.initializeInstance(new DB(this));

        bodyText = (EditText) findViewById(R.id.body);


            // Must be set before the first refreshDateTime, which formats the time view with it;
            // "hh:mm a" adds the AM/PM marker for 12-hour devices.
            timeFormat = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";

        // New entries start at 36.6, passed through celToFar and shown with one decimal via round1
        // when unit_t is 1, so the field matches the unit label set below.
        if (preferences.getInt("unit_t", 0) == 1) {
            ((EditText) findViewById(R.id.val)).setText(Converter.round1(Converter.celToFar((float) 36.6)) + "");
        } else {
            ((EditText) findViewById(R.id.val)).setText(Converter.round1((float) 36.6) + "");
        }


        startDateView = (TextView) findViewById(R.id.date_start);
        startTimeView = (TextView) findViewById(R.id.time_start);

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                Context context = Temp.this;
                // When Constants.isBrokenSamsungDevice() is true, the dialog is built on a Holo
                // Light dialog theme wrapper instead of the activity; it opens at the currently
                // selected hour and minute.
                new TimePickerDialog(Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog) : context, timeSetListener, selectedHour, selectedMinute, DateFormat.is24HourFormat(Temp.this.context)).show();
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                Context context = Temp.this;
                // selectedMonth is zero-based, as DatePickerDialog expects, because it comes from
                // Calendar.MONTH or from the picker callback.
                new DatePickerDialog(Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog) : context, dateSetListener, selectedYear, selectedMonth, selectedDay).show();
            }
        });

        database = DatabaseManager.getInstance().openDatabase();
        // Only an existing entry is read; the query takes the first row whose id matches the
        // extra.
        if (extras.getInt("id") != 0) {
            Cursor cursor2 = database.query("MAIN", null, "id= " + extras.getInt("id"), null, null, null, "DAT DESC");
            if (cursor2.moveToFirst()) {

                // WE holds the value in the stored unit and is converted for display only when
                // unit_t is 1, mirroring the farToCel conversion applied on save.
                if (preferences.getInt("unit_t", 0) == 1) {
                    ((EditText) findViewById(R.id.val)).setText(Converter.round1(Converter.celToFar(cursor2.getFloat(cursor2.getColumnIndex("WE")))) + "");
                } else {
                    ((EditText) findViewById(R.id.val)).setText(Converter.round1(cursor2.getFloat(cursor2.getColumnIndex("WE"))) + "");
                }

                bodyText.setText(cursor2.getString(cursor2.getColumnIndex("DESCR")));

                Date date = null;
                try {
                    // DAT uses the same "yyyy-MM-dd HH:mm:ss" pattern that saving writes, so a row
                    // saved here parses back to the same minute.
                    date = dateFormat.parse(cursor2.getString(cursor2.getColumnIndex("DAT")));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Kept for the update and delete statements, which match rows by UNIC_ID rather
                // than by id.
                uniqueId = cursor2.getString(cursor2.getColumnIndex("UNIC_ID"));

                // If DAT fails to parse, the selected fields stay unset and refreshDateTime falls
                // back to the current time.
                if (date != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                    selectedMinute = calendar.get(Calendar.MINUTE);
                    selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
                }
                refreshDateTime();
            }
            cursor2.close();
        }
        // Balances the openDatabase call above, whether or not a row was loaded.
        DatabaseManager.getInstance().closeDatabase();

        // For a new entry selectedYear is still 0, so this fills the date and time views with the
        // current moment.
        refreshDateTime();

        unitLabel = (TextView) findViewById(R.id.unit);
        if (preferences.getInt("unit_t", 0) == 1) {
            unitLabel.setText(context.getString(R.string.f));
        } else {
            unitLabel.setText(context.getString(R.string.c));
        }

        timeNotifiView = (TextView) findViewById(R.id.time_notifi);
        notifySwitch = (SwitchCompat) findViewById(R.id.mswitch);

        // With the defaults of 3 and 0 this reads as every, 3, h, 0, min in the app's strings, and
        // it is rebuilt the same way after the interval dialog is confirmed.
        timeNotifiView.setText(getString(R.string.every) + " " + preferences.getInt("temp_h",3) + getString(R.string.h) + " " + preferences.getInt("temp_min", 0) + getString(R.string.min));
        notifySwitch.setChecked(preferences.getBoolean("temp_notifi", false));

        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // commit writes synchronously, so the new switch state is stored before MyService
                // is run with it.
                preferences.edit().putBoolean("temp_notifi", isChecked).commit();
                new MyService(Temp.this).execute();

            }
        });

        timeNotifiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.every));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.duration, null);

                final NumberPicker hoursPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
                // Hours range 0 to 47 and minutes 0 to 59, so the longest interval that can be
                // picked is 47 h 59 min.
                hoursPicker.setMaxValue(47);
                hoursPicker.setMinValue(0);
                hoursPicker.setValue(preferences.getInt("temp_h", 3));
                final NumberPicker minutesPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
                minutesPicker.setMaxValue(59);
                minutesPicker.setMinValue(0);
                minutesPicker.setValue(preferences.getInt("temp_min", 0));

                builder.setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both values are stored only on OK; cancel leaves the preferences
                                // and the label unchanged.
                                preferences.edit().putInt("temp_h", hoursPicker.getValue()).commit();
                                preferences.edit().putInt("temp_min", minutesPicker.getValue()).commit();
                                timeNotifiView.setText(getString(R.string.every) + " " + preferences.getInt("temp_h",3) + getString(R.string.h) + " " + preferences.getInt("temp_min", 0) + getString(R.string.min));

                                new MyService(Temp.this).execute();

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                builder.create();
                builder.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        // For a new entry the first item of the save menu is hidden, so that item appears only
        // when an existing row is being edited.
        if (extras.getInt("id") == 0)
            menu.getItem(0).setVisible(false);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.clearTextLineCache();

        // Sends an update broadcast carrying every current MyProvider2 widget id, so each of those
        // widgets receives the request after this screen closes.
        Intent intent = new Intent(this, MyProvider2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Returns true after finishing, while the home and delete cases fall through to the
            // superclass call at the end.
            case R.id.done:

                // The formatter takes the calendar's time zone, and the text written to DAT comes
                // from the same moment stored as the millisecond timestamp.
                dateFormat.setCalendar(calendar);
                Date date = calendar.getTime();
                String dateForDB = dateFormat.format(date);
                MyRecord myRecord;

                try {
                    // The comma is swapped for a dot before parsing, so typing "37,2" stores 37.2;
                    // any parse failure falls back to 36.6 expressed in the display unit.
                    tempValue = Float.parseFloat(((EditText) findViewById(R.id.val)).getText().toString().trim().replace(",", "."));
                }catch (Exception e){
                    tempValue = preferences.getInt("unit_t", 0) == 1 ? Converter.celToFar((float) 36.6) : (float) 36.6;
                }
                // The value is converted back with farToCel when unit_t is 1, so WE is always
                // written in the unit that onCreate converts from for display.
                if(preferences.getInt("unit_t", 0) == 1) tempValue = Converter.farToCel(tempValue);

                if (extras.getInt("id") == 0) {
                    // A random UUID with its dashes removed gives a 32-character key for the new
                    // row, reused later to match updates and deletes.
                    uniqueId = UUID.randomUUID().toString().replaceAll("-","");
                    myRecord = new MyRecord(0, 6, dateForDB, calendar.getTimeInMillis(), "", bodyText.getText().toString(), "", 0, tempValue, 0, 0, preferences.getString("select", ""), uniqueId, 0,Constants.android_id,1);
                } else {
                    myRecord = new MyRecord(extras.getInt("id"), 6, dateForDB, calendar.getTimeInMillis(), "", bodyText.getText().toString(), "", 0, tempValue, 0, 0, preferences.getString("select", ""), uniqueId, 0,Constants.android_id,1);
                }
                database = DatabaseManager.getInstance().openDatabase();
                ContentValues values = DB.getContent(myRecord);
                // A new entry is inserted; an edit updates by UNIC_ID, using the key read from the
                // row in onCreate.
                if (extras.getInt("id") == 0) database.insert("MAIN", null, values);
                else database.update("MAIN", values, "UNIC_ID=?", new String[]{myRecord.unic_id});
                DatabaseManager.getInstance().closeDatabase();

                // The sync broadcast is scheduled only when the device is online, "sync" is on,
                // and either "premium" or "access" is set; the trigger time is now, so it fires at
                // once.
                if (isDeviceOnline() && preferences.getBoolean("sync", false) && (preferences.getBoolean("premium", false) || preferences.getBoolean("access", false)
                )) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                }

                // The activity finishes and MyService is then run, just as after a
                // notification-setting change.
                finish();
                new MyService(this).execute();
                return true;
            case R.id.delete:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.do_you_want_to_delete));
                // Nothing is written until the user confirms; the handler then updates the row
                // matching uniqueId with the values from DB.deleteRecord instead of removing it.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        database = DatabaseManager.getInstance().openDatabase();
                        ContentValues values = DB.deleteRecord();
                        database.update("MAIN", values, "UNIC_ID=?", new String[]{uniqueId});
                        DatabaseManager.getInstance().closeDatabase();

                        // Uses the same online, sync and premium-or-access condition as saving
                        // before requesting an immediate sync.
                        if (isDeviceOnline() && preferences.getBoolean("sync", false) && (preferences.getBoolean("premium", false) || preferences.getBoolean("access", false)
                        )) {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                        }

                        finish();
                        new MyService(Temp.this).execute();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                builder.create().show();

                // After the dialog is shown, control reaches the superclass handler.
                break;

        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Holds the note text, stored in and loaded from the DESCR column.
     */
    EditText bodyText;

    private View rootView;
    private AlertDialog alertList;

    private String timeFormat;
    private TextView startTimeView, timeNotifiView;
    private TextView startDateView;
    private ImageView emojiButton;
    Bundle extras;
    private int selectedMinute;
    private int selectedHour;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    Calendar calendar;
    /**
     * Both picker callbacks only store the chosen fields and call refreshDateTime, which rebuilds
     * the calendar and redraws the two views.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            selectedHour = hour;
            selectedMinute = minute;
            refreshDateTime();
        }
    };
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = dayOfMonth;
            refreshDateTime();
        }
    };

    final void refreshDateTime() {
        calendar = Calendar.getInstance();
        // selectedYear is 0 only before anything was picked or loaded; in that case the calendar
        // keeps the current time, and otherwise it is set to the selected values with seconds
        // zeroed.
        if (selectedYear != 0) {
            calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour,
                    selectedMinute, 0);
        }
        // Writing the fields back from the calendar means the first call records the current
        // moment, so later picker edits change only the parts the user picked.
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMinute = calendar.get(Calendar.MINUTE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

        startTimeView.setText(android.text.format.DateFormat.format(
                this.timeFormat, calendar));
        // The date view always uses the "d MMMM yyyy" pattern, while the time view follows the
        // device's 12- or 24-hour setting.
        startDateView.setText(DateFormat.format("d MMMM yyyy", calendar));
    }

    TextView unitLabel;
    private SprAdapter sprAdapter;
    float tempValue;

    /**
     * One pattern both parses DAT on load and formats it on save, so the two must stay the same.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    ProgressDialog progressDialog;
    private Symptoms.Adapter adapter;
    Toolbar toolbar;

    /**
     * Set either from a loaded row or from a fresh UUID on first save, and used as the key for the
     * update and delete statements.
     */
    String uniqueId = "";

    /**
     * Both are created in onCreate and shared by the save and delete paths to request an immediate
     * SyncBroad broadcast.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    /**
     * Reassigned on every openDatabase call and used only between that call and the matching
     * closeDatabase.
     */
    private SQLiteDatabase database;
    private DB dbHelper;

    ArrayList<SprItem> sprItems = new ArrayList<>();

    /**
     * Mirrors the "temp_notifi" preference; each toggle stores the new state and runs MyService.
     */
    private SwitchCompat notifySwitch;

    private void load() {
        database = DatabaseManager.getInstance().openDatabase();
        if (extras.getInt("id") != 0) {
            Cursor cursor2 = database.query("MAIN", null, "id= " + extras.getInt("id"), null, null, null, "DAT DESC");
            if (cursor2.moveToFirst()) {

                if (preferences.getInt("unit_t", 0) == 1) {
                    ((EditText) findViewById(R.id.val)).setText(Converter.round1(Converter.celToFar(cursor2.getFloat(cursor2.getColumnIndex("WE")))) + "");
                } else {
                    ((EditText) findViewById(R.id.val)).setText(Converter.round1(cursor2.getFloat(cursor2.getColumnIndex("WE"))) + "");
                }

                bodyText.setText(cursor2.getString(cursor2.getColumnIndex("DESCR")));

                Date date = null;
                try {
                    date = dateFormat.parse(cursor2.getString(cursor2.getColumnIndex("DAT")));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                uniqueId = cursor2.getString(cursor2.getColumnIndex("UNIC_ID"));

                if (date != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());
                    selectedYear = calendar.get(Calendar.YEAR);
                    selectedMonth = calendar.get(Calendar.MONTH);
                    selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                    selectedMinute = calendar.get(Calendar.MINUTE);
                    selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
                }
                refreshDateTime();
            }
            cursor2.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

}
