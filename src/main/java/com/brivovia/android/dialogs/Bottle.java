/*
 * Records or edits one bottle feeding: an amount entered with four digit pickers, a bottle type, a
 * date and time, and a comment, plus a reminder interval and an on/off switch that are saved
 * straight to SharedPreferences. onCreate builds the screen from stored preferences. If the
 * intent's "ids" extra names a record, it loads that row from the MAIN table and decodes the JSON
 * in TITLE to fill the pickers and the timestamp. The OK menu item turns the picker digits into a
 * value and inserts or updates a MAIN row keyed by UNIC_ID, while delete rewrites that row with
 * DB.deleteRecord values. Both paths run MyService and may fire the SyncBroad alarm at once, and
 * onDestroy asks both widget providers to refresh.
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordBottle;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.Utils;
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
import java.util.UUID;

public class Bottle extends NewBaseDriveActivity {

    private LinearLayout bottle;
    /**
     * Bottle data decoded from the loaded row's TITLE JSON; set only when an existing record with
     * a non-empty TITLE is opened.
     */
    private MyRecordBottle curr;
    private EditText comm;
    private TextView start_date, start_time, unit, t_bottle, time_notifi;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Selected minute, paired with selectedHour; the date and time fields stay 0 until a picker or
     * a loaded record sets them.
     */
    private int SMin;
    private int selectedHour;
    /**
     * Value of the loaded row's first column, passed back as the record id when an existing record
     * is updated.
     */
    private int id_rec;
    private Bundle intentExtras;
    private String time_format;
    private String baby_id;
    /**
     * UNIC_ID of the record being edited. An empty string means a new record; saving a new record
     * fills it with a fresh UUID.
     */
    private String ids = "";
    /**
     * The same pattern both formats the DAT column on save and parses it on load, so the two must
     * stay in step.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ArrayList<MyRecord> records = new ArrayList<>();
    private SQLiteDatabase database;
    private Gson gson;
    private AlertDialog alert;
    private MyRecord cur;
    /**
     * Index into the three bottle-type labels built in onCreate, so it must stay in the range 0 to
     * 2.
     */
    int bottleIndex = 0;
    private SharedPreferences sp;
    private Type type;
    Context context;
    private AppCompatSeekBar seek;
    private PendingIntent pendingIntent;
    private AlarmManager am;
    SwitchCompat notificationSwitch;
    Toolbar toolbar;
    MenuItem okMenuItem;

    private AdView mAdView;
    Menu menu;
    NumberPicker hundredsPicker, tensPicker, onesPicker, tenthsPicker;

    /**
     * Both picker callbacks store the chosen parts in the selected fields and redraw the labels;
     * nothing is written to the database until OK.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            selectedHour = hourOfDay;
            SMin = minute;
            updateStartDisplay();

        }
    };
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            updateStartDisplay();
        }
    };

    /**
     * Resolves the selected fields into a Calendar and shows it. While selectedYear is 0, meaning
     * nothing has been chosen or loaded, the current time is kept. Otherwise the fields are
     * applied and then read back, so any value Calendar adjusts is stored normalised and the
     * pickers reopen on it.
     */
    final void updateStartDisplay() {
        Calendar calendar = Calendar.getInstance();
        if (selectedYear != 0)
            calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, SMin);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);
        SMin = calendar.get(Calendar.MINUTE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        start_time.setText(DateFormat.format(time_format, calendar));
        start_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.bottle);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.bottle));
        context = this;

        // The alarm and its broadcast PendingIntent are built once here and reused by the delete
        // and save paths to start a sync right away.
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, SyncBroad.class);

        pendingIntent = PendingIntent.getBroadcast(context,
                8888888, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        gson = new Gson();
        type = new TypeToken<MyRecordBottle>() {
        }.getType();
        intentExtras = getIntent().getExtras();

        ids = intentExtras.getString("ids");


        // Must run before any DatabaseManager.getInstance() call below or in the menu handlers.
        DatabaseManager.initializeInstance(new DB(Bottle.this));

        final String[] items = {context.getString(R.string.b1), context.getString(R.string.b2), context.getString(R.string.b3)};

        // Chooses a 24-hour pattern when the system is set to 24-hour time, otherwise 12-hour with
        // AM/PM.
        time_format = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Counts the openings of this screen, starting from a default of 4. The first opening
        // stores 5, so the widget hint shows then and on every fifth opening after that (10, 15
        // and so on), until OK sets "widget" to true. "Remind later" only closes the dialog.
        int count_weight = sp.getInt("count_w", 4);
        count_weight = count_weight + 1;
        sp.edit().putInt("count_w", count_weight).commit();

        if (count_weight % 5 == 0 && !sp.getBoolean("widget", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(context.getString(R.string.widget_title));
            builder.setMessage(getString(R.string.widget_descr));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putBoolean("widget", true).commit();
                }
            });
            builder.setNegativeButton(getString(R.string.remind_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


        baby_id = sp.getString("select", "");

        start_date = (TextView) findViewById(R.id.date_start);
        start_time = (TextView) findViewById(R.id.time_start);
        t_bottle = (TextView) findViewById(R.id.t_bottle);
        time_notifi = (TextView) findViewById(R.id.time_notifi);
        notificationSwitch = (SwitchCompat) findViewById(R.id.mswitch);

        // Shows the reminder interval from bottle_h and bottle_min, which default to 3 hours and 0
        // minutes.
        time_notifi.setText(getString(R.string.every) + " " + sp.getInt("bottle_h", 3) + getString(R.string.h) + " " + sp.getInt("bottle_min", 0) + getString(R.string.min));


        // The switch state is written to bottle_notifi on every toggle, not only on save.
        notificationSwitch.setChecked(sp.getBoolean("bottle_notifi", false));

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("bottle_notifi", isChecked).commit();
            }
        });

        // Lets the user pick an interval of 0 to 47 hours and 0 to 59 minutes. On OK it saves both
        // values, redraws the label and runs MyService, which the delete and save paths also do;
        // Cancel leaves the stored values unchanged.
        time_notifi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.every));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View cv = inflater.inflate(R.layout.duration, null);

                final NumberPicker picker = (NumberPicker) cv.findViewById(R.id.numberPicker);
                picker.setMaxValue(47);
                picker.setMinValue(0);
                picker.setValue(sp.getInt("bottle_h", 3));

                final NumberPicker picker2 = (NumberPicker) cv.findViewById(R.id.numberPicker2);
                picker2.setMaxValue(59);
                picker2.setMinValue(0);
                picker2.setValue(sp.getInt("bottle_min", 0));

                alert.setView(cv).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        sp.edit().putInt("bottle_h", picker.getValue()).commit();
                        sp.edit().putInt("bottle_min", picker2.getValue()).commit();

                        time_notifi.setText(getString(R.string.every) + " " + sp.getInt("bottle_h", 3) + getString(R.string.h) + " " + sp.getInt("bottle_min", 0) + getString(R.string.min));

                        MyService myService = new MyService(context);
                        myService.execute();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                });

                alert.create();
                alert.show();
            }
        });

        // The four pickers are the hundreds, tens, ones and tenths digits of the amount. They
        // start from the last saved digits (bottle_1 to bottle_4), which default to 1, 0, 0, 0, so
        // the first use shows 100.
        hundredsPicker = (NumberPicker) findViewById(R.id.numberPicker);
        tensPicker = (NumberPicker) findViewById(R.id.numberPicker2);
        onesPicker = (NumberPicker) findViewById(R.id.numberPicker3);
        tenthsPicker = (NumberPicker) findViewById(R.id.numberPicker4);

        hundredsPicker.setMaxValue(9);
        hundredsPicker.setMinValue(0);
        hundredsPicker.setValue(sp.getInt("bottle_1", 1));


        tensPicker.setMaxValue(9);
        tensPicker.setMinValue(0);
        tensPicker.setValue(sp.getInt("bottle_2", 0));

        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(0);
        onesPicker.setValue(sp.getInt("bottle_3", 0));

        tenthsPicker.setMaxValue(9);
        tenthsPicker.setMinValue(0);
        tenthsPicker.setValue(sp.getInt("bottle_4", 0));

        comm = (EditText) findViewById(R.id.autotext);
        unit = (TextView) findViewById(R.id.unit);

        // When unit_w is 1 the amount is in fl oz: the hundreds digit is set to 0 and hidden, and
        // the tenths digit stays visible. Otherwise the amount is in ml and the tenths picker and
        // its dot are hidden.
        if (sp.getInt("unit_w", 0) == 1) {
            unit.setText(context.getString(R.string.floz));

            hundredsPicker.setValue(0);
            hundredsPicker.setVisibility(View.GONE);

        } else {
            unit.setText(context.getString(R.string.ml));

            tenthsPicker.setVisibility(View.GONE);
            TextView dot = (TextView) findViewById(R.id.dot);
            dot.setVisibility(View.GONE);
        }




        // The stored bottle type index is read without a range check, so it must be 0, 1 or 2 to
        // index items.
        bottleIndex = sp.getInt("bottle", 0);
        t_bottle.setText(items[bottleIndex]);
        t_bottle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Choosing a row saves it as the default type and closes the dialog right away;
                // the Cancel button only dismisses it.
                new AlertDialog.Builder(context)
                        .setSingleChoiceItems(items, bottleIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {

                                sp.edit().putInt("bottle", arg1).commit();
                                bottleIndex = arg1;
                                t_bottle.setText(items[bottleIndex]);
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        })
                        .show();
            }
        });
        // Both pickers open on the currently selected values, which updateStartDisplay has filled
        // by the time a user can tap.
        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(Bottle.this, timeSetListener,
                        selectedHour, SMin, DateFormat.is24HourFormat(context)).show();
            }
        });
        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(Bottle.this, dateSetListener,
                        selectedYear, selectedMonth,
                        selectedDay).show();
            }
        });


        // An existing record is loaded only when ids is non-empty. The query is ordered by DAT
        // descending, but only the first matching row is used.
        if (!ids.equals("")) {
            database = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = database.query("MAIN", null, " UNIC_ID=?", new String[]{ids}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ids = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
                // A row with an empty TITLE leaves every field at its default, so the screen then
                // behaves like a new entry but keeps this ids.
                if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
                    curr = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type);
                    comm.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                    id_rec = cursor.getInt(0);
                    bottleIndex = curr.vid;

                    // The stored value is taken as ml and converted for display when the unit is
                    // fl oz, the reverse of the flToml step on save.
                    float val = sp.getInt("unit_w", 0) == 1 ? Converter.mlTofl(curr.val) : curr.val;

                    val = Converter.round1(val);

                    // Splits the value into the four digits. Casts bind before division, so for
                    // 123.4 hundreds is 123/100 = 1 and val becomes 23.4. Then tens is 23/10 = 2,
                    // ones is 23%10 = 3, val%10 gives 3.4, and tenths is round(0.4*10) = 4.
                    // Rounding covers float error such as 0.39999.
                    int hundreds = (int) val / 100;

                    val = val - (hundreds * 100);

                    int tens = (int) val / 10;

                    int ones = (int) val % 10;

                    val = val % 10;

                    int tenths = Math.round((val - (int) val) * 10);

                    hundredsPicker.setValue(hundreds);
                    tensPicker.setValue(tens);
                    onesPicker.setValue(ones);
                    tenthsPicker.setValue(tenths);

                    // If parsing fails, date stays null and the selected fields stay 0, so
                    // updateStartDisplay falls back to the current time.
                    Date date = null;
                    try {
                        date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (date != null) {
                        Calendar myCal = Calendar.getInstance();
                        myCal.setTimeInMillis(date.getTime());
                        selectedYear = myCal.get(Calendar.YEAR);
                        selectedMonth = myCal.get(Calendar.MONTH);
                        selectedDay = myCal.get(Calendar.DAY_OF_MONTH);
                        SMin = myCal.get(Calendar.MINUTE);
                        selectedHour = myCal.get(Calendar.HOUR_OF_DAY);
                    }
                }
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // Always called, so the date and time labels show either the loaded timestamp or now.
        updateStartDisplay();


        // Set again because a loaded record may have replaced the bottleIndex read from
        // preferences.
        t_bottle.setText(items[bottleIndex]);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.ok, paramMenu);
        okMenuItem = paramMenu.getItem(0);

        // For a new record the menu's first item is hidden; an existing record keeps it visible.
        if (ids.equals("")) {
            paramMenu.getItem(0).setVisible(false);
        }
        menu = paramMenu;
        return true;
    }


    /**
     * Runs whenever the screen closes, whether or not anything was saved. It sends an update
     * broadcast to each widget provider with all of that provider's widget ids.
     */
    @Override
    public void onDestroy() {

        Intent intent = new Intent(this, WidgetFeeding.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), WidgetFeeding.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        sendBroadcast(intent);

        Intent intent3 = new Intent(this, MyProvider2.class);
        intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids3 = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);

        sendBroadcast(intent3);
        super.onDestroy();
        Utils.clearTextLineCache();

    }






    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContentValues cv1;
        switch (item.getItemId()) {
            default:
                break;

            // Deletion is an update of the MAIN row matching ids with DB.deleteRecord values, not
            // a row removal.
            case R.id.delete:
                database = DatabaseManager.getInstance().openDatabase();

                cv1 = DB.deleteRecord();
                database.update("MAIN", cv1, "UNIC_ID=?", new String[]{ids});

                DatabaseManager.getInstance().closeDatabase();
                // The sync broadcast is scheduled for the current time only when the device is
                // online, sync is enabled, and either the premium or the access flag is set; the
                // save path uses the same rule.
                if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false)))
                    am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);

                // finish() only ends the activity after this handler returns, so MyService still
                // runs below.
                finish();

                MyService myService = new MyService(context);
                myService.execute();
                break;
            case android.R.id.home:
                finish();
                break;
            case R.id.ok:
                // Saving goes ahead only when the R.id.val field holds non-blank text; otherwise a
                // toast is shown and the screen stays open.
                if (((EditText) findViewById(R.id.val)).getText().toString().trim().length() > 0) {

                    Calendar calendar = Calendar.getInstance();
                    // Builds the timestamp from the selected fields. The string goes to DAT in the
                    // same pattern the load path parses, and the millisecond value is stored next
                    // to it.
                    calendar.set(selectedYear, selectedMonth,
                            selectedDay, selectedHour, SMin);
                    dateFormat.setCalendar(calendar);
                    String dat = dateFormat.format(calendar.getTime());
                    long miliss = calendar.getTimeInMillis();
                    float val = 0;
                    try {
                        // Recombines the digits, so 1, 2, 3, 4 gives 100+20+3+0.4 = 123.4. The
                        // four digits are then saved as the defaults for next time. In fl oz mode
                        // the value is converted to ml, so the database always holds ml.
                        val = hundredsPicker.getValue() * 100 + tensPicker.getValue() * 10 + onesPicker.getValue() + tenthsPicker.getValue() * 0.1f;

                        sp.edit().putInt("bottle_1", hundredsPicker.getValue()).commit();
                        sp.edit().putInt("bottle_2", tensPicker.getValue()).commit();
                        sp.edit().putInt("bottle_3", onesPicker.getValue()).commit();
                        sp.edit().putInt("bottle_4", tenthsPicker.getValue()).commit();

                        if (sp.getInt("unit_w", 0) == 1) {
                            val = Converter.flToml(val);
                        }
                    } catch (Exception e) {
                        // Any failure in building or saving the value stores 0 rather than
                        // stopping the save.
                        val = 0;
                    }

                    database = DatabaseManager.getInstance().openDatabase();

                    ContentValues cv;

                    // A new record gets a random UUID with the dashes removed (32 hex characters),
                    // which becomes its UNIC_ID; the record id is 0 and type code 11 is passed as
                    // shown. An edit reuses id_rec and ids and updates the row by UNIC_ID.
                    if (ids.equals("")) {
                        ids = UUID.randomUUID().toString().replaceAll("-", "");

                        MyRecordBottle myRecordBottle = new MyRecordBottle(0L, dat, miliss, val, bottleIndex);

                        // The comment text and the selected baby id from preferences are stored
                        // with the bottle JSON.
                        MyRecord myRecord = new MyRecord(0, 11, dat, miliss, gson.toJson(myRecordBottle), comm.getText().toString(), "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1);
                        cv = DB.getContent(myRecord);
                        database.insert("MAIN", null, cv);
                    } else {

                        MyRecordBottle myRecordBottle = new MyRecordBottle(0L, dat, miliss, val, bottleIndex);

                        MyRecord myRec = new MyRecord(id_rec, 11, dat, miliss, gson.toJson(myRecordBottle), comm.getText().toString(), "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1);
                        cv = DB.getContent(myRec);
                        database.update("MAIN", cv, "UNIC_ID=?", new String[]{myRec.unic_id});
                    }
                    DatabaseManager.getInstance().closeDatabase();

                    // MyService runs after each save, as it does after a delete and after the
                    // interval changes.
                    MyService myService2 = new MyService(context);
                    myService2.execute();

                    if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false)))
                        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);

                } else {
                    Toast.makeText(context, context.getString(R.string.pls_enter), Toast.LENGTH_LONG).show();
                    // Leaving the switch here skips finish(), so the user can correct the entry.
                    break;
                }

                // Reached only after a successful save.
                finish();
        }
        // Returns true for every item, including ones the switch does not handle, so all menu
        // selections count as consumed here.
        return true;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

}
