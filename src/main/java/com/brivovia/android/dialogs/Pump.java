/*
 * Lets the user create, edit or delete one pumping entry, stored as a row in the MAIN table with
 * the volume and side encoded as MyRecordBottle JSON in TITLE. onCreate sets up four digit
 * pickers, a side chooser, date and time dialogs and reminder settings, and, when the "ids" extra
 * names an existing row, loads that row into them. The date and time live in the selected* and
 * SMin fields, which the picker listeners, updateDateTimeViews and the save handler all share.
 * Saving or deleting writes the row, runs MyService, can schedule an immediate SyncBroad
 * broadcast, and closes the screen.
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

public class Pump extends NewBaseDriveActivity {

    Context context;

    Toolbar toolbar;
    MenuItem okMenuItem;
    Menu menu;

    /**
     * UNIC_ID of the row being edited; an empty string means a new entry. It decides insert versus
     * update and whether the first menu item is shown.
     */
    private String ids = "";
    private String time_format;
    private Bundle extras;
    private SharedPreferences prefs;
    private String baby_id;

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    private SQLiteDatabase database;
    private EditText comm;
    private TextView start_date;
    private TextView start_time;
    private TextView t_bottle;
    TextView intervalText;
    SwitchCompat notifySwitch;
    NumberPicker hundredsPicker;
    NumberPicker tensPicker;
    NumberPicker onesPicker;
    NumberPicker tenthsPicker;
    private TextView unit;
    private LinearLayout bottle;
    private AppCompatSeekBar seek;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ArrayList<MyRecord> records = new ArrayList<>();

    /**
     * Value of the loaded row's first column, passed back into MyRecord when the row is updated.
     */
    private int id_rec;

    private MyRecord cur;

    private Gson gson;
    private Type type;
    private MyRecordBottle curr;
    /**
     * Index into the three side labels built in onCreate, so it must stay within 0..2.
     */
    int bottleIndex = 0;
    private AlertDialog alert;

    /**
     * A selectedYear of 0 means no date has been chosen or loaded yet, and updateDateTimeViews
     * then falls back to the current time.
     */
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;
    private int selectedHour;
    private int SMin;

    /**
     * Stores the picked time and refreshes the labels; the row is not written until the save
     * action.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int minutes) {
            selectedHour = hours;
            SMin = minutes;
            updateDateTimeViews();
        }
    };

    /**
     * monthOfYear is 0-based like Calendar.MONTH, so it is stored unchanged.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            updateDateTimeViews();
        }
    };

    private AdView mAdView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pump);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get the ActionBar here to configure the way it behaves.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.pump));

        context = Pump.this;

        // Created once here and reused by both the save and delete paths, so every sync request
        // goes through the same PendingIntent.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent dialogIntent = new Intent(context, SyncBroad.class);
        // A fixed request code with FLAG_UPDATE_CURRENT makes each scheduling reuse one
        // PendingIntent, and a new alarm replaces any pending one instead of stacking.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        gson = new Gson();
        // Captures the generic type that gson uses to decode the TITLE column back into a
        // MyRecordBottle.
        type = new TypeToken<MyRecordBottle>() {
        }.getType();

        extras = getIntent().getExtras();
        // The launching intent must carry an "ids" extra, "" for a new entry; if it is missing,
        // ids is null and the equals checks below throw.
        ids = extras.getString("ids");
        final DB db = new DB(context);
        DatabaseManager.initializeInstance(db);
        final String[] fruits = new String[]{context.getString(R.string.left), context.getString(R.string.right), context.getString(R.string.leftright)};


        boolean has24 = DateFormat.is24HourFormat(context);

        // The time pattern follows the device's 24-hour setting.
        time_format = has24 ? ("kk:mm") : "hh:mm a";

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        baby_id = prefs.getString("select", "");
start_date = (TextView) findViewById(R.id.date_start);
        start_time = (TextView) findViewById(R.id.time_start);

        t_bottle = (TextView) findViewById(R.id.t_bottle);
        intervalText = (TextView) findViewById(R.id.time_notifi);
        notifySwitch = (SwitchCompat) findViewById(R.id.mswitch);

        // Shows the reminder interval from pump_h and pump_min, which default to 3 hours and 0
        // minutes, in the same format the interval dialog writes back.
        intervalText.setText(getString(R.string.every) + " " + prefs.getInt("pump_h", 3) + getString(R.string.h) + " " + prefs.getInt("pump_min", 0) + getString(R.string.min));

        notifySwitch.setChecked(prefs.getBoolean("pump_notifi", false));
        // The switch writes pump_notifi immediately with commit, whether or not the entry itself
        // is later saved.
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("pump_notifi", isChecked).commit();
            }
        });

        intervalText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.every));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View vgroup = inflater.inflate(R.layout.duration, null);

                final NumberPicker picker = (NumberPicker) vgroup.findViewById(R.id.numberPicker);
                // Hours run from 0 to 47 and minutes from 0 to 59, so intervals of up to 47 h 59
                // min can be set.
                picker.setMaxValue(47);
                picker.setMinValue(0);
                picker.setValue(prefs.getInt("pump_h", 3));
                final NumberPicker min = (NumberPicker) vgroup.findViewById(R.id.numberPicker2);
                min.setMaxValue(59);
                min.setMinValue(0);
                min.setValue(prefs.getInt("pump_min", 0));

                builder.setView(vgroup)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Each value is committed on its own, and the label is then
                                // rebuilt from prefs so it shows exactly what was stored.
                                prefs.edit().putInt("pump_h", picker.getValue()).commit();

                                prefs.edit().putInt("pump_min", min.getValue()).commit();

                                intervalText.setText(getString(R.string.every) + " " + prefs.getInt("pump_h", 3) + getString(R.string.h) + " " + prefs.getInt("pump_min", 0) + getString(R.string.min));

                                // Runs MyService after the interval changes, as the save and
                                // delete paths also do.
                                new MyService(context).execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        hundredsPicker = (NumberPicker) findViewById(R.id.numberPicker);
        tensPicker = (NumberPicker) findViewById(R.id.numberPicker2);

        onesPicker = (NumberPicker) findViewById(R.id.numberPicker3);
        tenthsPicker = (NumberPicker) findViewById(R.id.numberPicker4);

        // Four 0..9 pickers hold one digit each: hundreds, tens, ones and tenths. The default is
        // 1, 0, 0, 0, which reads as 100.
        hundredsPicker.setMaxValue(9);
        hundredsPicker.setMinValue(0);
        hundredsPicker.setValue(1);

        tensPicker.setMaxValue(9);
        tensPicker.setMinValue(0);
        tensPicker.setValue(0);

        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(0);
        onesPicker.setValue(0);

        tenthsPicker.setMaxValue(9);
        tenthsPicker.setMinValue(0);
        tenthsPicker.setValue(0);

        comm = (EditText) findViewById(R.id.autotext);

        unit = (TextView) findViewById(R.id.unit);

        // When unit_w is 1 (fluid ounces), the hundreds digit is forced to 0 and hidden. Otherwise
        // (millilitres), the tenths picker and the decimal dot are hidden.
        if (prefs.getInt("unit_w", 0) == 1) {
            unit.setText(context.getString(R.string.floz));
            hundredsPicker.setValue(0);
            hundredsPicker.setVisibility(View.GONE);

        } else {
            unit.setText(context.getString(R.string.ml));
            tenthsPicker.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.dot)).setVisibility(View.GONE);
        }

        t_bottle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Picking a side stores its index and label and closes the list at once; the
                // positive button only dismisses the dialog.
                new AlertDialog.Builder(context).setSingleChoiceItems(fruits, bottleIndex,
                        new AlertDialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                bottleIndex = whichButton;
                                t_bottle.setText(fruits[bottleIndex]);
                                dialog.dismiss();
                            }
                        }).setPositiveButton(context.getString(R.string.cancel), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new TimePickerDialog(Pump.this, timeSetListener, selectedHour, SMin, DateFormat.is24HourFormat(context)).show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialogs open on the current field values, which updateDateTimeViews has filled
                // in before any click can happen.
                new DatePickerDialog(Pump.this, dateSetListener, selectedYear, selectedMonth, selectedDay).show();
            }
        });

        // Only an existing entry is read. A row with an empty TITLE leaves all defaults in place
        // but is still updated on save, because ids stays non-empty.
        if (!ids.equals("")) {
            database = DatabaseManager.getInstance().openDatabase();
            Cursor cur_main = database.query("MAIN", null, " UNIC_ID=?", new String[]{ids}, null, null, "DAT DESC");

            if (cur_main.moveToFirst()) {

                ids = cur_main.getString(cur_main.getColumnIndex("UNIC_ID"));
                Date resultdate = null;
                if (!cur_main.getString(cur_main.getColumnIndex("TITLE")).equals("")) {
                    // TITLE holds the JSON written by the save handler, so vid and val round-trip
                    // through MyRecordBottle.
                    curr = gson.fromJson(cur_main.getString(cur_main.getColumnIndex("TITLE")), type);
                    comm.setText(cur_main.getString(cur_main.getColumnIndex("DESCR")));

                    // A stored vid outside 0..2 would make the fruits lookup at the end of
                    // onCreate throw.
                    id_rec = cur_main.getInt(0);
                    bottleIndex = curr.vid;

                    float val = curr.val;

                    // The stored volume is in millilitres; in ounce mode it is converted with
                    // mlTofl before Converter.round1 and before the value is split into digits.
                    val = Converter.round1(prefs.getInt("unit_w", 0) == 1 ? Converter.mlTofl(val) : val);

                    // The cast binds to val before the division. Example: for 125.5, hundreds =
                    // 125/100 = 1, tens = 25.5, ints = 2, ones = 5, tenthsd = 5.5, decimals = 5
                    // and one_decimal = round(0.5*10) = 5, so the pickers show 1 2 5 .5.
                    int hundreds = (int) val / 100;
                    float tens = (val - hundreds * 100);
                    int ints = (int) tens / 10;

                    int ones = (int) tens % 10;

                    float tenthsd = tens % 10;

                    int decimals = (int) tenthsd;

                    // Math.round absorbs float error, so a fraction such as 0.4999 still gives
                    // digit 5 and not 4.
                    int one_decimal = Math.round((tenthsd - decimals) * 10);

                    hundredsPicker.setValue(hundreds);

                    tensPicker.setValue(ints);
                    onesPicker.setValue(ones);
                    tenthsPicker.setValue(one_decimal);

                    try {
                        resultdate = (Date) dateFormat.parse(cur_main.getString(cur_main.getColumnIndex("DAT")));
                    } catch (
                            ParseException e) {
                        e.printStackTrace();
                    }
                    // When DAT fails to parse, the selected fields stay 0 and updateDateTimeViews
                    // shows the current time instead.
                    if (resultdate != null) {

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(resultdate.getTime());
                        selectedYear = calendar.get(Calendar.YEAR);
                        selectedMonth = calendar.get(Calendar.MONTH);
                        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                        SMin = calendar.get(Calendar.MINUTE);

                        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

                    }
                }
            }
            cur_main.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // Must run after the optional load so that a loaded date wins over the current-time
        // fallback.
        updateDateTimeViews();

        // Shows the side label for the loaded or default index.
        t_bottle.setText(fruits[bottleIndex]);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
getMenuInflater().inflate(R.menu.ok, m);
        okMenuItem = m.getItem(0);

        // The first menu item is hidden while creating a new entry and visible only when an
        // existing row is edited.
        if (ids.equals("")) {
            m.getItem(0).setVisible(false);
        }
        menu = m;

        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Utils.clearTextLineCache();
        // Asks every MyProvider2 widget instance to refresh, so widgets reflect any save or delete
        // made before the screen closed.
        Intent updateintent_months = new Intent(this, MyProvider2.class);
        updateintent_months.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids_months = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));

        updateintent_months.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids_months);

        sendBroadcast(updateintent_months);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.ok:
                // Saving requires non-blank text in the val field. Otherwise a toast is shown and
                // the break leaves the activity open.
                if (((EditText) findViewById(R.id.val)).getText().toString().trim().length() > 0) {

                    Calendar calendar = Calendar.getInstance();
                    // Seconds are zeroed, but MILLISECOND is left from getInstance, so stime
                    // carries the current millisecond while sdat does not.
                    calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, SMin, 0);
                    dateFormat.setCalendar(calendar);
                    String sdat = dateFormat.format(calendar.getTime());
                    long stime = calendar.getTimeInMillis();
                    float vals = 0;

                    try {
                        // Rebuilds the number from the digits: 1, 2, 5, 5 gives 100 + 20 + 5 + 0.5
                        // = 125.5, at most 999.9 before conversion.
                        float hundreds = (float) hundredsPicker.getValue() * 100;
                        float tens = (float) (tensPicker.getValue()) * 10;
                        float ints = (float) (onesPicker.getValue());
                        float tens_one = (float) (tenthsPicker.getValue()) * 0.1f;
                        float res = hundreds + tens + ints + tens_one;
                        // Ounce input is converted with flToml, so the JSON always stores
                        // millilitres, which matches the load path.
                        res = prefs.getInt("unit_w", 0) == 1 ? Converter.flToml(res) : res;
                        vals = res;
                    } catch (
                            Exception ee) {

                    }

                    database = DatabaseManager.getInstance().openDatabase();
                    // A new entry gets a random UUID with its dashes removed (32 hex characters)
                    // as its UNIC_ID, and id 0 for the database to assign.
                    if (ids.equals("")) {
                        ids = UUID.randomUUID().toString().replaceAll("-", "");

                        MyRecordBottle cur = new MyRecordBottle(0L, sdat, stime, vals, bottleIndex);
                        // Insert and update both build a MyRecord with record type 13 and the
                        // currently selected baby from the "select" pref.
                        MyRecord record = new MyRecord(0, 13, sdat, stime, gson.toJson(cur),
                                comm.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), ids, 0, Constants.android_id, 1);

                        ContentValues cv = DB.getContent(record);
                        database.insert("MAIN", null, cv);

                    } else {
                        MyRecordBottle cur = new MyRecordBottle(0L, sdat, stime, vals, bottleIndex);
                        // The update matches on UNIC_ID and reuses id_rec, so the row keeps its
                        // identity.
                        MyRecord rec = new MyRecord(id_rec, 13, sdat, stime, gson.toJson(cur), comm.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), ids, 0, Constants.android_id, 1);

                        ContentValues cv = DB.getContent(rec);
                        database.update("MAIN", cv, "UNIC_ID=?", new String[]{rec.unic_id});
                    }

                    DatabaseManager.getInstance().closeDatabase();
                    new MyService(context).execute();

                    // An immediate sync is scheduled only when the device is online, sync is
                    // enabled, and either premium or access is set.
                    if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                    }
                } else {
                    // The break here skips finish(), so the user can correct the input.
                    Toast.makeText(context, context.getString(R.string.pls_enter), Toast.LENGTH_LONG).show();
                    break;
                }
finish();
                break;
            case R.id.delete:
                database = DatabaseManager.getInstance().openDatabase();
                // The row is not removed: it is updated with the values from DB.deleteRecord,
                // matched by UNIC_ID.
                ContentValues cv = DB.deleteRecord();
                database.update("MAIN", cv, "UNIC_ID=?", new String[]{ids});

                DatabaseManager.getInstance().closeDatabase();

                if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                }

                // finish() only marks the activity to close, so MyService still runs on the next
                // line.
                finish();
                new MyService(context).execute();

                break;
        }

        return true;
    }

    /**
     * Normalises the shared date and time fields through Calendar and writes both labels.
     */
    final void updateDateTimeViews() {
        Calendar calendar = Calendar.getInstance();
        // With no selection, the calendar keeps the current time, which then becomes the
        // selection.
        if (selectedYear != 0) {
            calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, SMin, 0);
        }

        // Writing the values back from Calendar keeps the fields consistent; for example, a day of
        // 31 in a 30-day month rolls over into the next month.
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);

        SMin = calendar.get(Calendar.MINUTE);

        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

        start_time.setText(DateFormat.format(time_format, calendar));
        start_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
    }
}
