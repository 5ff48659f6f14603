/*
 * Edits one growth measurement (weight, height, head circumference, a note and a date-time) kept
 * as a row of the MAIN table. It either creates a new row or changes the row whose id arrives in
 * the launching intent. onCreate builds the form in the units chosen in preferences, loads any
 * existing row through queryDB and seeds the selected date and time; the two pickers and
 * updateDateTimeLabels keep the selected fields and the shared calendar in step. Saving converts
 * the inputs back to grams and centimetres, writes through the DatabaseManager singleton, may
 * schedule an immediate sync broadcast and closes, while deleting applies DB.deleteRecord values
 * to the row. Every destroy broadcasts a refresh to the MyProvider2 home-screen widgets.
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovia.android.Constants;
import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Dialog_Weight extends NewBaseDriveActivity {

    /**
     * Taken from the intent's "id" extra; 0 means a new record, any other value picks the row to
     * edit.
     */
    int recordId;

    Context context;
    private AlarmManager alarmManager;
    /**
     * Broadcast to SyncBroad, built once in onCreate with request code 8888888 and
     * FLAG_UPDATE_CURRENT; save and delete hand it to alarmManager to start a sync at the current
     * time.
     */
    private PendingIntent pendingIntent;
    ProgressDialog progressDialog;
    /**
     * Row loaded in onCreate; stays null when no row has id recordId.
     */
    private MyRecord current;


    /**
     * Used both to parse the stored DAT text and to write it back, so stored dates must keep
     * exactly this pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Bundle extras;
    Toolbar toolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_weight);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.param_razv));

        extras = getIntent().getExtras();
        recordId = extras.getInt("id");

        context = this;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // DatabaseManager must be initialised here before queryDB and the save and delete paths
        // call getInstance.
        DatabaseManager.initializeInstance(new DB(context));

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));

        // Picks a 24-hour or 12-hour label pattern to match the device setting.
        timeFormat = (DateFormat.is24HourFormat(context)) ? "kk:mm" : "hh:mm a";
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        babyId = prefs.getString("select", "");
        weightInput = (EditText) findViewById(R.id.w);
        weightSecondaryInput = (EditText) findViewById(R.id.w2);
        heightInput = (EditText) findViewById(R.id.h);
        headCircumferenceInput = (EditText) findViewById(R.id.he);
        unitWeight = (TextView) findViewById(R.id.unitw);
        unitWeightSecondary = (TextView) findViewById(R.id.unitw2);
        unitHeight = (TextView) findViewById(R.id.unith);
        unitHeadCircumference = (TextView) findViewById(R.id.unithe);
        EditText body = (EditText) findViewById(R.id.body);
        // unit_w equal to 1 means pounds and ounces; any other value, including the default 0,
        // means kilograms and grams. Only the labels change here; values are converted further
        // down.
        if (prefs.getInt("unit_w", 0) == 1) {
            unitWeight.setText(context.getString(R.string.lb));
            unitWeightSecondary.setText(context.getString(R.string.oz));
        } else {
            unitWeight.setText(context.getString(R.string.kg));
            unitWeightSecondary.setText(context.getString(R.string.g));
        }
        // unit_g equal to 1 shows inches for both lengths, otherwise centimetres.
        if (prefs.getInt("unit_g", 0) == 1) {
            unitHeight.setText(context.getString(R.string.in));
            unitHeadCircumference.setText(context.getString(R.string.in));
        } else {
            unitHeight.setText(context.getString(R.string.cm));
            unitHeadCircumference.setText(context.getString(R.string.cm));
        }

        startDateView = (TextView) findViewById(R.id.date_start);
        startTimeView = (TextView) findViewById(R.id.time_start);

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current selection, which after onCreate is either now or
                // the loaded record's time.
                TimePickerDialog tpd = new TimePickerDialog(Dialog_Weight.this, timeSetListener, selectedHour, selectedMinute,
                        DateFormat.is24HourFormat(context));
                tpd.show();
            }
        });
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(Dialog_Weight.this, dateSetListener, selectedYear, selectedMonth, selectedDay);
                dpd.show();
            }
        });

        // This first call runs while selectedYear is still 0, so it fills the selection with the
        // current date and time; a new record therefore defaults to now.
        updateDateTimeLabels();


        // The selection is built by concatenating the integer id; queryDB clears and refills the
        // same records list and returns it.
        records = queryDB("id="+ recordId, null, records);
        if (records.size() > 0) {
            current = records.get(0);
            uniqueId = current.unic_id;
            // Weight is stored in grams; in pounds mode each box gets its own Converter result
            // from the full gram value, with the ounce figure passed through round1.
            if (prefs.getInt("unit_w", 0) == 1) {
                weightInput.setText("" + Converter.gToLb(current.w));
                weightSecondaryInput.setText("" + Converter.round1(Converter.gToOunce(current.w)));
            } else {
                // Metric mode splits grams into whole kilograms and leftover grams: 3450 g shows 3
                // and 450. The int casts drop any fraction of a gram.
                int weightInt = (int) (current.w / 1000);
                weightInput.setText(String.valueOf(weightInt));
                weightSecondaryInput.setText("" + (int) (current.w - weightInt * 1000));
            }
            // Lengths are stored in centimetres and converted only for display in inches mode.
            if (prefs.getInt("unit_g", 0) == 1) {
                heightInput.setText("" + Converter.round1(Converter.cmToIn(current.h)));
                headCircumferenceInput.setText("" + Converter.round1(Converter.cmToIn(current.he)));
            } else {
                heightInput.setText("" + Converter.round1(current.h));
                headCircumferenceInput.setText("" + Converter.round1(current.he));
            }
            {
                Date date = null;
                try {
                    // If parsing fails, date stays null and the selection keeps the current time
                    // set by the earlier updateDateTimeLabels call.
                    date = dateFormat.parse(current.dat);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(date.getTime());

                    selectedYear = cal.get(Calendar.YEAR);
                    selectedMonth = cal.get(Calendar.MONTH);
                    selectedDay = cal.get(Calendar.DAY_OF_MONTH);
                    selectedMinute = cal.get(Calendar.MINUTE);
                    selectedHour = cal.get(Calendar.HOUR_OF_DAY);
                }
                // Refreshes the labels and the shared calendar with the loaded time.
                updateDateTimeLabels();
            }
            body.setText(current.body);
        }
    }

    /**
     * Month is zero-based, as in Calendar and DatePickerDialog; selectedYear 0 marks that no time
     * has been set yet.
     */
    private int selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute;
    private String timeFormat;
    private SharedPreferences prefs;
    /**
     * Reused buffer that queryDB fills.
     */
    ArrayList<MyRecord> records = new ArrayList<MyRecord>();
    private String babyId;

    /**
     * Changes only hour and minute; the selected date is kept.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            selectedHour = hourOfDay;
            selectedMinute = minute;
            updateDateTimeLabels();
        }
    };
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            updateDateTimeLabels();
        }
    };
    Calendar calendar;

    /**
     * Rebuilds calendar from the selected fields, or from now while selectedYear is 0, then copies
     * the calendar's fields back so they stay normalised, and rewrites both labels. The save path
     * reads this calendar, so it must have run at least once before a save; onCreate ensures that.
     * With the default lenient Calendar, a selection of 31 February 2021 would come back as 3
     * March 2021.
     */
    final void updateDateTimeLabels() {

        calendar = Calendar.getInstance();
        if (selectedYear != 0) {
            // Seconds are zeroed but milliseconds are not cleared, so the saved timestamp carries
            // the milliseconds of the moment this ran.
            calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
        }
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = (calendar.get(Calendar.MONTH));
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMinute = calendar.get(Calendar.MINUTE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

        startTimeView.setText(DateFormat.format(timeFormat, calendar));
        startDateView.setText(DateFormat.format("d MMMM yyyy", calendar));
    }


    private AlertDialog alert;
    EditText bodyEdit;
    /**
     * Parsed values live in fields between save attempts; weightGrams first holds the raw number
     * from the first weight box and is then overwritten with grams.
     */
    float weightGrams = 0, weightSecondary = 0, height = 0, headCircumference = 0;


    private EditText weightInput;
    private EditText weightSecondaryInput;
    private EditText heightInput;
    private EditText headCircumferenceInput;
    private TextView unitWeight;
    private TextView unitWeightSecondary;
    private TextView unitHeight;
    private TextView unitHeadCircumference;
    private TextView startTimeView;
    private TextView startDateView;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        // For a new record (id 0) the first item of R.menu.save is hidden.
        if (extras.getInt("id") == 0) {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whether or not anything was saved, with the ids of all
        // MyProvider2 widgets.
        Intent mainScreenIntent = new Intent(this, MyProvider2.class);
        mainScreenIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
        mainScreenIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(mainScreenIntent);
    }


    /**
     * UNIC_ID of the row: copied from the loaded record or generated on the first save of a new
     * one, and used as the key for both update and delete.
     */
    String uniqueId = "";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                try {
                    // The formatter takes the picked calendar and its time zone, so strDate and
                    // the TIMESTAMP value below describe the same instant.
                    dateFormat.setCalendar(calendar);
                    Date date = calendar.getTime();
                    String strDate = dateFormat.format(date);
                    bodyEdit = (EditText) findViewById(R.id.body);

                    try {
                        // A blank field keeps the value the field already held, which is 0 on the
                        // first save; an unparseable field stops the save and shows the error. The
                        // same rule applies to the next three inputs.
                        if (!weightInput.getText().toString().trim().equals("")) {
                            // Commas become points, so "3,5" parses as 3.5.
                            weightGrams = Float.parseFloat(weightInput.getText().toString().trim().replace(",", "."));
                        }
                    } catch (Exception e) {
                        // Rethrown to the outer catch, which shows the Error toast and keeps the
                        // screen open.
                        throw e;
                    }
                    try {
                        if (!weightSecondaryInput.getText().toString().trim().equals("")) {
                            weightSecondary = Float.parseFloat(weightSecondaryInput.getText().toString().trim().replace(",", "."));
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    try {
                        if (!heightInput.getText().toString().trim().equals("")) {
                            height = Float.parseFloat(heightInput.getText().toString().trim().replace(",", "."));
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    try {
                        if (!headCircumferenceInput.getText().toString().trim().equals("")) {
                            headCircumference = Float.parseFloat(headCircumferenceInput.getText().toString().trim().replace(",", "."));
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    // Converts to grams for storage: pounds mode passes both boxes to
                    // Converter.lbToG; metric mode turns 3 kg and 450 g into 3*1000+450 = 3450 g.
                    if (prefs.getInt("unit_w", 0) == 1) {
                        weightGrams = Converter.lbToG(weightGrams, weightSecondary);
                    } else {
                        weightGrams = (weightGrams*1000) + weightSecondary;
                    }
                    // Lengths are converted to centimetres only in inches mode; metric input is
                    // stored as typed.
                    if (prefs.getInt("unit_g", 0) == 1) {
                        height = Converter.inToCm(height);
                        headCircumference = Converter.inToCm(headCircumference);
                    }

                    MyRecord rec;
                    if (extras.getInt("id") == 0) {

                        // New key is a random UUID with its hyphens removed, leaving 32 hex
                        // characters.
                        uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
                        // Arguments follow the order queryDB reads columns back: id 0, VID 3, DAT,
                        // TIMESTAMP, empty TITLE, the note as DESCR, empty SOURCE, H, WE, HE,
                        // TOOTH 0, BABY_ID from the "select" preference, UNIC_ID, DEL 0, device
                        // id, UPD 1.
                        rec = new MyRecord(0, 3, strDate, calendar.getTimeInMillis(), ""
                                , bodyEdit.getText().toString(), "", height
                                , weightGrams, headCircumference, 0, prefs.getString("select", ""), uniqueId, 0, Constants.android_id, 1);
                    } else {
                        // Editing keeps recordId and the loaded UNIC_ID so the update below hits
                        // the same row.
                        rec = new MyRecord(recordId, 3, strDate, calendar.getTimeInMillis(), ""
                                , bodyEdit.getText().toString(), "", height
                                , weightGrams, headCircumference, 0, prefs.getString("select", ""), uniqueId, 0, Constants.android_id, 1);
                    }

                    database = DatabaseManager.getInstance().openDatabase();

                    ContentValues args = DB.getContent(rec);

                    if (extras.getInt("id") == 0) {
                        // New rows are inserted; existing ones are matched by UNIC_ID rather than
                        // by id.
                        database.insert("MAIN", null, args);
                    } else {
                        database.update("MAIN", args, "UNIC_ID=?", new String[]{rec.unic_id});
                    }

                    DatabaseManager.getInstance().closeDatabase();
                    // Sync runs only when the device is online, "sync" is on and either "premium"
                    // or "access" is set; the alarm at the current time fires SyncBroad at once.
                    // If any condition fails, sync is skipped but the row is already written.
                    if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                    }

                    finish();
                } catch (Exception e) {
                    Toast.makeText(Dialog_Weight.this, "Error", Toast.LENGTH_LONG).show();
                }
                // Returning true here means the save case never reaches the superclass handler.
                return true;
            case R.id.delete:

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.do_you_want_to_delete));

                alertDialogBuilder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                database = DatabaseManager.getInstance().openDatabase();
                                // Deletion is an update with DB.deleteRecord values on the UNIC_ID
                                // row, not a delete call, so the row stays in MAIN.
                                ContentValues args = DB.deleteRecord();
                                database.update("MAIN", args, "UNIC_ID=?", new String[]{uniqueId});
                                DatabaseManager.getInstance().closeDatabase();
                                if (isDeviceOnline() && prefs.getBoolean("sync", false) && (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false))) {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                                }

                                finish();
                            }
                        });

                alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                alert = alertDialogBuilder.create();
                alert.show();
                break;
        }
        // The home and delete cases break out to here and so also pass through the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }


    private SQLiteDatabase database;


    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Clears the given list, fills it with one MyRecord per matching MAIN row and returns that
     * same list; selection and selectionArgs go straight to SQLiteDatabase.query.
     */
    public ArrayList<MyRecord> queryDB(String selection, String[] selectionArgs, ArrayList<MyRecord> likes_array) {
        likes_array.clear();
        database = DatabaseManager.getInstance().openDatabase();
        // Rows are sorted by the DAT text; with the yyyy-MM-dd HH:mm:ss pattern that text order is
        // also time order.
        Cursor cursor = database.query("MAIN", null, selection,
                selectionArgs, null, null, "DAT");
        if (cursor.moveToFirst()) {
            do {
                // The device id argument comes from Constants.android_id rather than from a
                // column.
                MyRecord rec = new MyRecord(cursor.getInt(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("VID")), cursor.getString(cursor.getColumnIndex("DAT"))
                        , cursor.getLong(cursor.getColumnIndex("TIMESTAMP")), cursor.getString(cursor.getColumnIndex("TITLE"))
                        , cursor.getString(cursor.getColumnIndex("DESCR")), cursor.getString(cursor.getColumnIndex("SOURCE"))
                        , cursor.getFloat(cursor.getColumnIndex("H")), cursor.getFloat(cursor.getColumnIndex("WE"))
                        , cursor.getFloat(cursor.getColumnIndex("HE")), cursor.getInt(cursor.getColumnIndex("TOOTH"))
                        , cursor.getString(cursor.getColumnIndex("BABY_ID")), cursor.getString(cursor.getColumnIndex("UNIC_ID"))
                        , cursor.getInt(cursor.getColumnIndex("DEL")), Constants.android_id, cursor.getInt(cursor.getColumnIndex("UPD")));
                likes_array.add(rec);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before closeDatabase, balancing the openDatabase call above.
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
        return likes_array;
    }
}
