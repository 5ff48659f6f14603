/*
 * Lets the user create, edit or delete one bath entry, made of a temperature, a note, a date and
 * time, and a hair-washed flag. onCreate loads the entry whose UNIC_ID arrives in the "ids" extra,
 * if there is one, into the views. The pickers and updateDisplay keep the selected* fields, the
 * calendar and the two labels in step. The save action writes everything back to the MAIN table,
 * and the delete action marks the row through DB.deleteRecord. After either write a sync broadcast
 * may be scheduled, and closing the screen asks the widgets to redraw.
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Bath extends NewBaseDriveActivity {
	Bundle extras;
	/**
	 * Stays empty until onCreate reads it from the loaded row or the save action generates one;
	 * update and delete match rows by it.
	 */
	String recordId ="";
	Context context;
	Toolbar toolbar;
	EditText description;
	private View rootView;
	/**
	 * The selected* fields hold the picked date and time, with the month zero-based as in
	 * Calendar; a year of 0 tells updateDisplay that nothing has been picked yet.
	 */
	private int selectedYear;
	private int selectedDay;
	private int selectedMonth;
	private SQLiteDatabase database;
	private ImageView emojiButton;
	private SprAdapter sprAdapter;
	private int selectedHour;
	private Symptoms.Adapter adapter;
	private int selectedMinute;
	/**
	 * Rebuilt on every updateDisplay call; the save action reads the date and millis it writes
	 * from this object.
	 */
	Calendar calendar;
	private String timeFormat;
	private CheckBox hairCheck;
	/**
	 * Always holds Celsius by the time a record is built, whatever unit the field showed.
	 */
	float temperature;
	private AdView mAdView;
	private TextView startDateView;
	private TextView startTimeView;
	private AlarmManager alarmManager;
	private DB db;
	TextView unitLabel;
	private SharedPreferences prefs;
	private PendingIntent pendingIntent;
	private AlertDialog alertDialog;

	/**
	 * Layout of the DAT column text, used both to parse loaded rows and to format saved ones.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bath);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		context = this;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context, SyncBroad.class);
		// A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
		// a new alarm replaces any pending one instead of stacking.
		pendingIntent = PendingIntent.getBroadcast(context, 8888888, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		extras = getIntent().getExtras();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		toolbar.setTitle(getString(R.string.bath));
		// Must run before any DatabaseManager.getInstance call below; each openDatabase that
		// follows is paired with a closeDatabase.
		DatabaseManager.initializeInstance(new DB(this));
		description = (EditText) findViewById(R.id.body);
		// "kk" shows hours 1 to 24, while "hh:mm a" shows 12-hour time with AM/PM.
		timeFormat = android.text.format.DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";
		// Prefills 37 °C, converted and rounded to one decimal when "unit_t" is 1, the setting
		// under which the unit label shows Fahrenheit.
		if (prefs.getInt("unit_t", 0) == 1) {
			((EditText) findViewById(R.id.val)).setText(Converter.round1(Converter.celToFar(37)) + "");
		}
		else
		((EditText) findViewById(R.id.val)).setText(Converter.round1(37) + "");
		startDateView = (TextView) findViewById(R.id.date_start);
		startTimeView = (TextView) findViewById(R.id.time_start);
		startTimeView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The dialog opens on the currently selected time, and timeSetListener stores the
				// choice.
				new TimePickerDialog(Bath.this, timeSetListener, selectedHour, selectedMinute, android.text.format.DateFormat.is24HourFormat(context)).show();
			}
		});
		startDateView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new DatePickerDialog(Bath.this, dateSetListener, selectedYear, selectedMonth, selectedDay).show();
			}
		});
		hairCheck = (CheckBox) findViewById(R.id.hair);
		database = DatabaseManager.getInstance().openDatabase();
		// An empty "ids" extra means a new record, so nothing is loaded and the defaults stay.
		if (!extras.getString("ids").equals("")){
		// Sorted by DAT descending, so if several rows share the id, the newest one is read.
		Cursor cursor = database.query("MAIN", null, "UNIC_ID = ?", new String[]{extras.getString("ids")}, null, null, "DAT DESC" );
		if (cursor.moveToFirst()) {
			if (prefs.getInt("unit_t", 0) == 1) {
				((EditText) findViewById(R.id.val)).setText(Converter.round1(Converter.celToFar(cursor.getFloat(cursor.getColumnIndex("WE")))) + "");
			}
			else {
				((EditText) findViewById(R.id.val)).setText(Converter.round1(cursor.getFloat(cursor.getColumnIndex("WE"))) + "");
			}
			description.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
			Date date = null;
			try {
				// If parsing fails, date stays null, the selected* fields stay 0, and
				// updateDisplay then shows the current time.
				date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			recordId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
			if (date!=null) {
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(date.getTime());
				selectedYear = calendar.get(Calendar.YEAR);
				selectedMonth = calendar.get(Calendar.MONTH);
				selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
				selectedMinute = calendar.get(Calendar.MINUTE);
				selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
			}
			updateDisplay();
			// The TOOTH column stores the hair-washed flag as 1 or 0.
			if (cursor.getInt(cursor.getColumnIndex("TOOTH")) == 1) {
				hairCheck.setChecked(true);
			}
			else
				hairCheck.setChecked(false);
		}
			cursor.close();
	}
	DatabaseManager.getInstance().closeDatabase();
	// For a new record this fills the fields and labels with the current date and time; for a
	// loaded one it redraws the same values.
	updateDisplay();
	unitLabel = (TextView) findViewById(R.id.unit);
		if (prefs.getInt("unit_t", 0) == 1) {
			unitLabel.setText(context.getString(R.string.f));
		} else
			unitLabel.setText(context.getString(R.string.c));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
		// For a new record the first menu item is hidden, since there is no stored row yet.
		if (extras.getString("ids").equals(""))
			menu.getItem(0).setVisible(false);
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.clearTextLineCache();
		// Sends APPWIDGET_UPDATE to MyProvider2 with all of its widget ids, so every placed widget
		// redraws with the changed data.
		final Intent myIntent = new Intent(this, MyProvider2.class);
		myIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
		int[] ids = manager.getAppWidgetIds(new ComponentName(getApplication(), MyProvider2.class));
		myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(myIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// finish() does not return here, so Home still falls through to the super call at the end.
		if (id == android.R.id.home) finish();
		if ((id == R.id.done)) {
			// calendar holds the moment built by the last updateDisplay call; the same instant is
			// saved both as text and as millis.
			dateFormat.setCalendar(calendar);
			Date date = calendar.getTime();
			String formattedDate = dateFormat.format(date);
			int hairWashed = 0;
			try {
				// A comma decimal is accepted, so "37,5" becomes "37.5" and then 37.5.
				temperature = Float.parseFloat(((EditText) findViewById(R.id.val)).getText().toString().trim().replace(",", "."));
			} catch (Exception e) {
				// An empty field saves the 36.6 °C default, given in the unit shown, so the
				// conversion below brings it back to Celsius.
				temperature = prefs.getInt("unit_t", 0) == 1 ? Converter.celToFar(36.6f) : 36.6f;
			}
		// A value typed in Fahrenheit is turned back into Celsius here, so the stored WE value is
		// always in Celsius.
		if (prefs.getInt("unit_t", 0) == 1) {
				temperature = Converter.farToCel(temperature);
		}
			if (hairCheck.isChecked())
				hairWashed = 1;
			MyRecord new_item;
			// A new record gets row id 0 and a fresh recordId; an edit keeps the "id" extra and
			// the recordId read in onCreate.
			if (extras.getString("ids").equals("")) {
				// A random UUID with its hyphens removed, leaving 32 hex characters.
				recordId = UUID.randomUUID().toString().replaceAll("-", "");
				new_item = new MyRecord(0, 17, formattedDate, calendar.getTimeInMillis(), "", description.getText().toString(), "",  0, temperature, 0,
						hairWashed, prefs.getString("select", ""), recordId, 0, Constants.android_id, 1);
			} else {
				new_item = new MyRecord(extras.getInt("id"), 17, formattedDate, calendar.getTimeInMillis(), "", description.getText().toString(),"",  0, temperature, 0,
				hairWashed, prefs.getString("select", ""), recordId, 0 , Constants.android_id, 1);
			}
			database = DatabaseManager.getInstance().openDatabase();
			ContentValues cv = DB.getContent(new_item);
			// The same "ids" test picks insert for a new record, or update of the row whose
			// UNIC_ID equals the record's unic_id.
			if (extras.getString("ids").equals(""))
				database.insert("MAIN", null, cv);
			else
				database.update("MAIN", cv, "UNIC_ID=?", new String[]{new_item.unic_id});
			DatabaseManager.getInstance().closeDatabase();
			// A sync is triggered only when the device is online, "sync" is on, and "premium" or
			// "access" is true; the alarm is set for the current time, so SyncBroad fires at once.
			if (isDeviceOnline() == true && prefs.getBoolean("sync", false) == true && (prefs.getBoolean("premium", false) == true || prefs.getBoolean("access", false) == true)) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
			}
			finish();
			return true;
		}
		// Deletion waits for the user to confirm in a dialog; Cancel does nothing and leaves the
		// screen open.
		if ((id == R.id.delete)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.do_you_want_to_delete));
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					database = DatabaseManager.getInstance().openDatabase();
					// The row is not removed; it is updated with the values from DB.deleteRecord,
					// matched by recordId.
					ContentValues cv = DB.deleteRecord();
					database.update("MAIN", cv, "UNIC_ID=?", new String[]{recordId});
					DatabaseManager.getInstance().closeDatabase();
					// The same sync rule as for saving applies, so a sync can pass on the
					// deletion.
					if (isDeviceOnline() == true && prefs.getBoolean("sync", false) == true && (prefs.getBoolean("premium", false) == true || prefs.getBoolean("access", false) == true)) {
						alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
					}
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the record named by "ids" into the value, note, date and checkbox views, following the
	 * same steps as onCreate and opening and closing the database around the query.
	 */
	private void load() {
		database = DatabaseManager.getInstance().openDatabase();
		if (!extras.getString("ids").equals("")){
			Cursor cursor = database.query("MAIN", null, "UNIC_ID = ?", new String[]{extras.getString("ids")}, null, null, "DAT DESC" );
		if (cursor.moveToFirst()) {
			if (prefs.getInt("unit_t", 0) == 1) {
				((EditText) findViewById(R.id.val)).setText(Converter.round1(Converter.celToFar(cursor.getFloat(cursor.getColumnIndex("WE")))) + "");
			}
			else {
				((EditText) findViewById(R.id.val)).setText(Converter.round1(cursor.getFloat(cursor.getColumnIndex("WE"))) + "");
			}
			description.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
			Date date = null;
			try {
				date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			recordId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
			if (date!=null) {
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(date.getTime());
				selectedYear = calendar.get(Calendar.YEAR);
				selectedMonth = calendar.get(Calendar.MONTH);
				selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
				selectedMinute = calendar.get(Calendar.MINUTE);
				selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
			}
			updateDisplay();
			if (cursor.getInt(cursor.getColumnIndex("TOOTH")) == 1) {
				hairCheck.setChecked(true);
			}
			else
				hairCheck.setChecked(false);
		}
		cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// Each picker callback stores its result in the selected* fields and then calls
		// updateDisplay, so the calendar and labels follow the choice.
		@Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) { selectedHour = hourOfDay; selectedMinute = minute; updateDisplay(); }
	};

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { selectedYear = year; selectedMonth = monthOfYear; selectedDay = dayOfMonth; updateDisplay(); }
	};

	/**
	 * Starts from the current time and overrides it with the selected fields once a year is set.
	 * It then copies the result back into the fields and formats both labels. For example, on a
	 * new record the first call sees year 0, keeps the current time, and the fields then take that
	 * time.
	 */
	final void updateDisplay() { calendar = Calendar.getInstance();
		if (selectedYear!=0) {
			// Seconds are set to 0, so the saved text ends in ":00".
			calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
		}
		// Reading the fields back from the lenient Calendar keeps them equal to what it actually
		// holds; for example, day 31 set in a 30-day month rolls over to the first of the next
		// month.
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		selectedMonth = calendar.get(Calendar.MONTH);
		selectedYear = calendar.get(Calendar.YEAR);
		selectedMinute = calendar.get(Calendar.MINUTE);
		selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
		startTimeView.setText(android.text.format.DateFormat.format(timeFormat, calendar));
		// The date label shows the day, the full month name and the year, for example "5 March"
		// followed by the year.
		startDateView.setText(android.text.format.DateFormat.format("d MMMM yyyy", calendar));

	}

	ArrayList<SprItem>sprItems = new ArrayList<>();

}
