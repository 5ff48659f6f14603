/*
 * Home-screen widget that shows the latest feeding entry for the baby chosen in the "select"
 * preference and lets the user run a breastfeeding timer from its buttons. Every redraw or button
 * broadcast first runs load, which reads the newest MAIN row of kind 10, 11 or 12. For an open
 * breastfeeding record, load also restores the start time, per-side totals, side and record ids
 * into instance fields. Button actions then call insert or finish_ses, which reuse those fields to
 * write the record back as JSON and may fire an immediate sync alarm. So load must run before
 * either writer, and context, am and pendingIntent must be set before load.
 */
package com.brivovia.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.brivovia.android.Constants;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordBottle;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.NotifiBreastfeed;
import com.brivovia.android.R;
import com.brivovia.android.dialogs.Bottle;
import com.brivovia.android.dialogs.Solids;
import com.brivovia.android.sync.SyncBroad;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * State lives in instance fields and lasts only as long as this provider object; the database row
 * is what carries a session from one tap to the next.
 */
public class WidgetFeeding extends AppWidgetProvider {
    /**
     * Created only in load; insert and finish_ses serialize with it, so they rely on load having
     * run first.
     */
    Gson gson;
	/**
	 * Target type for parsing the TITLE JSON of breastfeeding rows.
	 */
	Type breastType;
	/**
	 * Handle from DatabaseManager; each method that touches it opens it and closes it again before
	 * returning.
	 */
	private SQLiteDatabase database;
	/**
	 * Default preferences, set only in load; supplies the selected baby id ("select") and the
	 * sync, premium and access flags.
	 */
	private SharedPreferences sp;
    final String logTag = "myLogs";

    /**
     * Session start as Calendar fields, with the month zero-based; SY == 0 is the marker setStart
     * uses to fall back to the current time.
     */
    private int SD, SM, SY, SH, SMin = 0;
    /**
     * End fields, filled only by setEnd.
     */
    private int ED = 0;
    private int EM = 0;
    private int EY = 0;
    private int EH = 0;
    private int EMin = 0;
    
    /**
     * Pattern for every stored date string; load parses stored strings back with it, so they must
     * keep this exact format.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set by updateWidget and onReceive; isDeviceOnline reads it.
     */
    Context context;
    /**
     * Alarm service and the SyncBroad broadcast (request code 8888888) are set before load so the
     * writers can schedule a sync.
     */
    private AlarmManager am;
    private PendingIntent pendingIntent;

    /**
     * Turns a millisecond span into a localized "X h Y min ago" text, showing hours only when at
     * least one full hour has passed. Example: 5,400,000 ms gives hours 1 and (5,400,000 -
     * 3,600,000) / 60,000 = 30 minutes; 90,000 ms gives 0 hours and 1 minute, with leftover
     * seconds dropped.
     */
    private static String elaps_sleep(Context context, long l) {
        int hours = (int) (l / (60 * 60 * 1000));
        int min = (int) (l - hours * 3600000) / 60000;

        if (hours > 0) {
            return hours + context.getString(R.string.h) + " " + min + context.getString(R.string.min) + " " + context.getString(R.string.ago);
        } else {
            return min + context.getString(R.string.min) + " " + context.getString(R.string.ago);
        }
    }
    
    /**
     * Closes the breastfeeding session: the record gets its start from the S fields, its end at
     * the current time and the per-side totals load computed, with a final flag of 1 where insert
     * passes 0. Because load has already added the running stretch to the active side, stopping
     * while the timer runs keeps that last stretch.
     */
    private void finish_ses(Context context) {
    	DatabaseManager.initializeInstance(new DB(context));
		database = DatabaseManager.getInstance().openDatabase();
        setEnd();

        Calendar c = Calendar.getInstance();
        // Calendar.set with five fields leaves seconds and milliseconds at the current clock
        // values, so start_tr and date1 match the session start only to the minute.
        c.set(SY,SM,SD,SH,SMin);
        long start_tr = c.getTimeInMillis();
        // setCalendar makes the formatter use this calendar's time zone; both calendars here come
        // from getInstance, so output stays in the default zone.
        dateFormat.setCalendar(c);
        String date1 = dateFormat.format(c.getTime());

        c = Calendar.getInstance();
        long end_tr = c.getTimeInMillis();
        dateFormat.setCalendar(c);
        String date = dateFormat.format(c.getTime());

        ContentValues cv;
        // ids is empty when load found no open record, for example when the newest row is a bottle
        // entry; then the S fields hold the current time and the totals are 0, so the saved
        // session starts and ends at about now.
        if (ids.equals("")) {
            // A dash-free random UUID becomes the record's UNIC_ID, the key every later update
            // matches on.
            ids = UUID.randomUUID().toString().replaceAll("-", "");
            MyRecordTrackBreast myRecordTrackBreast = new MyRecordTrackBreast(0L, date1, start_tr, date, end_tr, leftMillis, rightMillis, lastBreast, 0, date1, 1);

            MyRecord record = new MyRecord(0, 10, date1, start_tr, gson.toJson(myRecordTrackBreast), comm, "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1);
            cv = DB.getContent(record);
            database.insert("MAIN", null, cv);
        } else {
            MyRecordTrackBreast myRecordTrackBreast = new MyRecordTrackBreast(0L, date1, start_tr, date, end_tr, leftMillis, rightMillis, lastBreast, 0, date1, 1);

            // id_rec, comm and ids all come from load, so the rewritten row keeps its id and note.
            MyRecord record = new MyRecord(id_rec, 10, date1, start_tr, gson.toJson(myRecordTrackBreast), comm, "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1);
            cv = DB.getContent(record);
            database.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
        }

        // Refreshes the breastfeeding notification with false where load passes true, then runs
        // the notification service task.
        new NotifiBreastfeed(context, rightMillis, false, lastBreast, ids, 0, sp.getString("select", ""));
        new com.brivovia.android.notifi.MyService(context).execute();

        // Clearing SY makes the next setStart use the current time rather than this session's
        // start.
        SY = 0;
        DatabaseManager.getInstance().closeDatabase();
        // An immediate RTC_WAKEUP alarm to SyncBroad is set only when a network is connected, the
        // sync preference is on and either premium or access is granted.
        if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false))) {
            am.set(AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis(),
                    pendingIntent);
        }
    }
    
    /**
     * Saves a side switch, play or pause tap without ending the session. vid is the side (1 left,
     * 2 right, as load reads last_breast) and proc is 1 for running, 0 for paused. A new session
     * gets a fresh id, starts at the S fields (now) and has zero totals. An open one keeps
     * lastTrack's start values and stores the totals load just brought up to date.
     */
    private void insert(Context context, int vid, int proc) {
    	DatabaseManager.initializeInstance(new DB(context));
		database = DatabaseManager.getInstance().openDatabase();
        Calendar c = Calendar.getInstance();
        c.set(SY,SM,SD,SH,SMin);
        long start_tr = c.getTimeInMillis();
        dateFormat.setCalendar(c);
        String date1 = dateFormat.format(c.getTime());

        // end_tr stays 0 and the end string empty while the session is open.
        long end_tr = 0;
        // The current time; in an open record it marks when the present stretch began, so the next
        // load can measure it.
        String date = dateFormat.format(new Date());

        ContentValues cv;
        if (ids.equals("")) {
            ids = UUID.randomUUID().toString().replaceAll("-", "");
            MyRecordTrackBreast myRecordTrackBreast = new MyRecordTrackBreast(0L, date1, start_tr, "", end_tr, 0L, 0L, vid, proc, date, 0);

            MyRecord record = new MyRecord(0, 10, date1, start_tr, gson.toJson(myRecordTrackBreast), comm, "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1);
            cv = DB.getContent(record);
            database.insert("MAIN", null, cv);
        } else {
            // lastTrack.start and l_start keep the exact original start inside the JSON, seconds
            // included.
            MyRecordTrackBreast myRecordTrackBreast = new MyRecordTrackBreast(0L, lastTrack.start, lastTrack.l_start, "", end_tr, leftMillis, rightMillis, vid, proc, date, 0);

            MyRecord record = new MyRecord(id_rec, 10, date1, start_tr, gson.toJson(myRecordTrackBreast), comm, "", 0, 0, 0, 0, sp.getString("select", ""), ids, 0, Constants.android_id, 1);
            cv = DB.getContent(record);
            database.update("MAIN", cv, "UNIC_ID=?", new String[]{record.unic_id});
        }

        SY = 0;
        DatabaseManager.getInstance().closeDatabase();
        if (isDeviceOnline() && sp.getBoolean("sync", false) && (sp.getBoolean("premium", false) || sp.getBoolean("access", false))) {
            am.set(AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis(),
                    pendingIntent);
        }
    }
    
    /**
     * Per-side totals in ms; load resets them, then fills them from an open record and adds any
     * running stretch.
     */
    long leftMillis = 0;
    long rightMillis = 0;
    /**
     * Side of the open record, defaulting to 1; play and pause pass it on as insert's vid.
     */
    int lastBreast = 1;
    /**
     * Parsed JSON of the newest breastfeeding row; insert reads its start fields whenever ids is
     * nonempty.
     */
    MyRecordTrackBreast lastTrack;
    /**
     * First column of the newest row, used as the id when a record is rewritten.
     */
    private int id_rec;
    /**
     * Resets per-tap state and draws the idle layout. It then queries this baby's undeleted rows
     * of kinds 10, 11 and 12, ordered by TIMESTAMP so that moveToLast gives the newest. An open
     * breastfeeding record switches the views to timer mode and fills ids, lastTrack, totals,
     * side, comm and id_rec; any other newest row only sets the ago text.
     */
    private void load (Context context, RemoteViews widgetView) {
    	leftMillis = 0;
        rightMillis = 0;
        lastBreast = 1;
        // With SY still 0 this sets the S fields and startMillis to now, the default start for a
        // new session.
        setStart();
        widgetView.setViewVisibility(R.id.left, View.VISIBLE);
        widgetView.setViewVisibility(R.id.right, View.VISIBLE);
        widgetView.setViewVisibility(R.id.solid, View.VISIBLE);
        widgetView.setViewVisibility(R.id.bottle, View.VISIBLE);
        widgetView.setViewVisibility(R.id.play, View.GONE);
        widgetView.setViewVisibility(R.id.pause, View.GONE);
        widgetView.setViewVisibility(R.id.stop, View.GONE);
        widgetView.setViewVisibility(R.id.l_ago, View.VISIBLE);
        widgetView.setViewVisibility(R.id.l_chron, View.GONE);
		DatabaseManager.initializeInstance(new DB(context));
		database = DatabaseManager.getInstance().openDatabase();
        gson = new Gson();
        breastType = new TypeToken<MyRecordTrackBreast>() {
        }.getType();
	    sp = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    Cursor c = database.query("MAIN", null, "(VID=10 OR VID=11 OR VID=12) AND DEL<>1 AND BABY_ID=?",
				new String[]{sp.getString("select","")}, null, null, "TIMESTAMP");
	    if (c.moveToLast()) {
	    	String mtitle = c.getString(c.getColumnIndex("TITLE"));
	    	// A row with an empty TITLE leaves the views as drawn above and the ago text
	    	// untouched.
	    	if (!mtitle.equals("")) {
	    		int vid = c.getInt(c.getColumnIndex("VID"));
	    		if (vid == 10) {
	    			lastTrack = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), breastType);
	    			// compleat 0 marks a session still open; solids and bottle are hidden while it
	    			// lasts.
	    			if (lastTrack.compleat == 0) {
	    				widgetView.setViewVisibility(R.id.solid, View.GONE);
                        widgetView.setViewVisibility(R.id.bottle, View.GONE);
	    				ids = c.getString(c.getColumnIndex("UNIC_ID"));
	    				Date date = null;
	    				Date date2 = null;
	    				try {
	    					date2 = dateFormat.parse(lastTrack.start);
	    					// An empty start_last leaves date null; every later use of date sits
	    					// behind the same emptiness check.
	    					if (!lastTrack.start_last.equals("")) {
	    						date = dateFormat.parse(lastTrack.start_last);
	    					}
	    				} catch (ParseException e) {
	    					e.printStackTrace();
	    				}
	    				leftMillis = lastTrack.left;
	    				rightMillis = lastTrack.right;
	    				lastBreast = lastTrack.last_breast;
	    				// If parsing the start failed, the S fields keep the current time.
	    				if (date2 != null) {
                            Calendar c1 = Calendar.getInstance();
                            c1.setTimeInMillis(date2.getTime());
                            SY = c1.get(Calendar.YEAR);
                            SM = c1.get(Calendar.MONTH);
                            SD = c1.get(Calendar.DAY_OF_MONTH);
                            SMin = c1.get(Calendar.MINUTE);
                            SH = c1.get(Calendar.HOUR_OF_DAY);
                        }
	    				// Called again so that startMillis follows the parsed start.
	    				setStart();
	    				Date date3 = new Date();
	    				// proc 1 means the timer runs, so the stretch since start_last is added to
	    				// the active side. Example: left holds 60,000 ms and start_last is
	    				// 10:00:00; at 10:05:00 leftMillis becomes 60,000 + 300,000 = 360,000,
	    				// which a following insert or finish_ses then saves.
	    				if (lastTrack.proc == 1) {
                            widgetView.setViewVisibility(R.id.play, View.GONE);
                            widgetView.setViewVisibility(R.id.l_ago, View.GONE);
                            widgetView.setViewVisibility(R.id.pause, View.VISIBLE);
                            widgetView.setViewVisibility(R.id.l_chron, View.VISIBLE);
							if (lastTrack.last_breast == 1) {
								if (!lastTrack.start_last.equals("")) {
									leftMillis = leftMillis + date3.getTime() - date.getTime();
									widgetView.setTextViewText(R.id.breast, context.getString(R.string.left));
                                    // The base is elapsedRealtime minus the total, so the
                                    // chronometer shows the accumulated time and keeps counting
                                    // from there.
                                    widgetView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - leftMillis, null, true);
                                    new NotifiBreastfeed(context, leftMillis, true, lastBreast, ids, 1, sp.getString("select", ""));
								}
							} else {
								if (!lastTrack.start_last.equals("")) {
									rightMillis = rightMillis + date3.getTime() - date.getTime();
                                    widgetView.setTextViewText(R.id.breast, context.getString(R.string.right));
                                    widgetView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - rightMillis, null, true);
                                    new NotifiBreastfeed(context, rightMillis, true, lastBreast, ids, 1, sp.getString("select", ""));
								}
							}
						} else {
                            // Paused: totals are shown frozen (started false), and play replaces
                            // pause.
                            setEnd();
                            widgetView.setViewVisibility(R.id.play, View.VISIBLE);
                            widgetView.setViewVisibility(R.id.pause, View.GONE);
                            widgetView.setViewVisibility(R.id.l_ago, View.GONE);
                            widgetView.setViewVisibility(R.id.l_chron, View.VISIBLE);
							if (lastTrack.last_breast == 1) {
								if (!lastTrack.start_last.equals("")) {
                                    widgetView.setTextViewText(R.id.breast, context.getString(R.string.left));
                                    new NotifiBreastfeed(context, leftMillis, true, lastBreast, ids, 0, sp.getString("select", ""));
                                    widgetView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - leftMillis, null, false);
								}
							} else {
								if (!lastTrack.start_last.equals("")) {
                                    widgetView.setTextViewText(R.id.breast, context.getString(R.string.right));
                                    widgetView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - rightMillis, null, false);
                                    new NotifiBreastfeed(context, rightMillis, true, lastBreast, ids, 0, sp.getString("select", ""));
								}
							}
						}
						// The note is kept in comm so later writes preserve it.
						comm = c.getString(c.getColumnIndex("DESCR"));
						id_rec = c.getInt(0);
					    // Only the opposite side's button stays visible, so a tap switches sides;
					    // stop is offered for any open session.
					    if (lastTrack.last_breast == 1) {
                            widgetView.setViewVisibility(R.id.right, View.VISIBLE);
                            widgetView.setViewVisibility(R.id.left, View.GONE);
					    } else {
                            widgetView.setViewVisibility(R.id.left, View.VISIBLE);
                            widgetView.setViewVisibility(R.id.right, View.GONE);
					    }
                        widgetView.setViewVisibility(R.id.stop, View.VISIBLE);
					} else {
						// Finished session: only the elapsed-time text is shown, and comm is
						// cleared for a new session.
						setStart();
	    				comm = "";
	    				String ago = "";
	    				Calendar calendar = Calendar.getInstance();
	    				Long s;
	    				// With breast_start on (the default) the age counts from the row's
	    				// TIMESTAMP, otherwise from lastTrack.l_end.
	    				if (sp.getBoolean("breast_start", true)) {
	    					s = calendar.getTimeInMillis() - c.getLong(c.getColumnIndex("TIMESTAMP"));
	    				} else {
	    					s = calendar.getTimeInMillis() - lastTrack.l_end;
	    				}
	    				widgetView.setViewVisibility(R.id.l_ago, View.VISIBLE);
                        ago = context.getString(R.string.left);
	    				// last_breast 2 labels the text right, any other value left.
	    				if (lastTrack.last_breast == 2) {
                            ago = context.getString(R.string.right);
						} else {
                            ago = context.getString(R.string.left);
						}
	    				ago += " " + elaps_sleep(context, s);
                        widgetView.setTextViewText(R.id.ago, ago);
					}
				} else if (vid == 11) {
					// Bottle row: its JSON vid indexes the three bottle labels, so it has to be 0,
					// 1 or 2.
					Type type2 = new TypeToken<MyRecordBottle>() {}.getType();
					String[] bottle = {context.getString(R.string.b1), context.getString(R.string.b2), context.getString(R.string.b3)};
					MyRecordBottle bottles = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), type2);
					Long s = Calendar.getInstance().getTimeInMillis() - c.getLong(c.getColumnIndex("TIMESTAMP"));
                    widgetView.setTextViewText(R.id.ago, bottle[bottles.vid] + " " + elaps_sleep(context, s));
				} else {
					// Any other row here is kind 12, labelled as solids with its age.
					Long s = Calendar.getInstance().getTimeInMillis() - c.getLong(c.getColumnIndex("TIMESTAMP"));
                    widgetView.setTextViewText(R.id.ago, context.getString(R.string.solid) + " " + elaps_sleep(context, s));
				}
	    	}
	    } else {
	    	// No matching rows: start defaults to now and the age text shows a dash.
	    	setStart();
    		comm = "";
    		String ago = "-";
            widgetView.setTextViewText(R.id.ago, ago);
	    }

        // Cursor and database are closed before the writers reopen the database.
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The E fields are the start plus the left total, e.g. a 10:00 start with leftMillis 360,000
     * gives 10:06.
     */
    private void setEnd() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startMillis + leftMillis);
        ED = c.get(Calendar.DAY_OF_MONTH);
        EM = c.get(Calendar.MONTH);
        EY = c.get(Calendar.YEAR);
        EMin = c.get(Calendar.MINUTE);
        EH = c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Session start in ms, as last set by setStart.
     */
    long startMillis;
    /**
     * Uses the S fields when SY is nonzero, else the current time, then reads every field back
     * from the Calendar, so startMillis and the S fields agree afterwards. Out-of-range fields
     * roll over through the lenient Calendar, and seconds come from the current clock either way.
     */
    private void setStart() {
        Calendar c = Calendar.getInstance();
        if (SY != 0) {
            c.set(SY,SM,SD,SH,SMin);
        }
        startMillis = c.getTimeInMillis();
        SD = c.get(Calendar.DAY_OF_MONTH);
        SM = c.get(Calendar.MONTH);
        SY = c.get(Calendar.YEAR);
        SMin = c.get(Calendar.MINUTE);
        SH = c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Note text carried from the open record into the writers; empty for a new session.
     */
    private String comm = "";
    /**
     * UNIC_ID of the open session, empty when there is none; the writers branch on it and fill it
     * when they create a record.
     */
    private String ids = "";
    /**
     * Builds and pushes one widget's views: sets the sync alarm fields, runs load to draw the
     * current state and wires every button. All broadcast buttons use the widget id as request
     * code with flag 0; their distinct actions keep the PendingIntents apart, and each carries its
     * widget id so onReceive can redraw the right widget.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int widgetID) {
        this.context = context;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent inte = new Intent(context, SyncBroad.class);
        pendingIntent = PendingIntent.getBroadcast(context, 8888888, inte, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.widget_feed);
        load(context, widgetView);

        // Tapping the ago text sends a standard update with this id in EXTRA_APPWIDGET_IDS, which
        // super.onReceive routes to onUpdate for a redraw.
        Intent updateIntent = new Intent(context, WidgetFeeding.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // запоминаем виджет ИД для какого мы вызываем обновление интента
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                new int[] { widgetID });
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID,
                updateIntent, 0);
        // отлавливаем клик на кнопке
        widgetView.setOnClickPendingIntent(R.id.l_ago, pIntent);

        Intent left = new Intent(context, WidgetFeeding.class);
        left.setAction("com.brivovia.android.widget.left");
        // "appWidgetId" is the value of EXTRA_APPWIDGET_ID, the key onReceive reads back to pick
        // the widget to redraw.
        left.putExtra("appWidgetId", widgetID);
        PendingIntent plIntent = PendingIntent.getBroadcast(context, widgetID,
                left, 0);
        widgetView.setOnClickPendingIntent(R.id.left, plIntent);

        left = new Intent(context, WidgetFeeding.class);
        left.setAction("com.brivovia.android.widget.right");
        left.putExtra("appWidgetId", widgetID);
        plIntent = PendingIntent.getBroadcast(context, widgetID,
                left, 0);
        widgetView.setOnClickPendingIntent(R.id.right, plIntent);

        left = new Intent(context, WidgetFeeding.class);
        left.setAction("com.brivovia.android.widget.pause");
        left.putExtra("appWidgetId", widgetID);
        plIntent = PendingIntent.getBroadcast(context, widgetID,
                left, 0);
        widgetView.setOnClickPendingIntent(R.id.pause, plIntent);

        left = new Intent(context, WidgetFeeding.class);
        left.setAction("com.brivovia.android.widget.stop");
        left.putExtra("appWidgetId", widgetID);
        plIntent = PendingIntent.getBroadcast(context, widgetID,
                left, 0);
        widgetView.setOnClickPendingIntent(R.id.stop, plIntent);

        left = new Intent(context, WidgetFeeding.class);
        left.setAction("com.brivovia.android.widget.play");
        left.putExtra("appWidgetId", widgetID);
        plIntent = PendingIntent.getBroadcast(context, widgetID,
                left, 0);
        widgetView.setOnClickPendingIntent(R.id.play, plIntent);

        // Solids and bottle open their dialogs as activities, passing the kind (12 or 11) and an
        // empty ids extra.
        Intent intent = new Intent(context, Solids.class);
        Bundle bundle = new Bundle();
        bundle.putInt("vid", 12);
        bundle.putString("ids", "");
        intent.putExtras(bundle);
        PendingIntent p = PendingIntent.getActivity(context, widgetID, intent, 0);
        widgetView.setOnClickPendingIntent(R.id.solid, p);

        Intent intent2 = new Intent(context, Bottle.class);
        Bundle bundle2 = new Bundle();
        bundle2.putInt("vid", 11);
        bundle2.putString("ids", "");
        intent2.putExtras(bundle2);
        p = PendingIntent.getActivity(context, widgetID, intent2, 0);
        widgetView.setOnClickPendingIntent(R.id.bottle, p);

        // Pushes the finished views; until this call nothing drawn by load is visible.
        appWidgetManager.updateAppWidget(widgetID, widgetView);

    }
    
    /**
     * Reads the context field, so updateWidget or onReceive must have set it first; no active
     * network counts as offline.
     */
    public boolean isDeviceOnline() {
         ConnectivityManager connMgr = (ConnectivityManager)
                 context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
         return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(logTag, "onDeleted " + Arrays.toString(appWidgetIds));

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(logTag, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(logTag, "onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;
        am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent inte = new Intent(this.context, SyncBroad.class);
        pendingIntent = PendingIntent.getBroadcast(this.context, 8888888, inte, PendingIntent.FLAG_UPDATE_CURRENT);
        // These views only serve load's state restore and are never pushed; updateWidget builds
        // fresh ones after the write.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.widget_feed);
        load(context, widgetView);
        if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.left")) {
            insert(context, 1, 1);
        } else if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.right")) {
            insert(context, 2, 1);
        } else if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.play")) {
            insert(context, lastBreast, 1);
        } else if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.pause")) {
            insert(context, lastBreast, 0);
        } else if (intent.getAction().equalsIgnoreCase("com.brivovia.android.widget.stop")) {
            finish_ses(context);
        }
        int appWidgetId = 0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidget(context, appWidgetManager, appWidgetId);
        }

    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(logTag, "onUpdate " + Arrays.toString(appWidgetIds));

        // обновляем каждый виджет из массива appWidgetIds
        for (int widgetID : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetID);
        }

    }

}
