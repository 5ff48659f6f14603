/*
 * Records one timed walk entry for the child chosen in the "select" preference, as a row in the
 * MAIN table whose TITLE column holds a MyRecordTrackSleep serialised with Gson. refresh() finds
 * the views, wires the buttons and pickers, then loads either the row named by the "ids" extra or
 * the newest row whose compleat flag is 0, resuming the chronometer if that row was saved while
 * running. The start fields (SY, SM, SD, SH, SMin), the end fields, durationMillis, running and
 * unicId are shared by all handlers; once unicId is set, every later write updates that same row.
 * saveRecord stores in-progress state with a proc flag, while finish_ses stores the finished entry
 * and closes the screen. After a write, a NotifiStroll is created, and a sync broadcast may be
 * scheduled for the current moment.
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
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.NewBaseDriveActivity;
import com.brivovia.android.NotifiSleep;
import com.brivovia.android.NotifiStroll;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;
import com.brivovia.android.widget.MyProvider2;
import com.brivovia.android.widget.WidgetStroll;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Stroll extends NewBaseDriveActivity {
	public static int stat;
	Chronometer timer;
	/**
	 * Elapsed-realtime reading taken each time the chronometer is stopped.
	 */
	long stopElapsed;
	String babyId;
	int hours;
	int minutes;
	int seconds;
	int endDay;
	int endMonth;
	int endYear;
	int endMinute;
	int endHour;
	/**
	 * Wall-clock milliseconds of the start and end currently shown; every picker listener
	 * validates against these two values.
	 */
	long startMillis;
	long endMillis;
	Toolbar toolbar;
	Menu menu;
	MenuItem saveItem;
	MyRecordTrackSleep trackRecord;
	boolean initialized = false;
	SQLiteDatabase database;
	boolean useTimer = true;
	boolean running = false;
	boolean saving = false;
	boolean chronoActive = false;
	boolean timerSynced = false;
	boolean enabled = true;
	private LinearLayout left_but;
	private LinearLayout right_but;
	LinearLayout playButton;
	private AutoCompleteTextView comm;
	long baseMillis = 0;
	long lastMillis = 0;
	private long mLastStopTime;
	/**
	 * Total walk length in milliseconds. Chronometer ticks, the duration dialog and the pickers
	 * overwrite it, and each save stores it in the record.
	 */
	long durationMillis = 0;
	private TextView start_time;
	private TextView end_time;
	private TextView start_date;
	private TextView end_date;
	/**
	 * Shared formatter for the stored start, start_last and end strings; saveRecord and finish_ses
	 * swap its calendar before formatting.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Empty means no row exists yet, and the first save then generates a key. Otherwise it is the
	 * UNIC_ID used to match updates.
	 */
	String unicId = "";
	/**
	 * Start date and time parts. SY == 0 means no start is held yet, so updateStartTime falls back
	 * to the current minute.
	 */
	private int SY;
	private int SM;
	private int SD;
	private int SMin;
	private int SH;
	/**
	 * Value of column 0 of the loaded row, passed as the record id when MyRecord is rebuilt for an
	 * update.
	 */
	private int id_rec = 0;
	long lastTick = 0;
	private String time_format;
	Context context;
	private Bundle extras;
	private AdView mAdView;
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	SharedPreferences prefs;
	private Gson gson;
	/**
	 * Gson type token used to turn TITLE JSON back into a MyRecordTrackSleep.
	 */
	Type recordType;
	boolean completed = true;
	/**
	 * Sets up the toolbar and quits at once when the launch extras carry action 1. Otherwise it
	 * reads the target row key, prepares the database manager, the sync alarm and preferences, may
	 * prompt about the widget, and builds the screen through refresh(). The launch intent is
	 * expected to carry extras.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stroll);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.stroll));

		gson = new Gson();
		recordType = new TypeToken<MyRecordTrackSleep>() {
		}.getType();
		extras = getIntent().getExtras();
		// Closing here happens before any view lookup or database work, so nothing else in
		// onCreate runs.
		if (extras.getInt("action") == 1) {
			finish();
			return;
		}

		// The "ids" extra chooses an existing row. An empty string starts a new entry.
		unicId = extras.getString("ids");
		context = this;
		DatabaseManager.initializeInstance(new DB(context));
		alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// One broadcast to SyncBroad is reused for every sync request. FLAG_UPDATE_CURRENT keeps a
		// single pending intent for this request code.
		pendingIntent = PendingIntent.getBroadcast(context, 8888888, new Intent(context, SyncBroad.class), PendingIntent.FLAG_UPDATE_CURRENT);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The counter defaults to 4, so the first opening stores 5, 5 % 5 == 0 and the prompt
		// shows. It then shows on every fifth opening until OK stores widget=true.
		int co = prefs.getInt("count_w", 4);
		co++;
		prefs.edit().putInt("count_w", co).commit();
		if (co % 5 == 0) {
			if (!prefs.getBoolean("widget", false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.widget_title));
				builder.setMessage(getString(R.string.widget_descr));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putBoolean("widget", true).commit();
					}
				});
				// Remind later only dismisses the dialog. The counter keeps rising, so the prompt
				// returns five openings later.
				builder.setNegativeButton(getString(R.string.remind_later), new DialogInterface.OnClickListener() {

					
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create().show();
			}
		}
		// Every query for the newest entry filters BABY_ID on this value.
		babyId = prefs.getString("select", "");
		refresh();
	}

	/**
	 * The first item of the save2 menu is kept in saveItem and hidden while no row exists. The
	 * play button makes it visible once a row is written. If refresh() already loaded a row and
	 * set unicId, the item stays visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.save2, menu);
		saveItem = menu.getItem(0);
		if (unicId.equals("")) {
			menu.getItem(0).setVisible(false);
		}

		this.menu = menu;
		return true;
	}

	/**
	 * Asks every MyProvider2 widget instance to redraw by sending APPWIDGET_UPDATE with all of
	 * their ids.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent(this, MyProvider2.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager awm = AppWidgetManager.getInstance(getApplication());
		ComponentName cn = new ComponentName(getApplication(), MyProvider2.class);
		int[] ids = awm.getAppWidgetIds(cn);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}

	/**
	 * Rebuilds listeners and reloads stored state. The new intent's extras are not read, so unicId
	 * keeps its current value.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refresh();
	}

	/**
	 * Handles the toolbar. Home closes the screen. Delete confirms and then updates the row. Done
	 * saves the finished entry through finish_ses.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.delete: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.do_you_want_to_delete));
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						database = DatabaseManager.getInstance().openDatabase();
						// The row is updated, not removed, using the values DB.deleteRecord
						// supplies, matched by UNIC_ID.
						ContentValues values = DB.deleteRecord();
						database.update("MAIN", values, "UNIC_ID=?", new String[]{unicId});
						DatabaseManager.getInstance().closeDatabase();
						new NotifiStroll(context, durationMillis, false, unicId, 0, prefs.getString("select", ""));
						// A sync runs only when the device is online, the "sync" preference is on,
						// and either premium or access is true. The alarm is set for the current
						// time, so it fires right away.
						if (isDeviceOnline()) {
							if (prefs.getBoolean("sync", false)) {
								if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
									alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
								}
							}
						}
						finish();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.create().show();
				break;
			}
			case R.id.done: {
				// finish_ses already calls finish(). The sync request below still runs because
				// finish() only schedules the close.
				finish_ses();
				if (isDeviceOnline()) {
					if (prefs.getBoolean("sync", false)) {
						if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
							alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
						}
					}
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks in the shared Constants field that this screen has resumed.
		Constants.stroll_stat = 1;
	}

	@Override
	public void onStop() {
		// Before the activity stops, all WidgetStroll instances get an update broadcast so they
		// reflect the latest state.
		Intent intent = new Intent(this, WidgetStroll.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager awm = AppWidgetManager.getInstance(getApplication());
		ComponentName cn = new ComponentName(getApplication(), WidgetStroll.class);
		int[] ids = awm.getAppWidgetIds(cn);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		this.sendBroadcast(intent);
		super.onStop();
	}

	/**
	 * Looks up views, pauses any running chronometer, and attaches all listeners. It then loads
	 * either the row for unicId or, when unicId is empty, the newest unfinished row for babyId. It
	 * ends by redrawing the duration and keeping the keyboard hidden. It runs on create and on
	 * every new intent.
	 */
	public void refresh() {
		right_but = (LinearLayout) findViewById(R.id.right_button);
		left_but = (LinearLayout) findViewById(R.id.left_button);
		comm = (AutoCompleteTextView) findViewById(R.id.autotext);
		timer = (Chronometer) findViewById(R.id.chron_l);
		start_time = (TextView) findViewById(R.id.time_start);
		end_time = (TextView) findViewById(R.id.time_end);
		start_date = (TextView) findViewById(R.id.date_start);
		end_date = (TextView) findViewById(R.id.date_end);
		// This runs before playButton is looked up below. stop_left only touches playButton when
		// running is true, which it is not on the first call.
		stop_left();

		// While running, this first ends the walk at the current moment: it stamps the end fields,
		// saves with proc 0, pauses and notifies. It then always opens a dialog to set the total
		// duration, with hours 0–23 and minutes 0–59.
		left_but.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (running) {

					((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
					Calendar calendar = Calendar.getInstance();

					endMillis = calendar.getTimeInMillis();
					endDay = calendar.get(Calendar.DAY_OF_MONTH);
					endMonth = calendar.get(Calendar.MONTH);
					endYear = calendar.get(Calendar.YEAR);
					endMinute = calendar.get(Calendar.MINUTE);
					endHour = calendar.get(Calendar.HOUR_OF_DAY);
					end_time.setText(DateFormat.format(time_format, calendar));
					end_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
					running = false;
					saveRecord(0);
					((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
					playButton.setBackgroundResource(R.drawable.round_button_play);
					timer.stop();
					new NotifiStroll(context, durationMillis, true, unicId, 0, prefs.getString("select", ""));
					stopElapsed = SystemClock.elapsedRealtime();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(context.getString(R.string.duration));
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.duration, null);
				final NumberPicker hoursPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
				hoursPicker.setMaxValue(23);
				hoursPicker.setMinValue(0);
				// Whole hours in the current duration, e.g. 5,400,000 ms / 3,600,000 gives 1.
				int h = (int) (durationMillis / (1000 * 60 * 60));
				int m = (int) (durationMillis - (hours * (1000 * 60 * 60))) / (1000 * 60);
				hoursPicker.setValue(h);
				final NumberPicker minutesPicker = (NumberPicker) view.findViewById(R.id.numberPicker2);
				minutesPicker.setMaxValue(59);
				minutesPicker.setMinValue(0);
				minutesPicker.setValue(m);
				builder.setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					
					public void onClick(DialogInterface dialog, int id) {

						// The new duration is accepted only if it fits between start and end. With
						// start 10:00 and end 11:00 (3,600,000 ms), 0 h 45 (2,700,000) is
						// accepted, but 1 h 30 (5,400,000) shows the fact_err toast.
						if (!(((endMillis - startMillis) < (1000 * 60 * 60 * hoursPicker.getValue()) + (1000 * 60 * minutesPicker.getValue())))) {
							durationMillis = hoursPicker.getValue() * (1000 * 60 * 60) + minutesPicker.getValue() * (1000 * 60);
							// Marks that the chronometer base no longer matches durationMillis;
							// startTimer sets it back to true.
							timerSynced = false;
							showDuration(durationMillis);
						} else {
							Toast.makeText(Stroll.this, getString(R.string.fact_err), Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create();
				builder.show();
			}
		});
		// The 12-hour pattern is the default, and kk:mm is used when the device is set to 24-hour
		// time. It must be set before updateStartTime and updateEndTime below, which format with
		// it.
		time_format = "hh:mm a";

		if (DateFormat.is24HourFormat(context)) {
			time_format = "kk:mm";
		}

		// On a first load SY and endYear are 0, so both labels show the current minute.
		updateStartTime();
		updateEndTime();

		// Each picker opens at the held start or end values. The listeners below decide whether
		// the choice is kept.
		start_time.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new TimePickerDialog(Stroll.this, startTimeListener, SH, SMin, DateFormat.is24HourFormat(context)).show();

			}
		});
		end_time.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new TimePickerDialog(Stroll.this, endTimeListener, endHour, endMinute, DateFormat.is24HourFormat(context)).show();

			}
		});
		start_date.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new DatePickerDialog(Stroll.this, startDateListener, SY, SM, SD).show();
			}
		});
		end_date.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new DatePickerDialog(Stroll.this, endDateListener, endYear, endMonth, endDay).show();
			}
		});

		// Placeholder text only; showDuration at the end of refresh overwrites it.
		timer.setText("0 " + context.getString(R.string.min));

		timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

			public void onChronometerTick(Chronometer chronometer) {
				// startTimer sets the base to now minus durationMillis, so elapsed time here keeps
				// counting from the previous total when a walk resumes.
				long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
				durationMillis = elapsedMillis;
				showDuration(elapsedMillis);
			}
		});
		playButton = (LinearLayout) findViewById(R.id.play_l);
		playButton.setOnClickListener(new View.OnClickListener() {


			
			// Toggles the walk. When idle, it checks for overlap, saves with proc 1 and starts the
			// chronometer. When running, it redraws the end, saves with proc 0, pauses and
			// notifies.
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
				if (useTimer) {
					if (!running) {
						try {
							// saveItem exists only after the options menu has been built. Any
							// exception here is ignored so the start still proceeds.
							saveItem.setVisible(true);
						} catch (Exception e) {

						}
						database = DatabaseManager.getInstance().openDatabase();
						// Finds undeleted rows of this kind for the child with TIMESTAMP at or
						// after the start. A start is allowed when none match, or when exactly one
						// matches and unicId is already set. Two or more matches, or one match for
						// a new entry, show the overlap toast instead.
						Cursor cursor = database.query("MAIN", null, "VID=16 AND DEL<>1 AND BABY_ID=? AND TIMESTAMP>=? ", new String[]{babyId, ""+startMillis}, null,
						                               null, "TIMESTAMP");
						// refuse to start when another stroll record overlaps the start time
						if (cursor.getCount() < 2 && (!unicId.equals("") || cursor.getCount() != 1)) {
							// The save comes before the timer start so the row holds proc 1 and a
							// start_last of now. refresh later adds the time since start_last to
							// the stored duration.
							saveRecord(1);
							startTimer();
							new NotifiStroll(context, durationMillis, true, unicId, 1, prefs.getString("select", ""));
						} else {
							Toast.makeText(Stroll.this, getString(R.string.activity_perecrivaet), Toast.LENGTH_LONG).show();
						}
						cursor.close();
						DatabaseManager.getInstance().closeDatabase();
					} else {
						((LinearLayout) findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
						// Redraws the end labels from the held end fields, or from the current
						// minute if none are held yet.
						updateEndTime();
						running = false;
						saveRecord(0);
						((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
						playButton.setBackgroundResource(R.drawable.round_button_play);
						timer.stop();
						new NotifiStroll(context, durationMillis, true, unicId, 0, prefs.getString("select", ""));
						stopElapsed = SystemClock.elapsedRealtime();
					}
				} else {
					startTimer();
				}
			}
		});

		// Finds the UNIC_ID of the newest row for this child by TIMESTAMP whose TITLE is not
		// empty. s stays empty when there is no such row, and it is compared with unicId further
		// down.
		database = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = database.query("MAIN", null, "VID=16 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null, "TIMESTAMP");
		String s = "";
		if (cursor.moveToLast()) {
			if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
				s = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		// With a key given, that exact row is loaded whether or not it is finished.
		if (!unicId.equals("")) {
			database = DatabaseManager.getInstance().openDatabase();
			cursor = database.query("MAIN", null, " UNIC_ID=?", new String[]{unicId}, null, null, "TIMESTAMP");
			if (cursor.moveToFirst()) {
				unicId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
				if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
					// start and start_last are stored as yyyy-MM-dd HH:mm:ss. If parsing fails,
					// the error is logged and the date stays null, so the start fields keep their
					// previous values.
					trackRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), recordType);
					Date date1 = null;
					Date date2 = null;
					try {
						date1 = dateFormat.parse(trackRecord.start);
						if (!trackRecord.start_last.equals("")) {
							date2 = dateFormat.parse(trackRecord.start_last);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The duration accumulated as of the last save.
					durationMillis = trackRecord.left;
					if (date1 != null) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date1.getTime());
						SY = calendar.get(Calendar.YEAR);
						SM = calendar.get(Calendar.MONTH);
						SD = calendar.get(Calendar.DAY_OF_MONTH);
						SMin = calendar.get(Calendar.MINUTE);
						SH = calendar.get(Calendar.HOUR_OF_DAY);
					}
					updateStartTime();
					Date date3 = new Date();
					// proc 1 means the walk was running when last saved, so the time since
					// start_last is added. For example, 600,000 ms stored with start_last
					// 12:00:00, opened at 12:05:00, gives 900,000 ms, and the chronometer resumes
					// from there.
					if (trackRecord.proc == 1) {
						if (!trackRecord.start_last.equals("") && date2 != null) {
							durationMillis = durationMillis + date3.getTime() - date2.getTime();
							stop_left();
							startTimer();
							new NotifiStroll(context, durationMillis, true, unicId, 1, prefs.getString("select", ""));
						}
					} else {
						(findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
						(findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
					}
					if (trackRecord.compleat == 1) {

						completed = true;
					}
					Calendar calendar = Calendar.getInstance();
					// A positive l_end means an end time was stored. Otherwise the end shown
					// defaults to now.
					if (trackRecord.l_end > 0) {
						try {
							calendar.setTimeInMillis(dateFormat.parse(trackRecord.end).getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					endMillis = calendar.getTimeInMillis();
					endDay = calendar.get(Calendar.DAY_OF_MONTH);
					endMonth = calendar.get(Calendar.MONTH);
					endYear = calendar.get(Calendar.YEAR);
					endMinute = calendar.get(Calendar.MINUTE);
					endHour = calendar.get(Calendar.HOUR_OF_DAY);
					end_time.setText(DateFormat.format(time_format, calendar));
					end_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
					comm.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
					// Column 0 of the row is kept as the record id for later updates.
					id_rec = cursor.getInt(0);
					// When the loaded row is not the newest for this child, the play button is
					// hidden, so only the newest entry can be restarted.
					if (!s.equals(unicId)) {
						(findViewById(R.id.play_l)).setVisibility(View.GONE);
					}
				}
			}
			cursor.close();
		} else {
			database = DatabaseManager.getInstance().openDatabase();
			cursor = database.query("MAIN", null, "VID=16 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null, "TIMESTAMP");
			if (cursor.moveToLast()) {
				if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
					trackRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), recordType);
					if (trackRecord.compleat == 0) {
						unicId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
						Date date1 = null;
						Date date2 = null;
						try {
							date1 = dateFormat.parse(trackRecord.start);
							if (!trackRecord.start_last.equals("")) {
								date2 = dateFormat.parse(trackRecord.start_last);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						durationMillis = trackRecord.left;
						if (date1 != null) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(date1.getTime());
							SY = calendar.get(Calendar.YEAR);
							SM = calendar.get(Calendar.MONTH);
							SD = calendar.get(Calendar.DAY_OF_MONTH);
							SMin = calendar.get(Calendar.MINUTE);
							SH = calendar.get(Calendar.HOUR_OF_DAY);
						}
						updateStartTime();
						Date date3 = new Date();
						if (trackRecord.proc == 1) {
							if (!trackRecord.start_last.equals("") && date2 != null) {
								durationMillis = durationMillis + date3.getTime() - date2.getTime();
								stop_left();
								startTimer();
								new NotifiStroll(context, durationMillis, true, unicId, 1, prefs.getString("select", ""));
							}
						} else {
							(findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
							(findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
						}
						// For an unfinished entry the end is always set to the current moment.
						Calendar calendar = Calendar.getInstance();
						endMillis = calendar.getTimeInMillis();
						endDay = calendar.get(Calendar.DAY_OF_MONTH);
						endMonth = calendar.get(Calendar.MONTH);
						endYear = calendar.get(Calendar.YEAR);
						endMinute = calendar.get(Calendar.MINUTE);
						endHour = calendar.get(Calendar.HOUR_OF_DAY);
						end_time.setText(DateFormat.format(time_format, calendar));
						end_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
						comm.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
						id_rec = cursor.getInt(0);
					}
				}
			}
			cursor.close();
		}
		// Pairs with the openDatabase call made in whichever branch ran above.
		DatabaseManager.getInstance().closeDatabase();
		showDuration(durationMillis);
		// Keeps the soft keyboard closed when the window gains focus, until the comment field is
		// tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Writes the finished entry and closes the screen. The end is the current moment if the walk
	 * is still running, otherwise the held end fields. Unlike saveRecord, it passes the end string
	 * and time, proc 0, and 1 as the final argument.
	 */
	private void finish_ses() {
		Calendar calendar_start = Calendar.getInstance();
		// The five-argument set leaves the seconds and milliseconds of the current time in place,
		// whereas saveRecord zeroes the seconds.
		calendar_start.set(SY, SM, SD, SH, SMin);
		dateFormat.setCalendar(calendar_start);
		String s_start = dateFormat.format(calendar_start.getTime());
		long l_start = calendar_start.getTimeInMillis();
		Calendar calendar_end;
		if (running) {
			calendar_end = Calendar.getInstance();
		} else {
			calendar_end = calendar_start;
			calendar_end.set(endYear, endMonth, endDay, endHour, endMinute);
		}
		dateFormat.setCalendar(calendar_end);
		String s_end = dateFormat.format(calendar_end.getTime());
		long l_end = calendar_end.getTimeInMillis();
		database = DatabaseManager.getInstance().openDatabase();
		if (unicId.equals("")) {
			// A new key is a random UUID with its hyphens stripped, leaving 32 hex digits.
			unicId = UUID.randomUUID().toString().replaceAll("-", "");
			MyRecordTrackSleep mood = new MyRecordTrackSleep(0L, s_start, l_start, s_end, l_end, durationMillis, 0, s_start, 1);
			// A new row is inserted with record id 0. The comment field text is passed alongside
			// the JSON, which is the text refresh later shows from DESCR.
			ContentValues values = DB.getContent(new MyRecord(0, 16, s_start, l_start, gson.toJson(mood), comm.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), unicId, 0, Constants.android_id, 1));
			database.insert("MAIN", null, values);
			trackRecord = mood;
		} else {
			MyRecordTrackSleep mood = new MyRecordTrackSleep(0L, s_start, l_start, s_end, l_end, durationMillis, 0, s_start, 1);
			MyRecord myRecord = new MyRecord(id_rec, 16, s_start, l_start, gson.toJson(mood), comm.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), unicId, 0, Constants.android_id, 1);
			ContentValues values = DB.getContent(myRecord);
			// Updates are matched by UNIC_ID, not by id_rec.
			database.update("MAIN", values, "UNIC_ID=?", new String[]{myRecord.unic_id});
		}
		DatabaseManager.getInstance().closeDatabase();
		new NotifiStroll(context, durationMillis, false, unicId, 0, prefs.getString("select", ""));
		finish();
	}

	/**
	 * Repeats the no-key branch of refresh: it reloads the newest unfinished row for this child,
	 * resumes it if it was running, and sets the end to now.
	 */
	private void load() {
		database = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = database.query("MAIN", null, "VID=16 AND DEL<>1 AND BABY_ID=?", new String[]{babyId}, null, null, "TIMESTAMP");
		if (cursor.moveToLast()) {
			if (!cursor.getString(cursor.getColumnIndex("TITLE")).equals("")) {
				trackRecord = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), recordType);
				if (trackRecord.compleat == 0) {
					unicId = cursor.getString(cursor.getColumnIndex("UNIC_ID"));
					Date date1 = null;
					Date date2 = null;
					try {
						date1 = dateFormat.parse(trackRecord.start);
						if (!trackRecord.start_last.equals("")) {
							date2 = dateFormat.parse(trackRecord.start_last);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					durationMillis = trackRecord.left;
					if (date1 != null) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date1.getTime());
						SY = calendar.get(Calendar.YEAR);
						SM = calendar.get(Calendar.MONTH);
						SD = calendar.get(Calendar.DAY_OF_MONTH);
						SMin = calendar.get(Calendar.MINUTE);
						SH = calendar.get(Calendar.HOUR_OF_DAY);
					}
					updateStartTime();
					Date date3 = new Date();
					if (trackRecord.proc == 1) {
						if (!trackRecord.start_last.equals("") && date2 != null) {
							durationMillis = durationMillis + date3.getTime() - date2.getTime();
							stop_left();
							startTimer();
							new NotifiStroll(context, durationMillis, true, unicId, 1, prefs.getString("select", ""));
						}
					} else {
						(findViewById(R.id.end_l)).setVisibility(View.VISIBLE);
						(findViewById(R.id.start_l)).setVisibility(View.VISIBLE);
					}
					Calendar calendar = Calendar.getInstance();
					endMillis = calendar.getTimeInMillis();
					endDay = calendar.get(Calendar.DAY_OF_MONTH);
					endMonth = calendar.get(Calendar.MONTH);
					endYear = calendar.get(Calendar.YEAR);
					endMinute = calendar.get(Calendar.MINUTE);
					endHour = calendar.get(Calendar.HOUR_OF_DAY);
					end_time.setText(DateFormat.format(time_format, calendar));
					end_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
					comm.setText(cursor.getString(cursor.getColumnIndex("DESCR")));
					id_rec = cursor.getInt(0);
				}
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Pauses the chronometer and restores the play icon, only when running. Unlike the play-button
	 * pause, it writes nothing to the database.
	 */
	private void stop_left() {
		if (running) {
			timer.stop();
			stopElapsed = SystemClock.elapsedRealtime();
			running = false;
			((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_play_arrow_black_24dp);
			playButton.setBackgroundResource(R.drawable.round_button_play);
		}
	}

	// display start date
	final void updateStartTime() {

		// Starts from the current time with seconds and milliseconds zeroed, and uses the held
		// start once SY is set. The calendar's normalised parts are written back, so an
		// overflowing day rolls into the next month, e.g. day 31 in a 30-day month becomes the
		// 1st. It also sets startMillis, which the end checks compare against.
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (SY != 0) {
			calendar.set(SY, SM, SD, SH, SMin, 0);
		}
		startMillis = calendar.getTimeInMillis();
		SD = calendar.get(Calendar.DAY_OF_MONTH);
		SM = calendar.get(Calendar.MONTH);
		SY = calendar.get(Calendar.YEAR);
		SMin = calendar.get(Calendar.MINUTE);
		SH = calendar.get(Calendar.HOUR_OF_DAY);
		start_time.setText(DateFormat.format(time_format, calendar));
		start_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
	}

	final void showDuration(long millis) {
		// Splits the milliseconds into whole hours, minutes and seconds. For example, 3,725,000
		// gives 1 h, 2 min, 5 sec. The hours field set here is also read by the duration dialog.
		hours = (int) (millis / (1000 * 60 * 60));
		minutes = (int) (millis - (hours * (1000 * 60 * 60))) / (1000 * 60);
		seconds = (int) (millis - (hours * (1000 * 60 * 60)) - (minutes * (1000 * 60))) / 1000;
		// Shows hours, minutes and seconds when there is at least an hour, minutes and seconds
		// when there is at least a minute, and seconds alone otherwise.
		if (hours > 0) {
			timer.setText(getString(R.string.stroll) + ": " + hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
		} else if (minutes > 0) {
			timer.setText(getString(R.string.stroll) + ": " + minutes + context.getString(R.string.min) + " " + seconds + context.getString(R.string.sec));
		} else {
			timer.setText(getString(R.string.stroll) + ": " + seconds + context.getString(R.string.sec));
		}
	}

	final void updateEndTime() {

		// Mirrors updateStartTime for the end. endYear == 0 means no end is held, so the current
		// minute is used, and endMillis is refreshed for the start checks.
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (endYear != 0) {
			calendar.set(endYear, endMonth, endDay, endHour, endMinute, 0);
		}
		endMillis = calendar.getTimeInMillis();
		endDay = calendar.get(Calendar.DAY_OF_MONTH);
		endMonth = calendar.get(Calendar.MONTH);
		endYear = calendar.get(Calendar.YEAR);
		endMinute = calendar.get(Calendar.MINUTE);
		endHour = calendar.get(Calendar.HOUR_OF_DAY);
		end_time.setText(DateFormat.format(time_format, calendar));
		end_date.setText(DateFormat.format(getString(R.string.date_format2), calendar));
	}

	/**
	 * Stores the in-progress state: start from the held fields, an empty end with time 0, the
	 * current duration, the given proc flag, start_last as now, and 0 as the final argument. It
	 * inserts a new row if there is no key yet, otherwise it updates by UNIC_ID. Afterwards it
	 * requests a sync under the same conditions as delete.
	 */
	final void saveRecord(int proc) {
		Calendar calendar_start = Calendar.getInstance();
		calendar_start.set(SY, SM, SD, SH, SMin, 0);
		dateFormat.setCalendar(calendar_start);
		String s_start = dateFormat.format(calendar_start.getTime());
		long l_start = calendar_start.getTimeInMillis();
		Date current = new Date();
		// The current moment as text becomes start_last. When proc is 1, a later refresh adds now
		// minus this value to the stored duration.
		String last = dateFormat.format(current);
		database = DatabaseManager.getInstance().openDatabase();
		if (unicId.equals("")) {
			unicId = UUID.randomUUID().toString().replaceAll("-", "");
			MyRecordTrackSleep mood = new MyRecordTrackSleep(0L, s_start, l_start, "", 0, durationMillis, proc, last, 0);
			ContentValues values = DB.getContent(new MyRecord(0, 16, s_start, l_start, gson.toJson(mood), comm.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), unicId, 0, Constants.android_id, 1));
			database.insert("MAIN", null, values);
			trackRecord = mood;
		} else {
			MyRecordTrackSleep mood = new MyRecordTrackSleep(0L, s_start, l_start, "", 0, durationMillis, proc, last, 0);
			MyRecord myRecord = new MyRecord(id_rec, 16, s_start, l_start, gson.toJson(mood), comm.getText().toString(), "", 0, 0, 0, 0, prefs.getString("select", ""), unicId, 0, Constants.android_id, 1);
			ContentValues values = DB.getContent(myRecord);
			database.update("MAIN", values, "UNIC_ID=?", new String[]{myRecord.unic_id});
		}
		DatabaseManager.getInstance().closeDatabase();
		if (isDeviceOnline()) {
			if (prefs.getBoolean("sync", false)) {
				if (prefs.getBoolean("premium", false) || prefs.getBoolean("access", false)) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
				}
			}
		}
	}

	/**
	 * Sets running, switches to the pause icon, and hides the start and end rows while timing. The
	 * base is set to now minus durationMillis, so a stored 120,000 ms resumes at 2 min.
	 */
	final void startTimer() {

		running = true;
		((ImageView) findViewById(R.id.play1)).setImageResource(R.drawable.ic_pause_black_24dp);
		playButton.setBackgroundResource(R.drawable.round_button_pause);
		if (useTimer) {
			(findViewById(R.id.end_l)).setVisibility(View.GONE);
			(findViewById(R.id.start_l)).setVisibility(View.GONE);
		}
		if (useTimer) {
			timer.setBase(SystemClock.elapsedRealtime() - durationMillis);
			timerSynced = true;
			timer.start();
		}
	}

	/**
	 * Rejects a start date that would fall after endMillis with a toast. Otherwise it applies the
	 * date and sets the duration to end minus start, clamped at 0.
	 */
	DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			Calendar calendar_start = Calendar.getInstance();
			int hour_start = SH;
			int minute_start = SMin;

			calendar_start.set(selectedYear, selectedMonth, selectedDay, hour_start, minute_start, 0);
			if (!(calendar_start.getTimeInMillis() > endMillis)) {
				SY = selectedYear;
				SM = selectedMonth;
				SD = selectedDay;
				updateStartTime();
				// Uses the end held before any running adjustment. With end 14:00 and a new start
				// of 13:15, the result is 2,700,000 ms.
				long res = endMillis - startMillis;
				if (res > 0) {
					durationMillis = res;
				} else {
					durationMillis = 0;
				}
				showDuration(durationMillis);
				// While running, the end is moved to now and the row is saved with proc 0. The
				// chronometer is then rebased on the new duration and the row is saved again with
				// proc 1, so start_last becomes the moment of the change.
				if (running) {
					Calendar cal = Calendar.getInstance();

					endMillis = cal.getTimeInMillis();
					endDay = cal.get(Calendar.DAY_OF_MONTH);
					endMonth = cal.get(Calendar.MONTH);
					endYear = cal.get(Calendar.YEAR);
					endMinute = cal.get(Calendar.MINUTE);
					endHour = cal.get(Calendar.HOUR_OF_DAY);
					saveRecord(0);
					timer.setBase(SystemClock.elapsedRealtime() - durationMillis);
					timer.start();
					saveRecord(1);
				}
			} else {
				Toast.makeText(Stroll.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();
			}

		}
	};
	/**
	 * Rejects an end date that would fall before startMillis with a toast. Otherwise it applies
	 * the date and sets the duration to the chosen end minus start. For example, start 09:30 with
	 * the end moved to 09:30 the next day gives 86,400,000 ms, shown as 24 h 0 min 0 sec.
	 */
	DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			Calendar calendar_end = Calendar.getInstance();
			long currentTimeMillis = calendar_end.getTimeInMillis();
			int hour = endHour;
			int minute = endMinute;

			calendar_end.set(selectedYear, selectedMonth, selectedDay, hour, minute, 0);
			if (!(calendar_end.getTimeInMillis() < startMillis)) {
				endYear = selectedYear;
				endMonth = selectedMonth;
				endDay = selectedDay;
				updateEndTime();
				long res = calendar_end.getTimeInMillis() - startMillis;
				if (res > 0) {
					durationMillis = res;
				} else {
					durationMillis = 0;
				}
				showDuration(durationMillis);

			} else {
				Toast.makeText(Stroll.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();
			}

		}
	};
	/**
	 * Keeps the picked start hour and minute only if the start stays at or before endMillis, then
	 * sets the duration to end minus start, clamped at 0. Unlike the date listener, it does not
	 * touch a running chronometer.
	 */
	TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

		
		public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

			Calendar calendar_start = Calendar.getInstance();
			calendar_start.set(SY, SM, SD, selectedHour, selectedMinute, 0);
			if (!(calendar_start.getTimeInMillis() > endMillis)) {
				SH = selectedHour;
				SMin = selectedMinute;
				updateStartTime();
				long res = endMillis - startMillis;
				if (res > 0) {
					durationMillis = res;
				} else {
					durationMillis = 0;
				}
				showDuration(durationMillis);
			} else {
				Toast.makeText(Stroll.this, getString(R.string.start_late), Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Keeps the picked end hour and minute only if the end stays at or after startMillis. For
	 * example, start 10:00 with end 10:45 gives 2,700,000 ms, shown as 45 min 0 sec.
	 */
	TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

		
		public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

			Calendar calendar_end = Calendar.getInstance();
			long currentTimeMillis = calendar_end.getTimeInMillis();
			calendar_end.set(endYear, endMonth, endDay, selectedHour, selectedMinute, 0);
			if (!(calendar_end.getTimeInMillis() < startMillis)) {
				endHour = selectedHour;
				endMinute = selectedMinute;
				updateEndTime();
				long res = calendar_end.getTimeInMillis() - startMillis;
				if (res > 0) {
					durationMillis = res;
				} else {
					durationMillis = 0;
				}
				showDuration(durationMillis);

			} else {
				Toast.makeText(Stroll.this, getString(R.string.end_late), Toast.LENGTH_LONG).show();
			}
		}
	};
}
