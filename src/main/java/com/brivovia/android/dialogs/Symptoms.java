/*
 * Edits one dated entry in the MAIN table, for the kind given by the "vid" extra: a new entry when
 * the "id" extra is 0, an existing one otherwise. The user picks a date and time, ticks items from
 * the SPR directory rows of the matching category, and adds a free-text body. Four parallel lists
 * hold the ticked state; the Adapter draws them, and refreshList rebuilds them from the database
 * while keeping the user's ticks. The done menu action turns the ticks into a semicolon-joined id
 * string and inserts or updates the MAIN row. It can then schedule an immediate sync broadcast and
 * restarts MyService.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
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
import com.brivovia.android.Items.SprItem;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.R;
import com.brivovia.android.adapters.SprAdapter;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.sync.SyncBroad;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Symptoms extends NewBaseDriveActivity {

    /**
     * start_date and start_time show the chosen moment, and time_notifi shows the pill reminder
     * interval read from preferences.
     */
    TextView start_date, start_time, time_notifi;
    Calendar calendar;
    /**
     * These parts of the chosen moment are the source updateDateTime builds from; a startYear of 0
     * means nothing was chosen yet, so the current time is used.
     */
    private int startYear, startMonth, startDay,
            startHour, startMinute;
    EditText editBody;
    Toolbar toolbar;
    String title;
    Bundle args;
    View dialogView;
    /**
     * Storage format of the DAT column, used both to parse a loaded entry and to format the saved
     * one, so both sides must stay the same.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ProgressDialog progressDialog;
    SharedPreferences sp;
    private DB db;
    Context context;
    RecyclerView recycler;
    Adapter adapter;
    private AdView mAdView;
    private SwitchCompat mswitch;
    /**
     * vid is the kind of entry taken from the extras; categoryId is the SPR VID value that
     * onCreate derives from it and that both directory queries filter on.
     */
    int categoryId, vid = 1;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private static final int REQUEST_CODE = 1234;

    /**
     * Broadcasts an update to every MyProvider2 widget instance so home-screen widgets redraw
     * after the activity closes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(this, com.brivovia.android.widget.MyProvider2.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), com.brivovia.android.widget.MyProvider2.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * When the new intent carries an action, vid is re-read from the extras captured in onCreate,
     * not from the new intent's extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() != null) {
            vid = args.getInt("vid");
            Log.e("new", "vid=" + args.getInt("vid"));
        }
    }

    /**
     * Stores the picked time and redraws through updateDateTime, which keeps the date part
     * unchanged.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            startHour = hour;
            startMinute = minute;
            updateDateTime();
        }
    };

    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it goes into startMonth without
     * conversion.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            updateDateTime();
        }
    };

    /**
     * names, uniqueIds and checkedFlags are parallel: index i is the same SPR row in each, and
     * refreshList rebuilds all three together.
     */
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> uniqueIds = new ArrayList<>();
    ArrayList<Boolean> checkedFlags = new ArrayList<>();
    /**
     * Ids ticked in the stored entry, split from its TITLE column; the delete and done actions use
     * them to clear the SEL flag of previously chosen rows.
     */
    String[] selectedIds = null;
    /**
     * UNIC_ID of the entry being edited; done replaces it with a new UUID for a new entry, and
     * delete uses it to find the row.
     */
    String recordId = "";
    String selectedNames = "";
    /**
     * False until the first refreshList, which is the only call that reads the stored entry; later
     * calls keep the in-memory ticks.
     */
    boolean listLoaded = false;

    /**
     * Reloads the directory list. It first saves the ids ticked now, so reloading after the
     * directory dialog changed rows keeps what the user ticked. For example, if rows A and C are
     * ticked and a row B is added, the rebuilt lists have A and C ticked and B unticked.
     */
    final void refreshList() {
        ArrayList<String> checkedIds = new ArrayList<>();
        for (int i = 0; i < uniqueIds.size(); i++) {
            if (checkedFlags.get(i)) checkedIds.add(uniqueIds.get(i));
        }
        titles.clear();
        names.clear();
        uniqueIds.clear();
        checkedFlags.clear();

        database = DatabaseManager.getInstance().openDatabase();

        // Only on the first load of an existing entry are its body, date and ticks read from MAIN,
        // so the user's edits are not reset on later reloads.
        if (args.getInt("id") != 0 && !listLoaded) {
            Cursor cursor = database.query("MAIN", null, "id= " + args.getInt("id"), null, null, null, "DAT DESC");
            if (cursor.moveToFirst()) {

                // An entry with an empty or null TITLE loads nothing, so its body, date and
                // recordId stay at their defaults.
                if (cursor.getString(cursor.getColumnIndex("TITLE")) != null
                        && cursor.getString(cursor.getColumnIndex("TITLE")).length() > 0) {
                    // Saved values end with ";" (see done), and split drops the trailing empty
                    // string, so "a;b;" gives two ids.
                    selectedIds = cursor.getString(cursor.getColumnIndex("TITLE")).split(";");
                    editBody.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
                    Date date = null;
                    try {
                        // On a parse failure, date stays null and the picker fields keep their
                        // current values.
                        date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    recordId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));

                    if (date != null) {
                        calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(date.getTime());
                        startYear = calendar.get(Calendar.YEAR);
                        startMonth = calendar.get(Calendar.MONTH);
                        startDay = calendar.get(Calendar.DAY_OF_MONTH);

                        startMinute = calendar.get(Calendar.MINUTE);
                        startHour = calendar.get(Calendar.HOUR_OF_DAY);
                    }

                    updateDateTime();
                }
            }
            cursor.close();
        }

        // Entries of vid 2 list directory rows in table order; the others sort them by NAME.
        String order = vid == 2 ? null : "NAME";
        // The first load ticks the stored ids; later loads tick the ids saved at the top of this
        // method.
        String[] selection = listLoaded ? checkedIds.toArray(new String[0]) : selectedIds;

        Cursor c = database.query("SPR", null, "DEl<>1 AND VID=" + categoryId, null, null, null, order);

        if (c.moveToFirst()) {
            do {
                // Column 1 is taken as the display name and column 3 as the unique id, matching
                // the columns that querySpr reads into SprItem.
                names.add(c.getString(1));
                uniqueIds.add(c.getString(3));

                // A linear search per row; exactly one flag is added per row, either true here or
                // false below, which keeps checkedFlags the same size as names.
                if (selection != null) {
                    boolean isExist = false;
                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i].equals(c.getString(3))) {
                            checkedFlags.add(true);
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) continue;
                }

                checkedFlags.add(false);
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // Set before the adapter is told to redraw, so any later call takes the preserving branch.
        listLoaded = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the calendar from the start fields, or from now when startYear is 0, then writes the
     * fields back. A lenient Calendar normalizes overflow, so day 31 in month index 3 (April)
     * comes back as day 1 of month index 4; seconds are always zero.
     */
    final void updateDateTime() {
        calendar = Calendar.getInstance();

        if (startYear != 0) {
            calendar.set(startYear, startMonth, startDay, startHour, startMinute, 0);
        }

        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        startMonth = calendar.get(Calendar.MONTH);
        startYear = calendar.get(Calendar.YEAR);

        startMinute = calendar.get(Calendar.MINUTE);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);

        // time_format is set in onCreate before the first call here; a null pattern would fail.
        start_time.setText(DateFormat.format(time_format, calendar));
        start_date.setText(DateFormat.format("d MMMM yyyy", calendar));
    }

    private String time_format;

    /**
     * Setup order matters: the views, the adapter and time_format must exist before updateDateTime
     * and refreshList run at the end.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_symp);
        // The shared DatabaseManager is initialized here, before any openDatabase call in this
        // class.
        DatabaseManager.initializeInstance(new DB(this));
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // A broadcast to SyncBroad with request code 8888888 and FLAG_UPDATE_CURRENT, so every
        // alarm set from here reuses and replaces the same PendingIntent.
        pendingIntent = PendingIntent.getBroadcast(context, 8888888,
                new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // The extras must contain "vid", and "id" for an existing entry; args is read throughout
        // the class.
        args = getIntent().getExtras();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        vid = args.getInt("vid");
        Log.e("vid", "vid=" + args.getInt("vid"));

        // Maps the entry kind to its SPR category: vid 2 to 4, 4 to 1, 5 to 2 (which also shows
        // the reminder controls), and any other value to 3.
        if (vid == 2) {
            title = getString(R.string.develop);
            categoryId = 4;
        } else if (vid == 4) {
            title = getString(R.string.symp);
            categoryId = 1;

        } else if (vid == 5) {
            title = getString(R.string.pill);
            categoryId = 2;
            (findViewById(R.id.ll_notifi)).setVisibility(View.VISIBLE);
        } else {
            title = getString(R.string.vacc);
            categoryId = 3;
        }
        toolbar.setTitle(title);

        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setVisibility(View.GONE);

        time_notifi = (TextView) findViewById(R.id.time_notifi);
        mswitch = (SwitchCompat) findViewById(R.id.mswitch);

        // The reminder interval defaults to 6 hours 0 minutes when the preferences are unset; the
        // same defaults are repeated wherever the keys are read.
        time_notifi.setText(getString(R.string.every) + " " + sp.getInt("pill_h", 6) + getString(R.string.h) + " " + sp.getInt("pill_min", 0) + getString(R.string.min));
        mswitch.setChecked(sp.getBoolean("pill_notifi", false));
        mswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so MyService sees the new flag when it is started
                // on the next line.
                sp.edit().putBoolean("pill_notifi", isChecked).commit();
                new MyService(Symptoms.this).execute();
            }
        });
        time_notifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.every));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                final View dialogLayout = inflater.inflate(R.layout.duration, null);
                final NumberPicker hourPicker = (NumberPicker) dialogLayout.findViewById(R.id.numberPicker);
                // The interval can be 0 to 47 hours plus 0 to 59 minutes; the two values are
                // stored as separate preference keys.
                hourPicker.setMaxValue(47);
                hourPicker.setMinValue(0);
                hourPicker.setValue(sp.getInt("pill_h", 6));
                final NumberPicker minutePicker = (NumberPicker) dialogLayout.findViewById(R.id.numberPicker2);
                minutePicker.setMaxValue(59);
                minutePicker.setMinValue(0);
                minutePicker.setValue(sp.getInt("pill_min", 0));

                builder.setView(dialogLayout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sp.edit().putInt("pill_h", hourPicker.getValue()).commit();
                                sp.edit().putInt("pill_min", minutePicker.getValue()).commit();
                                time_notifi.setText(getString(R.string.every) + " " + sp.getInt("pill_h", 6) + getString(R.string.h) + " " + sp.getInt("pill_min", 0) + getString(R.string.min));
                                new MyService(Symptoms.this).execute();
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new Adapter();
        recycler.setAdapter(adapter);

        editBody = (EditText) findViewById(R.id.body);

        // The same flag also sets the picker's 24-hour mode below, so the label and the dialog
        // agree.
        time_format = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
        start_date = (TextView) findViewById(R.id.date_start);
        start_time = (TextView) findViewById(R.id.time_start);

        start_time.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                // On devices flagged by Constants.isBrokenSamsungDevice, the pickers open with the
                // Holo light dialog theme instead of the activity's own.
                Context contextThemeWrapper = Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(Symptoms.this, android.R.style.Theme_Holo_Light_Dialog) : Symptoms.this;
                new TimePickerDialog(contextThemeWrapper,
                        timeSetListener, startHour, startMinute, DateFormat.is24HourFormat(context)).show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                Context contextThemeWrapper = Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(Symptoms.this, android.R.style.Theme_Holo_Light_Dialog) : Symptoms.this;
                new DatePickerDialog(contextThemeWrapper,
                        dateSetListener, startYear, startMonth, startDay).show();
            }
        });

        // updateDateTime runs first so the fields default to now; refreshList may then replace
        // them with the stored entry's date.
        updateDateTime();
        refreshList();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final TextView editTitles = (TextView) findViewById(R.id.edit);
        editTitles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSprDialog();
            }
        });

    }

    /**
     * Draws one checkbox per directory row from the activity's parallel lists, not from its own
     * copy.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        @Override
        public int getItemCount() {
            return names.size();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            holder.checkBox.setText(names.get(position));
            // Setting the checked state before the listener is attached stops a recycled holder's
            // old listener from toggling another row's flag.
            holder.checkBox.setChecked(checkedFlags.get(position) ? true : false);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the flag for the position captured at bind time; the lists only
                    // change in refreshList, which then calls notifyDataSetChanged, so positions
                    // stay valid.
                    checkedFlags.set(position, (checkedFlags.get(position)) ? false : true);
                }
            });
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public CheckBox checkBox;

            public MyViewHolder(View itemView) {
                super(itemView);
                checkBox = (CheckBox) itemView.findViewById(R.id.check);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_symp, parent, false);
            return new MyViewHolder(itemView);
        }
    }

    /**
     * Opens the directory editor for this category. The Cancel button and a back-press cancel both
     * call refreshList, so rows added or changed in the dialog appear in the main list.
     */
    final void showSprDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater dialogInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = dialogInflater.inflate(R.layout.dialog_list_baby, null);
        builder.setTitle(title);
        builder.setView(dialogView);

        RecyclerView rv = (RecyclerView) dialogView.findViewById(com.brivovia.android.R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(context));

        // The same sprItems list is cleared and refilled, then handed to the SprAdapter.
        sprItems = querySpr("DEL<>1 AND VID=" + categoryId, null, sprItems);
        adapter_spr = new SprAdapter(context, sprItems, database, categoryId, mDatabase);

        rv.setAdapter(adapter_spr);
        rv.setHasFixedSize(true);

        builder.setNegativeButton(context.getString(com.brivovia.android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                refreshList();
            }
        });
        // The neutral listener is null here and set on the button after show(), so pressing Add
        // does not dismiss the dialog.
        builder.setNeutralButton(context.getString(com.brivovia.android.R.string.add), null);

        ad_list = builder.show();
        ad_list.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                refreshList();
            }
        });

        Button b = ad_list.getButton(AlertDialog.BUTTON_NEUTRAL);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wantToCloseDialog = false;

                // Adds a blank directory row through the adapter, then reloads the main list so
                // the new row shows there too.
                adapter_spr.add_item("", "", 0);

                refreshList();
            }

        });
    }

    private SprAdapter adapter_spr;
    private AlertDialog ad_list;

    ArrayList<SprItem> sprItems = new ArrayList<>();

    /**
     * Fills arr in place from every SPR column 0 to 6 of the matching rows and returns the same
     * list; an empty result leaves arr empty.
     */
    public ArrayList<SprItem> querySpr(String selection, String[] selectionArgs, ArrayList<SprItem> arr) {
        arr.clear();

        database = DatabaseManager.getInstance().openDatabase();
        Cursor c = database.query("SPR", null, selection,
                selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            do {
                arr.add(new SprItem(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3), c.getInt(4), c.getInt(5), c.getInt(6)));
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return arr;
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.directory, menu);
        // A new entry (id 0) hides the second menu item.
        if (args.getInt("id") == 0) {
            menu.getItem(1).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.list:
                showSprDialog();

                break;
            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setMessage(getString(R.string.do_you_want_to_delete));
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                database = DatabaseManager.getInstance().openDatabase();

                                // Only entries of vid 2 reset SEL to 0 on their stored directory
                                // rows; UPD is set to 1 on each of them.
                                if (args.getInt("id") != 0 && selectedIds != null) {
                                    for (int i = 0; i < selectedIds.length; i++) {
                                        if (vid == 2) {
                                            ContentValues newCon = new ContentValues();
                                            newCon.put("SEL", 0);
                                            newCon.put("UPD", 1);
                                            database.update("SPR", newCon, "UNIC_ID=?", new String[]{selectedIds[i]});
                                        }
                                    }
                                }

                                // The MAIN row is changed with the values from DB.deleteRecord(),
                                // not removed with a delete statement.
                                ContentValues newValues2 = DB.deleteRecord();
                                database.update("MAIN", newValues2, "UNIC_ID=?", new String[]{recordId});
                                DatabaseManager.getInstance().closeDatabase();

                                new MyService(Symptoms.this).execute();
                                // An immediate sync alarm is set only when the device is online,
                                // sync is enabled, and premium or access is set.
                                if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false))) {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                                            pendingIntent);
                                }

                                Symptoms.this.finish();
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            }
                        });
                builder
                        .create().show();

                break;

            case R.id.done:

                // For vid 2, the stored selection is unflagged first, and the loop below flags the
                // current ticks, so rows the user unticked end with SEL 0.
                if (vid == 2 && args.getInt("id") != 0 && selectedIds != null) {

                    database = DatabaseManager.getInstance().openDatabase();

                    for (int i = 0; i < selectedIds.length; i++) {
                        try {

                            ContentValues newCon = new ContentValues();
                            newCon.put("SEL", 0);
                            newCon.put("UPD", 1);
                            database.update("SPR", newCon, "UNIC_ID=?", new String[]{selectedIds[i]});

                        } catch (Exception e) {

                        }
                    }

                    DatabaseManager.getInstance().closeDatabase();
                }
                selectedNames = "";
                // Formats with the chosen calendar; DAT gets "yyyy-MM-dd HH:mm:ss" and the epoch
                // millis go in as a separate value.
                dateFormat.setCalendar(calendar);
                Date startDate = calendar.getTime();
                String dateStart = dateFormat.format(startDate);

                database = DatabaseManager.getInstance().openDatabase();
                String idTitle = "";

                for (int i = 0; i < names.size(); i++) {
                    if (checkedFlags.get(i) == true) {
                        // Builds ids joined with a trailing ";", for example "a;b;", which
                        // refreshList splits back into the same ids.
                        idTitle += uniqueIds.get(i) + ";";
                        selectedNames += names.get(i) + "; ";
                        if (vid == 2) {
                            ContentValues newCon = new ContentValues();
                            newCon.put("SEL", 1);
                            newCon.put("UPD", 1);
                            database.update("SPR", newCon, "UNIC_ID=?", new String[]{uniqueIds.get(i)});
                        }
                    }
                }

                DatabaseManager.getInstance().closeDatabase();

                // With nothing ticked, nothing is saved and the activity stays open, although the
                // SEL reset above has already run for vid 2.
                if (!idTitle.equals("")) {

                    MyRecord in;
                    if (args.getInt("id") == 0) {
                        // A new entry gets a random UUID with its dashes removed, 32 hex
                        // characters, which is also the key later updates match on.
                        recordId = UUID.randomUUID().toString().replaceAll("-", "");
                        in = new MyRecord(0, vid, dateStart, calendar.getTimeInMillis(), idTitle, editBody.getText()
                                .toString(), "", 0, 0, 0, 0, sp.getString("select", ""),
                                recordId, 0, Constants.android_id, 1);
                    } else {
                        in = new MyRecord(args.getInt("id"), vid, dateStart, calendar.getTimeInMillis(),
                                idTitle, editBody.getText().toString(), "", 0, 0, 0,
                                0, sp.getString("select", ""), recordId, 0, Constants.android_id, 1);
                    }

                    database = DatabaseManager.getInstance().openDatabase();
                    ContentValues newValues = DB.getContent(in);

                    // New entries are inserted; existing ones are updated by UNIC_ID, not by the
                    // numeric id.
                    if (args.getInt("id") == 0) {
                        database.insert("MAIN", null, newValues);
                    } else {
                        database.update("MAIN", newValues, "UNIC_ID=?", new String[]{in.unic_id});
                    }
                    DatabaseManager.getInstance().closeDatabase();

                    if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false))) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                                pendingIntent);
                    }
                    finish();
                }
                // MyService restarts on every done press, whether or not an entry was saved.
                new MyService(this).execute();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
