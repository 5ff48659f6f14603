/*
 * Runs a widget that shows how long ago the newest nappy record (VID 15) was saved for the baby
 * chosen in the default preferences. The text comes from the MAIN table, taking the row with the
 * latest TIMESTAMP, and is formatted by elaps_sleep. Tapping the time area sends an update
 * broadcast for just that widget so the text is recomputed. Tapping the nappy button opens the
 * Nappy dialog with vid 15. onUpdate repeats the query and click wiring inline instead of calling
 * updateWidget, which does the same work through load.
 */
package com.brivovia.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.R;
import com.brivovia.android.dialogs.Nappy;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class WidgetNappy extends AppWidgetProvider {

	final String LOG_TAG = "myLogs";
	long lastUpdate = 0;
	private int startYear, startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay, endHour,
	endMinute, id_rec = 0;
	SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SQLiteDatabase mDB;
	private String comm = "";
	private String ids = "";

	/**
	 * Turns a span in milliseconds into whole hours and minutes, rounding down. For example,
	 * 5,400,000 ms gives h = 1 and a remainder q of 1,800,000, so m = 30 and the text reads 1, the
	 * hour string, 30, the minute string, then the "ago" string. Spans under an hour show minutes
	 * only.
	 */
	private static String elaps_sleep(Context c, long e) {
		int h, m;
		String r;
		long q;
		h = (int)(e/1000/60/60);
		q = e - (h*1000*60*60);
		m = (int)q/1000/60;
		if(h > 0)
			r =  h + c.getString(R.string.h) + " " + m + c.getString(R.string.min) + " " + c.getString(R.string.ago);
		else
			r =  m +c.getString(R.string.min) + " " + c.getString(R.string.ago);
		return r;
	}

	
	private SharedPreferences prefs;
	
	/**
	 * Fills the "ago" text of widgetView from the database. Every openDatabase call here is paired
	 * with closeDatabase after the cursor is closed.
	 */
	private void load(Context context, RemoteViews widgetView) {

		DatabaseManager.initializeInstance(new DB(context));
		mDB = DatabaseManager.getInstance().openDatabase();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The baby id used as the query argument comes from the "select" key in the default
		// preferences.
		String[] whereArgs = new String[] {prefs.getString("select", "")};
		Cursor c;
		String where = "VID=15 AND DEL<>1 AND BABY_ID=?";
		String orderBy = "TIMESTAMP";
		// Rows come back in ascending TIMESTAMP order and exclude rows with DEL set to 1, so
		// moveToLast lands on the newest nappy record.
		c = mDB.query("MAIN", null, where, whereArgs, null, null, orderBy);
		if(c.moveToLast()) {
			String date1 = c.getString(c.getColumnIndex("TITLE"));
			// When that row's TITLE is empty, the text view is left with its layout value.
			if (!date1.equals("")) {
				Calendar cal = Calendar.getInstance();
				long now_time = cal.getTimeInMillis();
				// The elapsed time is now minus the record's stored timestamp in milliseconds.
				Long spent_time = now_time - (c.getLong(c.getColumnIndex("TIMESTAMP")));
				String time = elaps_sleep(context, spent_time);
				widgetView.setTextViewText(R.id.ago, time);
			}
		} else
			widgetView.setTextViewText(R.id.ago, context.getString(R.string.nappy));
		c.close();
		DatabaseManager.getInstance().closeDatabase();
	}
	
	
	/**
	 * Builds the view through load and then attaches two tap actions before pushing it.
	 */
	private void updateWidget(Context c, AppWidgetManager appWidgetManager, int widgetID) {
		RemoteViews widgetView = new RemoteViews(c.getPackageName(), R.layout.widget_nappy);
		load(c,widgetView);
		
		// The broadcast targets only this widget's id, so a tap refreshes that instance alone.
		Intent backIntent = new Intent(c, WidgetNappy.class);
		backIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		backIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
		// Using the widget id as the request code keeps each instance's broadcast PendingIntent
		// separate, because intents that differ only in extras would otherwise match.
		widgetView.setOnClickPendingIntent(R.id.l_ago, PendingIntent.getBroadcast(c, widgetID, backIntent,0));
			 
	     // The vid of 15 matches the VID filter in the query, so records added from here are the
	     // ones the widget counts.
	     Intent intent = new Intent(c, Nappy.class);
			Bundle extras = new Bundle();
			extras.putInt("vid", 15); 
			extras.putString("ids", "");
			intent.putExtras(extras); 
		    PendingIntent pi = PendingIntent.getActivity(c, widgetID, intent,0);
		    widgetView.setOnClickPendingIntent(R.id.nappy, pi);
				     
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
		
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(LOG_TAG, "onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(LOG_TAG, "onEnabled");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));
		// For each widget id, this repeats load and updateWidget inline: query the newest record,
		// set the text, then wire both tap actions.
		for(int widgetID : appWidgetIds){
		
			RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_nappy);
			
			// The database manager is initialized and opened on each pass and closed again after
			// the cursor is released.
			DatabaseManager.initializeInstance(new DB(context));
			mDB = DatabaseManager.getInstance().openDatabase();
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String[] whereArgs = new String[] {prefs.getString("select", "")};

			Cursor c;
			String where = "VID=15 AND DEL<>1 AND BABY_ID=?";
			String orderBy = "TIMESTAMP";
			c = mDB.query("MAIN", null, where, whereArgs, null, null, orderBy);

			if(c.moveToLast()) {

				String date1 = c.getString(c.getColumnIndex("TITLE"));
				if (!date1.equals("")) {
					Calendar cal = Calendar.getInstance();
					long now_time = cal.getTimeInMillis();
					Long spent_time = now_time - (c.getLong(c.getColumnIndex("TIMESTAMP")));
					String time =  elaps_sleep(context, spent_time);
					widgetView.setTextViewText(R.id.ago, time);
				}
			} else
				widgetView.setTextViewText(R.id.ago, context.getString(R.string.nappy));
			c.close();
			DatabaseManager.getInstance().closeDatabase();

			Intent backIntent = new Intent(context, WidgetNappy.class);
			backIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			backIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
			widgetView.setOnClickPendingIntent(R.id.l_ago, PendingIntent.getBroadcast(context, widgetID, backIntent,0));

			Intent intent = new Intent(context, Nappy.class);
			Bundle extras = new Bundle();
			extras.putInt("vid", 15); 
			extras.putString("ids", "");

			intent.putExtras(extras); 
		    PendingIntent pi = PendingIntent.getActivity(context, widgetID, intent,0);
		    widgetView.setOnClickPendingIntent(R.id.nappy, pi);
			
			appWidgetManager.updateAppWidget(widgetID, widgetView);
		}
	}
}
