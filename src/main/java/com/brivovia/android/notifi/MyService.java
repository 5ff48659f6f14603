/*
 * Reads schedule entries and the newest tracked records from the local database and registers
 * wake-up alarms for them with AlarmManager, working on an AsyncTask worker thread. doInBackground
 * first sets one alarm at a random evening time for ReciverServ. It then sets an alarm for
 * ReciverServ2 for each matching SCHEDULE row whose time is still ahead. Next, for each record
 * type whose preference switch is on, it sets one alarm for Notifi a configured interval after the
 * newest MAIN record of that type. It ends by registering a daily repeating alarm just after
 * midnight that is delivered to DailyRun, which starts a new task, so the alarms are rebuilt each
 * day. sendNotif performs the same steps synchronously on its caller's thread.
 */
package com.brivovia.android.notifi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;

/**
 * Raw AsyncTask: execute() passes no arguments and doInBackground returns null, so the registered
 * alarms are the only outcome. A new instance is needed for each run, since an AsyncTask executes
 * only once.
 */
public class MyService extends AsyncTask {
	/**
	 * Assigned from DatabaseManager at the start of the database work and used for every query in
	 * the run. It is released through DatabaseManager before the daily alarm is registered.
	 */
	private SQLiteDatabase database;
	private Context ctx;
	NotificationManager notificationManager;
	/**
	 * Clock snapshot taken at the start of a run. Schedule alarms are compared against this value,
	 * while the random and record alarms compare against a fresh Calendar reading each time.
	 */
	private long time_current;
	/**
	 * Loaded anew at the start of each run, so switches and intervals changed since construction
	 * are picked up.
	 */
	private SharedPreferences prefs;
	/**
	 * Lead time in minutes before a schedule entry's start, indexed by the row's NOTIFI value.
	 * Indexes 0 and 1 both mean at the start, and index 5 means 15 minutes before.
	 */
	int [] minuteOffsets = {0,0,1,5,10,15,20,25,30,45,60,120,180,360,720};

	/**
	 * Keeps the context for the preferences, database and AlarmManager that the background work
	 * uses later.
	 */
	public MyService(Context ctx) {
		this.ctx = ctx;
		notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	/**
	 * No setup is needed on the UI thread before the background work starts.
	 */
	@Override
	public void onPreExecute() {

	}

	/**
	 * Each section builds a PendingIntent and hands it to AlarmManager. Later sections do not
	 * depend on earlier ones succeeding, except that all of them share the database opened once
	 * below.
	 */
	@Override
	protected Void doInBackground(Object... params) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		Intent notificationIntent = new Intent(ctx, ReciverServ.class);
		// The fixed request code 800 makes each run's PendingIntent match the previous one, so
		// AlarmManager replaces the earlier random alarm instead of adding a second one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 800, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		time_current = calendar.getTimeInMillis();
		// Adding 3 seconds before the hour and minute are overwritten only shifts the seconds
		// field. From 23:59:57 on, it also carries into the next day, so the evening slot then
		// falls on tomorrow.
		calendar.add(Calendar.SECOND, 3);	
		// randBetween(16, 21) yields an hour from 16 to 21 inclusive. For example, Math.random()
		// of 0.95 gives 16 + round(4.75) = 21.
		calendar.set(Calendar.HOUR_OF_DAY, randBetween(16, 21));
		calendar.set(Calendar.MINUTE, randBetween(00,59));	
		// A random 0 to 59 seconds is added on top of the shifted seconds field, so the alarm can
		// carry into the following minute.
		calendar.add(Calendar.SECOND, randBetween(0,59)); 	
		long trgTime = calendar.getTimeInMillis();

		// Only today's evening slot is tried. A run at 22:00, past any hour from 16 to 21, sets no
		// random alarm, and the next chance comes from the midnight rerun.
		if (trgTime>Calendar.getInstance().getTimeInMillis())
			alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime, alarmIntent);
	/******Day *******/	
		
		Calendar calendarDay = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
		int week_day1 = calendarDay.get(Calendar.DAY_OF_WEEK);
		int week_day2 = week_day1+1;
		// Wraps to the start of the week: on Saturday, week_day1 is 7 and week_day2 becomes 1.
		if (week_day2==8) week_day2=1;		
		
		// Get today Set hour to 00:00:00
		calendarDay.set(Calendar.HOUR_OF_DAY, 0);
		calendarDay.set(Calendar.MINUTE, 00);
		calendarDay.set(Calendar.SECOND, 00);
		calendarDay.set(Calendar.MILLISECOND, 00);
		// Today at 00:00:00.000, the lower bound for DAT in the query.
		long today_dat1=calendarDay.getTimeInMillis();
		
		//Get +2 days Set hour to 00:00:00
		calendarDay.add(Calendar.DAY_OF_MONTH, 2);   
		// Midnight two days ahead. Together with today_dat1 this limits DAT to today and tomorrow,
		// plus that exact midnight, because the query uses <=.
		long today_dat2=calendarDay.getTimeInMillis(); 
		
		DatabaseManager.initializeInstance(new DB(ctx));
		// The query below selects undeleted rows that either have NOTIFI of at least 1 and a W_DAY
		// of today or tomorrow, or have a DAT inside the window. Results are ordered by FROM_HM,
		// and the day and time values are concatenated into the SQL as numbers.
		database = DatabaseManager.getInstance().openDatabase();		
/***************************************Основное *****************************************************************/		
		Cursor cursor = database.query("SCHEDULE", null,
				"(DEL<>1 AND NOTIFI>=1 AND (W_DAY="+week_day1+" OR W_DAY="+week_day2+")) OR "+
				"(DEL<>1 AND DAT>="+today_dat1+" AND DAT<="+today_dat2+" ) "
				, null, null, null, "FROM_HM");			
		// moveToFirst is false on an empty result, so no schedule alarm is touched.
		if (cursor.moveToFirst()){
			do {
				Intent alermIntent = new Intent(ctx, ReciverServ2.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor.getInt(0));
				alermIntent.putExtras(bundle); 
				// The request code is the row's first column, the same value as the id extra. Rows
				// with different values get separate alarms, and a rerun for the same row replaces
				// its earlier alarm.
				PendingIntent quittingTime = PendingIntent.getBroadcast(ctx, cursor.getInt(0), alermIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// VID 2 rows fire at their absolute DAT time. All other rows are placed at
				// FROM_H:FROM_M on today or tomorrow, minus their lead time.
				if (cursor.getInt(cursor.getColumnIndex("VID"))==2){
					long trgTime2 = cursor.getLong(cursor.getColumnIndex("DAT"));
					// Compared with time_current from the start of the run. A DAT already passed
					// sets nothing and is not moved to a later date.
					if (time_current<trgTime2)
						alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime);
				}else{
					Calendar calendar1 = Calendar.getInstance();		
					// Any row whose W_DAY is not today is placed on tomorrow, including rows that
					// matched through the DAT part of the query.
					if (cursor.getInt(cursor.getColumnIndex("W_DAY"))!=week_day1)
						calendar1.add(Calendar.DATE, 1);
					calendar1.set(Calendar.HOUR_OF_DAY, cursor.getInt(cursor.getColumnIndex("FROM_H")));
					calendar1.set(Calendar.MINUTE, cursor.getInt(cursor.getColumnIndex("FROM_M")));
					// Only the seconds are cleared, so the milliseconds keep the current clock
					// value.
					calendar1.set(Calendar.SECOND, 00);
					// Subtracts the lead time. For example, FROM_H 9, FROM_M 0 and NOTIFI 5 give
					// 9:00 minus minuteOffsets[5] = 15, so the alarm fires at 8:45. NOTIFI must
					// lie between 0 and 14, the array's index range. A lead that crosses midnight
					// moves the alarm to the previous day through Calendar.add.
					calendar1.add(Calendar.MINUTE, -MyService.this.minuteOffsets[cursor.getInt(cursor.getColumnIndex("NOTIFI"))]);	
					long trgTime1 = calendar1.getTimeInMillis();
					if (time_current<trgTime1)
						alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime1, quittingTime);
				}
			} while (cursor.moveToNext());
		}
		// Released before the MAIN queries run on the same database.
		cursor.close();

/***************************************BREAST *****************************************************************/
		if (prefs.getBoolean("breast_notifi", false)){
			// Rows come back in ascending TIMESTAMP order, so moveToLast lands on the newest
			// undeleted record with VID 10. An empty result sets nothing and leaves any earlier
			// alarm for this type in place.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=10 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				// Every Notifi intent targets the same class, so the fixed per-type request code
				// is what keeps each type's alarm separate. FLAG_UPDATE_CURRENT also refreshes the
				// id extra on the replaced alarm.
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 10001, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);				
				Calendar calendar2 = Calendar.getInstance();
				
				// With breast_start on (its default), the interval runs from the record's
				// TIMESTAMP. With it off, the interval runs from l_end in the JSON stored in
				// TITLE.
				if (prefs.getBoolean("breast_start", true)){
					long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
					// The interval is hours × 3,600,000 + minutes × 60,000 ms, computed in int
					// before being added to the long. With the defaults 3 and 0 that is 10,800,000
					// ms, so a record at 12:00 gives 15:00. The int product stays in range up to
					// 596 hours.
					calendar2.setTimeInMillis(trgTime2+(prefs.getInt("breast_h", 3))*60*60*1000+(prefs.getInt("breast_min", 0))*60*1000);
				}else{
					Gson gson = new Gson();
					Type listType = new TypeToken<MyRecordTrackBreast>(){}.getType();
					MyRecordTrackBreast obj = gson.fromJson(cursor2.getString(cursor2.getColumnIndex("TITLE")), listType);
					// When compleat is not 1, calendar2 keeps the instant it was created. The
					// check below then normally finds it no later than now, and no alarm is set.
					if (obj.compleat==1)
						calendar2.setTimeInMillis(obj.l_end+(prefs.getInt("breast_h", 3))*60*60*1000+(prefs.getInt("breast_min", 0))*60*1000);	
				}
				long trgTime2 = calendar2.getTimeInMillis();
				// Uses a fresh clock reading, so an interval that has already elapsed sets
				// nothing.
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);	
			}
			cursor2.close();
		}

/***************************************BOTTLE *****************************************************************/
		if (prefs.getBoolean("bottle_notifi", false)){
			// Same newest-record pattern as the breast start case, for VID 11. The interval always
			// runs from TIMESTAMP, using bottle_h and bottle_min with defaults 3 and 0.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=11 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				// Request code 11011 gives the bottle reminder its own replaceable alarm.
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 11011, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("bottle_h", 3))*60*60*1000+(prefs.getInt("bottle_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
/***************************************SOLIDS *****************************************************************/
		if (prefs.getBoolean("solids_notifi", false)){
			// Same pattern for VID 12, with solids_h and solids_min.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=12 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 12012, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("solids_h", 3))*60*60*1000+(prefs.getInt("solids_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
/***************************************PUMP *****************************************************************/
		if (prefs.getBoolean("pump_notifi", false)){
			// Same pattern for VID 13, with pump_h and pump_min.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=13 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 13013, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("pump_h", 3))*60*60*1000+(prefs.getInt("pump_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}

/***************************************DIAPER *****************************************************************/
		if (prefs.getBoolean("diaper_notifi", false)){
			// Same pattern for VID 15, with diaper_h and diaper_min.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=15 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 15015, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("diaper_h", 3))*60*60*1000+(prefs.getInt("diaper_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
		
		
/***************************************PILL *****************************************************************/
		if (prefs.getBoolean("pill_notifi", false)){
			// Same pattern for VID 5, with pill_h and pill_min and its own request code 15016.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=5 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 15016, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("pill_h", 3))*60*60*1000+(prefs.getInt("pill_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
/***************************************TEMP *****************************************************************/
		if (prefs.getBoolean("temp_notifi", false)){
			// Same pattern for VID 6, with temp_h and temp_min and its own request code 15017.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=6 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 15017, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("temp_h", 3))*60*60*1000+(prefs.getInt("temp_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
		
		
/***************************************SLEEP *****************************************************************/
		if (prefs.getBoolean("sleep_notifi", false)){
			// For VID 14, the interval starts at the end time of the newest sleep record rather
			// than at TIMESTAMP.
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=14 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 14014, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Gson gson = new Gson();
				Type listType = new TypeToken<MyRecordTrackSleep>(){}.getType();
				// TITLE must hold JSON that Gson can map to MyRecordTrackSleep. Unlike the breast
				// section, l_end is used without checking compleat.
				MyRecordTrackSleep track = gson.fromJson(cursor2.getString(cursor2.getColumnIndex("TITLE")), listType);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = track.l_end;
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("sleep_h", 3))*60*60*1000+(prefs.getInt("sleep_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
		
		
		// Called once, after all queries are done. The daily alarm below needs no database.
		DatabaseManager.getInstance().closeDatabase();
		
/******** END ***********/		
		
		Intent myIntent = new Intent(ctx, MyService.DailyRun.class);
		// The fixed request code 1000 keeps a single DailyRun alarm across runs.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 1000, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar nextstart = Calendar.getInstance();
		// Relies on Calendar's lenient rollover: on 31 January the date becomes 32, which
		// normalizes to 1 February.
		nextstart.set(Calendar.DATE, nextstart.get(Calendar.DATE)+1);
		nextstart.set(Calendar.HOUR_OF_DAY, 0);
		nextstart.set(Calendar.MINUTE, 0);
		// Milliseconds are not cleared, so the first firing keeps the current clock's milliseconds
		// after 00:00:01.
		nextstart.set(Calendar.SECOND, 1);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextstart.getTimeInMillis(), pendingIntent);
		// setRepeating receives the same PendingIntent as the set call above, so AlarmManager
		// replaces that one-shot alarm. The result is a single alarm at 00:00:01 tomorrow,
		// repeating every 86,400,000 ms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextstart.getTimeInMillis(), (24*60*60*1000), pendingIntent);//повтор
		
		// Returns null; nothing is passed back to the UI thread.
		return null;	 
	}
	/**
	 * Returns a value from start to end inclusive. Because Math.round rounds to the nearest
	 * integer, the two ends get half the chance of each inner value: (0, 59) yields 0 only when
	 * the product is below 0.5.
	 */
	public static int randBetween(int start, int end) {
        return start + (int)Math.round(Math.random() * (end - start));
    }
	
	/**
	 * Performs the same scheduling steps as doInBackground, but on the calling thread and with no
	 * result. It overwrites the same prefs, time_current and database fields.
	 */
	private void sendNotif() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		Intent notificationIntent = new Intent(ctx, ReciverServ.class);
		// Uses the same request code 800 as doInBackground, so both paths share, and replace, a
		// single random alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 800, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		time_current = calendar.getTimeInMillis();
		calendar.add(Calendar.SECOND, 3);	
		calendar.set(Calendar.HOUR_OF_DAY, randBetween(16, 21));
		calendar.set(Calendar.MINUTE, randBetween(00,59));	
		calendar.add(Calendar.SECOND, randBetween(0,59)); 	
		long trgTime = calendar.getTimeInMillis();

		if (trgTime>Calendar.getInstance().getTimeInMillis())
			alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime, alarmIntent);
	/******Day *******/	
		
		Calendar calendarDay = Calendar.getInstance();
		int week_day1 = calendarDay.get(Calendar.DAY_OF_WEEK);
		int week_day2 = week_day1+1;
		if (week_day2==8) week_day2=1;		
		
		// Get today Set hour to 00:00:00
		calendarDay.set(Calendar.HOUR_OF_DAY, 0);
		calendarDay.set(Calendar.MINUTE, 00);
		calendarDay.set(Calendar.SECOND, 00);
		calendarDay.set(Calendar.MILLISECOND, 00);
		long today_dat1=calendarDay.getTimeInMillis();
		
		//Get +2 days Set hour to 00:00:00
		calendarDay.add(Calendar.DAY_OF_MONTH, 2);   
		long today_dat2=calendarDay.getTimeInMillis(); 
		
		// Initializes and opens the database through DatabaseManager exactly as the background
		// path does, and closes it again before the daily alarm.
		DatabaseManager.initializeInstance(new DB(ctx));
		database = DatabaseManager.getInstance().openDatabase();		
/***************************************Основное *****************************************************************/		
		Cursor cursor = database.query("SCHEDULE", null,
				"(DEL<>1 AND NOTIFI>=1 AND (W_DAY="+week_day1+" OR W_DAY="+week_day2+")) OR "+
				"(DEL<>1 AND DAT>="+today_dat1+" AND DAT<="+today_dat2+" ) "
				, null, null, null, "FROM_HM");			
		if (cursor.moveToFirst()){
			do {
				Intent alermIntent = new Intent(ctx, ReciverServ2.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor.getInt(0));
				alermIntent.putExtras(bundle); 
				// Uses the same per-row request codes as doInBackground, so whichever path runs
				// last decides each row's alarm.
				PendingIntent quittingTime = PendingIntent.getBroadcast(ctx, cursor.getInt(0), alermIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (cursor.getInt(cursor.getColumnIndex("VID"))==2){
					long trgTime2 = cursor.getLong(cursor.getColumnIndex("DAT"));
					if (time_current<trgTime2)
						alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime);
				}else{
					Calendar calendar1 = Calendar.getInstance();		
					if (cursor.getInt(cursor.getColumnIndex("W_DAY"))!=week_day1)
						calendar1.add(Calendar.DATE, 1);
					calendar1.set(Calendar.HOUR_OF_DAY, cursor.getInt(cursor.getColumnIndex("FROM_H")));
					calendar1.set(Calendar.MINUTE, cursor.getInt(cursor.getColumnIndex("FROM_M")));
					calendar1.set(Calendar.SECOND, 00);
					// Same lead-time lookup, so NOTIFI must again stay within 0 to 14.
					calendar1.add(Calendar.MINUTE, -MyService.this.minuteOffsets[cursor.getInt(cursor.getColumnIndex("NOTIFI"))]);	
					long trgTime1 = calendar1.getTimeInMillis();
					if (time_current<trgTime1)
						alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime1, quittingTime);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

/***************************************BREAST *****************************************************************/
		if (prefs.getBoolean("breast_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=10 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				// These request codes match the ones in doInBackground, so each record type still
				// has one pending alarm whichever path set it.
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 10001, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);				
				Calendar calendar2 = Calendar.getInstance();
				
				if (prefs.getBoolean("breast_start", true)){
					long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
					calendar2.setTimeInMillis(trgTime2+(prefs.getInt("breast_h", 3))*60*60*1000+(prefs.getInt("breast_min", 0))*60*1000);
				}else{
					Gson gson = new Gson();
					Type listType = new TypeToken<MyRecordTrackBreast>(){}.getType();
					MyRecordTrackBreast obj = gson.fromJson(cursor2.getString(cursor2.getColumnIndex("TITLE")), listType);
					if (obj.compleat==1)
						calendar2.setTimeInMillis(obj.l_end+(prefs.getInt("breast_h", 3))*60*60*1000+(prefs.getInt("breast_min", 0))*60*1000);	
				}
				long trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);	
			}
			cursor2.close();
		}

/***************************************BOTTLE *****************************************************************/
		if (prefs.getBoolean("bottle_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=11 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 11011, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("bottle_h", 3))*60*60*1000+(prefs.getInt("bottle_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
/***************************************SOLIDS *****************************************************************/
		if (prefs.getBoolean("solids_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=12 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 12012, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("solids_h", 3))*60*60*1000+(prefs.getInt("solids_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
/***************************************PUMP *****************************************************************/
		if (prefs.getBoolean("pump_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=13 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 13013, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("pump_h", 3))*60*60*1000+(prefs.getInt("pump_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}

/***************************************DIAPER *****************************************************************/
		if (prefs.getBoolean("diaper_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=15 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 15015, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("diaper_h", 3))*60*60*1000+(prefs.getInt("diaper_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
		
		
/***************************************PILL *****************************************************************/
		if (prefs.getBoolean("pill_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=5 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 15016, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("pill_h", 3))*60*60*1000+(prefs.getInt("pill_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
/***************************************TEMP *****************************************************************/
		if (prefs.getBoolean("temp_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=6 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 15017, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = cursor2.getLong(cursor2.getColumnIndex("TIMESTAMP"));
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("temp_h", 3))*60*60*1000+(prefs.getInt("temp_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
		
		
/***************************************SLEEP *****************************************************************/
		if (prefs.getBoolean("sleep_notifi", false)){
			Cursor cursor2 = database.query("MAIN", null,
					"(DEL<>1 AND VID=14 ) "
					, null, null, null, "TIMESTAMP");
			if (cursor2.moveToLast()){
				Intent alermIntent2 = new Intent(ctx, Notifi.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cursor2.getInt(0));
				alermIntent2.putExtras(bundle); 
				PendingIntent quittingTime2 = PendingIntent.getBroadcast(ctx, 14014, alermIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
				Gson gson = new Gson();
				Type listType = new TypeToken<MyRecordTrackSleep>(){}.getType();
				// Gson maps TITLE to MyRecordTrackSleep, and its l_end is used without a
				// completion check.
				MyRecordTrackSleep record = gson.fromJson(cursor2.getString(cursor2.getColumnIndex("TITLE")), listType);
				Calendar calendar2 = Calendar.getInstance();
				long trgTime2 = record.l_end;
				calendar2.setTimeInMillis(trgTime2+(prefs.getInt("sleep_h", 3))*60*60*1000+(prefs.getInt("sleep_min", 0))*60*1000);	
				trgTime2 = calendar2.getTimeInMillis();
				if (trgTime2>Calendar.getInstance().getTimeInMillis())
					alarmManager.set(AlarmManager.RTC_WAKEUP, trgTime2, quittingTime2);
			}
			cursor2.close();
		}
		
		
		DatabaseManager.getInstance().closeDatabase();
		
/******** END ***********/		
		
		Intent myIntent = new Intent(ctx, MyService.DailyRun.class);
		// Request code 1000 matches doInBackground, so running both paths still leaves one daily
		// DailyRun alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 1000, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar nextstart = Calendar.getInstance();
		nextstart.set(Calendar.DATE, nextstart.get(Calendar.DATE)+1);
		nextstart.set(Calendar.HOUR_OF_DAY, 0);
		nextstart.set(Calendar.MINUTE, 0);
		nextstart.set(Calendar.SECOND, 1);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextstart.getTimeInMillis(), pendingIntent);
		// This replaces the one-shot set just above, leaving one alarm that repeats daily from
		// 00:00:01 tomorrow.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextstart.getTimeInMillis(), (24*60*60*1000), pendingIntent);//повтор
	}	

	/** Receives the daily alarm and runs the task; an AsyncTask cannot be started as a service. */
	public static class DailyRun extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Creates a new MyService for each broadcast, because an AsyncTask instance can
			// execute only once. The receiver's context supplies the preferences, database and
			// AlarmManager for the run.
			new MyService(context).execute();
		}
	}
}
