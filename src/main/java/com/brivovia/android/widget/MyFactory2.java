/*
 * Feeds a home-screen collection widget with a journal of recent log rows for the baby chosen in
 * preferences. loadItems reads the MAIN table over a three-day window, newest first, and turns
 * each row into a LogItems entry, with a date header entry ahead of each day. It also fills the
 * name/value lookup lists from SPR. getViewAt turns each entry into RemoteViews, parsing the JSON
 * that many rows keep in their title according to their VID. Running feeding, sleep and stroll
 * rows get a chronometer and buttons whose fill-in intents carry an action code, the row's UNIC_ID
 * and the widget id. getCount and getViewAt read the items, lists, time format and Gson instance
 * that the last loadItems call left behind.
 */
package com.brivovia.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brivovia.android.Converter;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.ItemDoctor;
import com.brivovia.android.Items.ItemMomFood;
import com.brivovia.android.Items.ItemSolid;
import com.brivovia.android.Items.LogItems;
import com.brivovia.android.Items.MyRecordBottle;
import com.brivovia.android.Items.MyRecordNappy;
import com.brivovia.android.Items.MyRecordPotty;
import com.brivovia.android.Items.MyRecordTrackActivity;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The widget host calls onCreate, then onDataSetChanged, before it asks getCount and getViewAt for
 * positions. Every field below keeps its value between those calls.
 */
public class MyFactory2 implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Names from the other_activ array, indexed by MyRecordTrackActivity.vid for VID 18 rows. A
     * vid outside the array's range throws in getViewAt.
     */
    private final String[] otherActivityNames;
    /**
     * Set by loadItems from the system 12/24-hour setting. getViewAt formats every clock time with
     * it, so it is null until the first load has run.
     */
    private String time_format;
    /**
     * Created anew on each load and then reused by getViewAt to parse row JSON, so getViewAt
     * depends on loadItems having run first.
     */
    private Gson gson;

    /**
     * Drops seconds and milliseconds from an epoch-millisecond time in the default time zone, so a
     * difference of two such values is a whole number of minutes. Example: 12:34:56.789 becomes
     * 12:34:00.000.
     */
    private static long sec0(long l) {

        Calendar first_date = Calendar.getInstance();
        first_date.setTimeInMillis(l);
        first_date.set(Calendar.SECOND, 0);
        first_date.set(Calendar.MILLISECOND, 0);
        return first_date.getTimeInMillis();
    }

    /**
     * Builds the "  |  … ago" suffix that getViewAt appends after a clock time, showing whole
     * hours and leftover minutes. Example: p = 5,430,000 ms gives 1 hour (3,600,000 ms), and the
     * remaining 1,830,000 / 60,000 gives 30 minutes. The result is "  |  1" + h string + " 30" +
     * min string + " " + ago string. Anything under a minute prints as 0 minutes.
     */
    private String elaps(long p, boolean show_year) {
        int pe_hours = (int) (p / (1000 * 60 * 60));
        // The cast applies to the millisecond remainder before the division, so this yields the
        // whole minutes left after the whole hours are removed.
        int pe_min = (int) (p - pe_hours * 1000 * 60 * 60) / (1000 * 60);
        int pe_min_seconds;
        pe_min_seconds = (int) (p - pe_hours * 1000 * 60 * 60 - pe_min * 1000 * 60) / 1000;
        String ago;
        // The hours part appears only once at least one full hour has passed; otherwise only the
        // minute count is printed.
        if (pe_hours > 0) {
            ago = "  |  " + pe_hours + context.getString(R.string.h) + " " + pe_min;
        } else {
            if (pe_min > 0) {
                ago = "  |  " + pe_min;
            } else {
                ago = "  |  0";
            }
        }
        // The min and ago texts are appended in every branch, so the three cases differ only in
        // the numbers printed before them.
        ago = ago + context.getString(R.string.min);
        ago = ago + " " + context.getString(R.string.ago);
        return ago;
    }

    /**
     * Formats one side's feed time behind the l string, keeping two units. From one hour up it
     * shows hours and minutes; from one minute up, minutes and seconds; below that, seconds only.
     * Example: p = 95,000 ms gives 0 h, 1 min, 35 s, so the text is l string + ": 1" + min + " 35"
     * + sec. The parts are written into leftHours, leftMinutes and leftSeconds, the same fields
     * that elaps_sleep writes.
     */
    private String elaps_left(long p) {
        leftHours = (int) (p / (1000 * 60 * 60));
        leftMinutes = (int) (p - leftHours * 1000 * 60 * 60) / (1000 * 60);
        leftSeconds = (int) (p - leftHours * 1000 * 60 * 60 - leftMinutes * 1000 * 60) / 1000;
        String ago;
        if (leftHours > 0) {
            ago = context.getString(R.string.l) + ": " + leftHours + context.getString(R.string.h) + " " + leftMinutes + context.getString(R.string.min);
        } else {
            if (leftMinutes > 0) {
                ago = context.getString(R.string.l) + ": " + leftMinutes + context.getString(R.string.min) + " " + leftSeconds + context.getString(R.string.sec);
            } else {
                ago = context.getString(R.string.l) + ": " + leftSeconds + context.getString(R.string.sec);
            }
        }
        return ago;
    }

    /**
     * Same breakdown as elaps_left but behind the r string, and it stores its parts in the elapsed
     * fields. When getViewAt calls both helpers for one row, neither overwrites the other's
     * numbers. Example: p = 4,500,000 ms is 1 h 15 min and prints r string + ": 1" + h + " 15" +
     * min.
     */
    private String elaps_right(long p) {
        elapsedHours = (int) (p / (1000 * 60 * 60));
        elapsedMinutes = (int) (p - elapsedHours * 1000 * 60 * 60) / (1000 * 60);
        elapsedSeconds = (int) (p - elapsedHours * 1000 * 60 * 60 - elapsedMinutes * 1000 * 60) / 1000;
        String ago;
        if (elapsedHours > 0) {
            ago = context.getString(R.string.r) + ": " + elapsedHours + context.getString(R.string.h) + " " + elapsedMinutes + context.getString(R.string.min);
        } else {
            if (elapsedMinutes > 0) {
                ago = context.getString(R.string.r) + ": " + elapsedMinutes + context.getString(R.string.min) + " " + elapsedSeconds + context.getString(R.string.sec);
            } else {
                ago = context.getString(R.string.r) + ": " + elapsedSeconds + context.getString(R.string.sec);
            }
        }
        return ago;
    }

    /**
     * Unprefixed form used after the titles of finished sleep, stroll and other-activity rows.
     * Example: 3,725,000 ms prints 1 h 2 min; the 5 seconds are dropped once hours show. It reuses
     * the left fields that elaps_left also writes.
     */
    private String elaps_sleep(long p) {
        leftHours = (int) (p / (1000 * 60 * 60));
        leftMinutes = (int) (p - leftHours * 1000 * 60 * 60) / (1000 * 60);
        leftSeconds = (int) (p - leftHours * 1000 * 60 * 60 - leftMinutes * 1000 * 60) / 1000;
        String ago;
        // At an hour or more the seconds are not printed, matching the two-unit rule of the other
        // helpers.
        if (leftHours > 0) {
            ago = leftHours + context.getString(R.string.h) + " " + leftMinutes + context.getString(R.string.min);
        } else {
            if (leftMinutes > 0) {
                ago = leftMinutes + context.getString(R.string.min) + " " + leftSeconds + context.getString(R.string.sec);
            } else {
                ago = leftSeconds + context.getString(R.string.sec);
            }
        }
        return ago;
    }

    /**
     * Sixteen drawable ids in fixed order, so valid indexes run from 0 to 15.
     */
    private int[] foodIcons = new int[]{
            R.drawable.ic_food_1,
            R.drawable.ic_food_2,
            R.drawable.ic_food_3,
            R.drawable.ic_food_4,
            R.drawable.ic_food_5,
            R.drawable.ic_food_6,
            R.drawable.ic_food_7,
            R.drawable.ic_food_8,
            R.drawable.ic_food_9,
            R.drawable.ic_food_10,
            R.drawable.ic_food_11,
            R.drawable.ic_food_12,
            R.drawable.ic_food_13,
            R.drawable.ic_food_14,
            R.drawable.ic_food_15,
            R.drawable.ic_food_16,
    };
    /**
     * Entries the widget shows, in display order: date headers mixed with log rows, newest first.
     * The list is created in onCreate and cleared and refilled by loadItems. The positions that
     * getViewAt receives index into it.
     */
    private List<LogItems> items;
    /**
     * Pattern of the DAT column. Its fixed-width, largest-unit-first layout is why ordering DAT as
     * text sorts rows by time. It parses in the default time zone.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Passed to DatabaseManager on every load; it is not read anywhere else in this class.
     */
    private DB db;
    /**
     * Handle from DatabaseManager, valid only between openDatabase and closeDatabase inside
     * loadItems.
     */
    private SQLiteDatabase database;
    /**
     * After a load with rows, holds the TIMESTAMP of the last row read, which with the DAT DESC
     * order is the oldest row in the window. It is not reset, so an empty window leaves the value
     * from an earlier load.
     */
    private long lastTimestamp = 0;
    /**
     * Gson needs these captured Type objects because a generic type such as ArrayList<ItemSolid>
     * loses its element type at run time. Passing the plain class would give lists of untyped maps
     * instead of typed items.
     */
    Type doctorType = new TypeToken<ItemDoctor>() {
    }.getType();
    Type breastType = new TypeToken<MyRecordTrackBreast>() {
    }.getType();
    Type sleepType = new TypeToken<MyRecordTrackSleep>() {
    }.getType();
    Type bottleType = new TypeToken<MyRecordBottle>() {
    }.getType();
    Type nappyType = new TypeToken<MyRecordNappy>() {
    }.getType();
    Type pottyType = new TypeToken<MyRecordPotty>() {
    }.getType();
    /**
     * The two list types are parsed straight from a row's TITLE in getViewAt for VID 12 and VID 20
     * rows.
     */
    Type solidListType = new TypeToken<ArrayList<ItemSolid>>() {
    }.getType();
    Type momFoodListType = new TypeToken<ArrayList<ItemMomFood>>() {
    }.getType();
    Type activityType = new TypeToken<MyRecordTrackActivity>() {
    }.getType();
    /**
     * Parallel lists for the VID 10, 11 and 12 rows that loadItems counts; index k in all three
     * refers to the same row. Start times are minute-truncated. An entry's duration is its start
     * minus the time of the next older counted row. It is filled in when that older row arrives;
     * until then it is 0, so the last entry appended keeps 0.
     */
    ArrayList<Integer> breastIds = new ArrayList<Integer>();
    ArrayList<Long> breastDurations = new ArrayList<Long>();
    ArrayList<Long> breastStartTimes = new ArrayList<Long>();
    /**
     * Same parallel layout for VID 14 rows. A duration holds the gap from the end of the next
     * older sleep to this sleep's start.
     */
    ArrayList<Integer> sleepIds = new ArrayList<Integer>();
    ArrayList<Long> sleepDurations = new ArrayList<Long>();
    ArrayList<Long> sleepStartTimes = new ArrayList<Long>();
    /**
     * Name and value pairs from SPR, one pair per row, kept at matching indexes so getViewAt can
     * turn a stored value into its name with indexOf. type1 serves VID 4 titles, type2 VID 5,
     * type3 VID 8 and type4 VID 2.
     */
    ArrayList<String> type1Names = new ArrayList<String>();
    ArrayList<String> type1Values = new ArrayList<String>();
    ArrayList<String> type2Names = new ArrayList<String>();
    ArrayList<String> type2Values = new ArrayList<String>();
    ArrayList<String> type3Names = new ArrayList<String>();
    ArrayList<String> type3Values = new ArrayList<String>();
    ArrayList<String> type4Names = new ArrayList<String>();
    ArrayList<String> type4Values = new ArrayList<String>();
    /**
     * Each flag is set once the first counted row of its kind is recorded. After that, later rows
     * fill in the duration of the entry before them instead of opening the lists.
     */
    boolean breastStarted = false;
    boolean sleepStarted = false;
    /**
     * Three names built in the constructor. MyRecordBottle.vid indexes them for VID 11 rows, so
     * vid values 0 to 2 are valid. pumpSourceNames is indexed the same way for VID 13 rows.
     */
    final String[] bottleSourceNames;
    final String[] pumpSourceNames;
    /**
     * Reloaded from the teeth array on each load and passed to title, which reads index TOOTH − 1.
     */
    private String[] teethNames;
    /**
     * Scratch results of the elaps_* helpers. The left trio is shared by elaps_left and
     * elaps_sleep, and the elapsed trio belongs to elaps_right.
     */
    int leftHours, leftMinutes, leftSeconds, elapsedHours, elapsedMinutes, elapsedSeconds;
    Context context;
    SimpleDateFormat timeOnlyFormat;
    /**
     * Taken from the launching intent, or INVALID_APPWIDGET_ID when the extra is missing. It is
     * copied into every fill-in intent so the click handler can tell which widget the tap came
     * from.
     */
    int appWidgetId;
    private SharedPreferences prefs;

    /**
     * Reads only what stays fixed for the factory's life: preferences, the widget id and the
     * localized name arrays. items stays null until onCreate.
     */
    MyFactory2(Context context, Intent intent) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        this.timeOnlyFormat = new SimpleDateFormat("HH:mm:ss");
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Order matters: position 0, 1 or 2 must match the vid stored in bottle JSON, since
        // getViewAt indexes this array with it.
        this.bottleSourceNames = new String[]{
                context.getString(R.string.b1),
                context.getString(R.string.b2),
                context.getString(R.string.b3),
        };
        // Indexed by the pump record's vid in getViewAt, so the left, right and both-sides texts
        // sit at 0, 1 and 2.
        this.pumpSourceNames = new String[]{
                context.getString(R.string.left),
                context.getString(R.string.right),
                context.getString(R.string.leftright),
        };
        otherActivityNames = context.getResources().getStringArray(R.array.other_activ);
    }

    /**
     * Counts date headers and log rows alike. It requires onCreate to have created the list.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Runs loadItems on a background thread, with an empty result step. loadItems uses the outer
     * factory's context and fields, not this task's own context field.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public MyAsyncTask(Context context) {
            this.context = context;
        }

        /**
         * Everything happens here, off the main thread, because loadItems queries the database.
         */
        @Override
        protected Void doInBackground(Void... params) {
            loadItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * The list position doubles as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning null lets the host show its default loading view while getViewAt is pending.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    /**
     * Matches the two layouts that getViewAt returns: the date header and the log row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Only creates the empty list; the data arrives with the first onDataSetChanged.
     */
    @Override
    public void onCreate() {
        items = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The host calls this when the widget's data is marked changed. It runs on a binder thread, so
     * the synchronous database read in loadItems does not block the UI thread.
     */
    @Override
    public void onDataSetChanged() {
        loadItems();
    }

    /**
     * Rebuilds items and the SPR lookup lists from the database. Order matters: the lists and
     * time_format are reset first, the MAIN query then fills items, and SPR then refills the
     * lookup lists. The cursor and database are released in the finally block whatever happens.
     */
    final void loadItems() {

        // Clearing first keeps a reload from appending to the previous entries. The type lists are
        // cleared for the same reason before SPR is read again.
        items.clear();
        // Reloaded each time so a change of locale reaches the tooth names passed to title.
        teethNames = context.getResources().getStringArray(R.array.teeth);
        // getViewAt keeps using this instance after the load has finished.
        gson = new Gson();
        type1Names.clear();
        type1Values.clear();
        type2Names.clear();
        type2Values.clear();
        type3Names.clear();
        type3Values.clear();
        type4Names.clear();
        type4Values.clear();

        // Follows the device's 12/24-hour setting so widget times match the system clock.
        if (DateFormat.is24HourFormat(context)) {
            time_format = "kk:mm";
        } else {
            time_format = "hh:mm a";
        }

        // Registers a DB with DatabaseManager on every load, then opens through the shared
        // manager. The matching closeDatabase is in the finally block below.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        Cursor c = null;
        try {

        // Builds the window from now. to is today at 23:59:59 with the current milliseconds kept,
        // and from is the same moment three days earlier. Example: on the 10th, to is the 10th at
        // 23:59:59 and from is the 7th at 23:59:59, so rows dated the 8th, 9th and 10th are read.
        // d keeps today's day of month for the header logic.
        Calendar log_cal = Calendar.getInstance();
        int d = log_cal.get(Calendar.DATE);
        log_cal.set(Calendar.HOUR_OF_DAY, 23);
        log_cal.set(Calendar.MINUTE, 59);
        log_cal.set(Calendar.SECOND, 59);
        long to = log_cal.getTimeInMillis();
        // add on DAY_OF_MONTH rolls back across month and year boundaries, so the window works on
        // the 1st of a month too.
        log_cal.add(Calendar.DAY_OF_MONTH, -3);
        long from = log_cal.getTimeInMillis();

        // Skips rows whose DEL is 1 and keeps those whose BABY_ID equals the select preference,
        // which is bound as an argument. The bounds are longs, so they are placed directly in the
        // selection text. DAT DESC puts the newest row first, which the header and duration code
        // below depend on.
        c = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? " + " AND " + "(TIMESTAMP<=" + to + " AND TIMESTAMP>=" + from + ")", new String[]{prefs.getString("select", "")}, null, null, "DAT DESC");


        // Display text of the current row, refilled by title for each row before its LogItems is
        // built.
        String t = "";
        // When the newest row falls on today's date, a header for today is added before the loop.
        // Otherwise the loop adds one itself, because that row's day differs from d. Either way
        // the first row gets exactly one header.
        if (c.moveToFirst()) {
            Calendar log_calendar = Calendar.getInstance();
            try {
                // A DAT that fails to parse leaves the calendar at now, so such a row is grouped
                // under today.
                Date date = dateTimeFormat.parse(c.getString(c.getColumnIndex("DAT")));
                log_calendar.setTimeInMillis(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Only the day of month is compared here, as in the loop below.
            if (d == log_calendar.get(Calendar.DATE)) {
                // Header entries carry zeros and empty strings apart from the date text in the
                // date_format pattern. getViewAt shows only that text for them.
                items.add(new LogItems(0, 0, DateFormat.format(context.getString(R.string.date_format), log_calendar).toString(), 0, "0", 0, "", 0L, "", "", ""));
            }
            // The cursor is already on the first row, so a do-while processes it before moveToNext
            // advances.
            do {
                Calendar cursor_calendar = Calendar.getInstance();
                try {
                    Date date = dateTimeFormat.parse(c.getString(c.getColumnIndex("DAT")));
                    cursor_calendar.setTimeInMillis(date.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Overwritten for every row, so after the loop it holds the oldest row's
                // TIMESTAMP.
                lastTimestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
                // For JSON-backed VIDs, t stays the raw TITLE JSON, which getViewAt parses again
                // when it draws the row.
                t = title(context, prefs, teethNames, c);

                // Sleep bookkeeping for VID 14 rows. Rows arrive newest first, so the entry at
                // index last is the newer neighbour of this row.
                if (c.getInt(c.getColumnIndex("VID")) == 14) {
                    if (sleepStarted) {
                        // last is taken before this row is appended, so it still points at the
                        // newer sleep.
                        int last = sleepIds.size() - 1;
                        sleepIds.add(c.getInt(c.getColumnIndex("id")));
                        // Later sleep rows take their start from TIMESTAMP, while the first row
                        // below prefers l_start from its JSON.
                        sleepStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));

                        MyRecordTrackSleep sleepS = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), sleepType);
                        if (sleepS != null) {
                            // Gap between sleeps: the newer sleep's start minus this row's end,
                            // both minute-truncated. Example: the newer sleep started at 14:00 and
                            // this one ended at 11:30, so the entry at last becomes 9,000,000 ms
                            // (2.5 h). A TITLE that parses to null leaves that entry at 0.
                            sleepDurations.set(last, sleepStartTimes.get(last) - sec0(sleepS.l_end));
                        }
                        // The new entry stays 0 until an older sleep row fills it in.
                        sleepDurations.add((long) 0);
                    } else {
                        // First sleep seen in this load: it opens the lists and sets sleepStarted.
                        sleepIds.add(c.getInt(c.getColumnIndex("id")));
                        MyRecordTrackSleep sleepS = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), sleepType);
                        // Falls back to TIMESTAMP when the TITLE JSON parses to null, for example
                        // an empty TITLE.
                        sleepStartTimes.add(sec0(sleepS != null ? sleepS.l_start : c.getLong(c.getColumnIndex("TIMESTAMP"))));
                        sleepDurations.add((long) 0);
                        sleepStarted = true;
                    }
                }

                // VID 10, 11 and 12 rows feed the breast lists. With the breast_start preference
                // on (the default), gaps run between row TIMESTAMPs. With it off, VID 10 rows are
                // measured from the end stored in their JSON. VID 11 rows count only when their
                // bottle vid is 0 or 1, the first two bottleSourceNames entries.
                if (c.getInt(c.getColumnIndex("VID")) == 10 || c.getInt(c.getColumnIndex("VID")) == 11 || c.getInt(c.getColumnIndex("VID")) == 12) {
                    if (breastStarted) {
                        // The same preference also decides in getViewAt whether a finished feed's
                        // ago text counts from its start or from its end.
                        if (prefs.getBoolean("breast_start", true)) {
                            if (c.getInt(c.getColumnIndex("VID")) != 11) {
                                int last = breastIds.size() - 1;
                                breastIds.add(c.getInt(c.getColumnIndex("id")));
                                breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                // Gap from the newer counted row's start back to this row's start,
                                // minute-truncated. Example: the newer row at 15:20 and this one
                                // at 12:05 give 11,700,000 ms (3 h 15 min).
                                breastDurations.set(last, breastStartTimes.get(last) - sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                breastDurations.add((long) 0);
                            } else {
                                MyRecordBottle bottleS = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), bottleType);
                                // Bottle rows of the third source are left out of the breast lists
                                // entirely.
                                if (bottleS.vid == 0 || bottleS.vid == 1) {
                                    int last = breastIds.size() - 1;
                                    breastIds.add(c.getInt(c.getColumnIndex("id")));
                                    breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                    breastDurations.set(last, breastStartTimes.get(last) - sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                    breastDurations.add((long) 0);
                                }
                            }
                        } else {
                            // With breast_start off, a VID 10 feed is measured from its recorded
                            // end: the newer start minus sec0(l_end). If the JSON parses to null,
                            // the gap stays 0.
                            if (c.getInt(c.getColumnIndex("VID")) == 10) {
                                int last = breastIds.size() - 1;
                                breastIds.add(c.getInt(c.getColumnIndex("id")));
                                breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));

                                MyRecordTrackBreast breast = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), breastType);
                                if (breast != null) {
                                    breastDurations.set(last, breastStartTimes.get(last) - sec0(breast.l_end));
                                }
                                breastDurations.add((long) 0);
                            } else if (c.getInt(c.getColumnIndex("VID")) != 11) {
                                int last = breastIds.size() - 1;
                                breastIds.add(c.getInt(c.getColumnIndex("id")));
                                breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                breastDurations.set(last, breastStartTimes.get(last) - sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                breastDurations.add((long) 0);
                            } else {
                                MyRecordBottle bottleS = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), bottleType);
                                if (bottleS.vid == 0 || bottleS.vid == 1) {
                                    int last = breastIds.size() - 1;
                                    breastIds.add(c.getInt(c.getColumnIndex("id")));
                                    breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                    breastDurations.set(last, breastStartTimes.get(last) - sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                    breastDurations.add((long) 0);
                                }
                            }
                        }
                    } else {
                        // First counted row of the load: it opens the three lists with a 0
                        // duration and sets breastStarted so later rows link to it.
                        if (prefs.getBoolean("breast_start", true)) {
                            if (c.getInt(c.getColumnIndex("VID")) != 11) {
                                breastStarted = true;
                                breastIds.add(c.getInt(c.getColumnIndex("id")));
                                breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                breastDurations.add((long) 0);
                            } else {
                                MyRecordBottle bottleS = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), bottleType);
                                if (bottleS.vid == 0 || bottleS.vid == 1) {
                                    breastStarted = true;
                                    breastIds.add(c.getInt(c.getColumnIndex("id")));
                                    breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                    breastDurations.add((long) 0);
                                }
                            }
                        } else {
                            // The first VID 10 feed prefers l_start from its JSON and falls back
                            // to TIMESTAMP when the JSON parses to null.
                            if (c.getInt(c.getColumnIndex("VID")) == 10) {
                                breastStarted = true;
                                breastIds.add(c.getInt(c.getColumnIndex("id")));
                                MyRecordTrackBreast breast = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), breastType);
                                breastStartTimes.add(sec0(breast != null ? breast.l_start : c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                breastDurations.add((long) 0);
                            } else if (c.getInt(c.getColumnIndex("VID")) != 11) {
                                breastStarted = true;
                                breastIds.add(c.getInt(c.getColumnIndex("id")));
                                breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                breastDurations.add((long) 0);
                            } else {
                                MyRecordBottle bottleS = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), bottleType);
                                if (bottleS.vid == 0 || bottleS.vid == 1) {
                                    breastStarted = true;
                                    breastIds.add(c.getInt(c.getColumnIndex("id")));
                                    breastStartTimes.add(sec0(c.getLong(c.getColumnIndex("TIMESTAMP"))));
                                    breastDurations.add((long) 0);
                                }
                            }
                        }
                    }
                }

                // A change of day of month starts a new header. Comparing only the day is enough
                // because the window covers at most four consecutive dates, and consecutive dates
                // have different day numbers.
                if (d != cursor_calendar.get(Calendar.DATE)) {
                    d = cursor_calendar.get(Calendar.DATE);
                    items.add(new LogItems(0, 0, DateFormat.format(context.getString(R.string.date_format), cursor_calendar).toString(), 0, "0", 0, "", 0L, "", "", ""));
                }
                // Data row, in argument order: id, 1 where headers pass 0, the raw DAT, the
                // current day of month, the short weekday name, VID, the display text t,
                // TIMESTAMP, DESCR, SOURCE and UNIC_ID.
                items.add(new LogItems(
                        c.getInt(c.getColumnIndex("id")),
                        1,
                        c.getString(c.getColumnIndex("DAT")),
                        d,
                        DateFormat.format("EE", cursor_calendar).toString(),
                        c.getInt(c.getColumnIndex("VID")),
                        t,
                        c.getLong(c.getColumnIndex("TIMESTAMP")),
                        c.getString(c.getColumnIndex("DESCR")),
                        c.getString(c.getColumnIndex("SOURCE")),
                        c.getString(c.getColumnIndex("UNIC_ID"))
                ));
            } while (c.moveToNext());
        }
        c.close();
        c.close();


        // SPR rows: column 2 is the list type, column 1 the display name, column 3 the stored value
        c = database.query("SPR", null, null, null, null, null, null);
        // Column 2 values other than 1, 2 and 4 land in the type3 lists, so type 3 rows and any
        // unknown type share them.
        if (c.moveToFirst()) {
            do {
                if (c.getInt(2) == 1) {
                    type1Names.add(c.getString(1));
                    type1Values.add(c.getString(3));
                } else if (c.getInt(2) == 2) {
                    type2Names.add(c.getString(1));
                    type2Values.add(c.getString(3));
                } else if (c.getInt(2) == 4) {
                    type4Names.add(c.getString(1));
                    type4Values.add(c.getString(3));
                } else {
                    type3Names.add(c.getString(1));
                    type3Values.add(c.getString(3));
                }
            } while (c.moveToNext());
        }
        } finally {
            // Runs even when the query or a JSON parse throws, so the current cursor is closed and
            // the manager's open database is released. c can still be null if the first query
            // threw before returning.
            if (c != null) {
                c.close();
            }
            // Pairs with openDatabase above; skipping it would leave the manager's open count
            // raised.
            DatabaseManager.getInstance().closeDatabase();
        }
        // Sets the provider's syncAllowed flag. It is reached only when loading finished without
        // an exception escaping, since it sits after the finally block.
        MyProvider2.syncAllowed = true;
    }

    /**
     * The text a log row shows: growth (3), temperature (6), tooth (7) and bath (17) rows keep
     * their values in WE, H, HE and TOOTH with an empty TITLE; any other row shows its TITLE.
     * The daily log (Explore) builds its rows with this too.
     */
    public static String title(Context context, SharedPreferences prefs, String[] teethNames, Cursor c) {
        // Starts from the stored TITLE, so rows of other VIDs come back unchanged, JSON included.
        String t = c.getString(c.getColumnIndex("TITLE"));
        if (c.getInt(c.getColumnIndex("VID")) == 6) {
            // unit_t set to 1 converts WE with celToFar before rounding to one decimal; any other
            // value prints WE rounded as stored.
            if (prefs.getInt("unit_t", 0) == 1) {
                t = context.getString(R.string.temp) + " " + Converter.round1(Converter.celToFar(c.getFloat(c.getColumnIndex("WE")))) + " " + context.getString(R.string.f);
            } else {
                t = context.getString(R.string.temp) + " " + Converter.round1(c.getFloat(c.getColumnIndex("WE"))) + " " + context.getString(R.string.c);
            }
        } else if (c.getInt(c.getColumnIndex("VID")) == 17) {
            if (prefs.getInt("unit_t", 0) == 1) {
                t = context.getString(R.string.bath) + " " + Converter.round1(Converter.celToFar(c.getFloat(c.getColumnIndex("WE")))) + " " + context.getString(R.string.f);
                // TOOTH doubles as a flag on these rows: 1 appends the hair text in brackets.
                if (c.getInt(c.getColumnIndex("TOOTH")) == 1) {
                    t += " (" + context.getString(R.string.hair) + ")";
                }
            } else {
                t = context.getString(R.string.bath) + " " + Converter.round1(c.getFloat(c.getColumnIndex("WE"))) + " " + context.getString(R.string.c);
                if (c.getInt(c.getColumnIndex("TOOTH")) == 1) {
                    t += " (" + context.getString(R.string.hair) + ")";
                }
            }
        } else if (c.getInt(c.getColumnIndex("VID")) == 7) {
            // TOOTH is 1-based: 1 picks teethNames[0]. A value of 0 or one past the array's length
            // throws.
            int i = c.getInt(c.getColumnIndex("TOOTH"));
            t = teethNames[i - 1];
        } else if (c.getInt(c.getColumnIndex("VID")) == 3) {
            // unit_w set to 1 prints WE through gToLb and gToOunce instead of the split below.
            if (prefs.getInt("unit_w", 0) == 1) {
                t = context.getString(R.string.weight) + " " + Converter.gToLb(c.getFloat(c.getColumnIndex("WE"))) + " " + context.getString(R.string.lb) + " " + Converter.round1(Converter.gToOunce(c.getFloat(c.getColumnIndex("WE")))) + " " + context.getString(R.string.oz) + "; ";
            } else {
                // Splits WE by 1000 into two whole parts: 3750 gives 3 and 750, printed with the
                // kg and g texts. The int casts drop any fraction.
                int wkg = (int) (c.getFloat(c.getColumnIndex("WE")) / 1000);
                int wg = (int) (c.getFloat(c.getColumnIndex("WE")) - wkg * 1000);
                t = context.getString(R.string.weight) + " " + wkg + " " + context.getString(R.string.kg) + " " + wg + " " + context.getString(R.string.g) + "; ";
            }

            // unit_g set to 1 converts H and HE with cmToIn. The head value is added only when HE
            // is above 0, and each part ends with "; ".
            if (prefs.getInt("unit_g", 0) == 1) {
                t += context.getString(R.string.height) + " " + Converter.round1(Converter.cmToIn(c.getFloat(c.getColumnIndex("H")))) + " " + context.getString(R.string.in) + "; ";
                if (c.getFloat(c.getColumnIndex("HE")) > 0) {
                    t += context.getString(R.string.head) + " " + Converter.round1(Converter.cmToIn(c.getFloat(c.getColumnIndex("HE")))) + " " + context.getString(R.string.in) + "; ";
                }
            } else {
                // The metric branch rounds H to one decimal and prints it with the cm text.
                t += context.getString(R.string.height) + " " + Converter.round1(Converter.round1(c.getFloat(c.getColumnIndex("H")))) + " " + context.getString(R.string.cm) + "; ";
                if (c.getFloat(c.getColumnIndex("HE")) > 0) {
                    t += context.getString(R.string.head) + " " + Converter.round1(Converter.round1(c.getFloat(c.getColumnIndex("HE")))) + " " + context.getString(R.string.cm) + "; ";
                }
            }
        }
        return t;
    }

    /**
     * Builds the view for one position. Headers show only their date text. Log rows start from a
     * shared setup: descr shown only when present, chronometer and buttons hidden, a clock time,
     * and the ago text. A switch on VID then sets the icon and tint and may rewrite title, date or
     * descr from the row's JSON; VIDs without a case keep that shared text. Every log row ends
     * with a fill-in intent for taps on the whole row.
     */
    @Override
    public RemoteViews getViewAt(int i) {
        // A vid_log of 0 marks the date headers that loadItems inserts.
        if (items.get(i).vid_log == 0) {
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.item_new_widget_header);
            remoteView.setTextViewText(R.id.header_day, items.get(i).date);
            return (remoteView);
        } else {
            // The grey date color and the hidden chronometer and button bar are set for every row.
            // The running-row branches below turn them back on and recolor the date.
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.item_new_widget);
            remoteView.setTextViewText(R.id.title, items.get(i).title);
            remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_grey_500));
            remoteView.setViewVisibility(R.id.chron, View.GONE);
            remoteView.setViewVisibility(R.id.ll_button, View.GONE);
            // DESCR is shown as it is here; several cases below replace this text or its
            // visibility.
            if (items.get(i).descr.length() > 0) {
                remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                remoteView.setTextViewText(R.id.descr, items.get(i).descr);
            } else {
                remoteView.setViewVisibility(R.id.descr, View.GONE);
            }
            String time_date = "";

            // VIDs 1, 2, 3, 7 and 8 show only the clock time from TIMESTAMP. The others parse DAT
            // and, when it lies less than 48 hours in the past, add the ago text. Example: DAT at
            // 09:15 with now 11:45 gives pe = 9,000,000 ms and "09:15  |  2" + h + " 30" + min + "
            // " + ago in 24-hour form.
            if (items.get(i).vid == 1 || items.get(i).vid == 3 || items.get(i).vid == 7 || items.get(i).vid == 2 || items.get(i).vid == 8) {
                time_date = DateFormat.format(time_format, items.get(i).timestamp).toString();
            } else {
                Calendar cal = Calendar.getInstance();
                Date startProgress = null;
                try {
                    startProgress = dateTimeFormat.parse(items.get(i).date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date date = new Date();
                Long pe = date.getTime() - startProgress.getTime();
                // pe must be positive, so a DAT in the future gets no suffix; 48 hours is
                // 172,800,000 ms, which fits in an int.
                if (pe > 0 && pe < 1000 * 60 * 60 * 48) {
                    time_date = DateFormat.format(time_format, startProgress).toString() + elaps(pe, true);
                } else {
                    time_date = DateFormat.format(time_format, startProgress).toString();
                }
            }
            remoteView.setTextViewText(R.id.date, time_date);
            String t = "";
            StringBuffer b = new StringBuffer();
            // Cases that parse JSON run it against the text stored when the row was loaded. Apart
            // from the breast case, they are not wrapped in a try, so malformed JSON there throws
            // out of getViewAt.
            switch (items.get(i).vid) {
                case 1:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_event_note_white_24dp);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_amber_400));
                    // Notes longer than 180 characters are cut to their first 180 characters
                    // followed by "... ".
                    if (items.get(i).descr.length() > 180) {
                        t = items.get(i).descr.substring(0, 180) + "... ";
                        remoteView.setTextViewText(R.id.descr, t);
                    } else {
                        remoteView.setTextViewText(R.id.descr, items.get(i).descr);
                    }
                    break;
                case 3:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_length);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_green_400));
                    break;
                case 9:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_doctor_visit);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_blue_400));
                    // Doctor rows keep their details as JSON in DESCR, not TITLE. The clinic and
                    // doctor lines get labels, and the note follows after a blank line only when
                    // one of them was printed. A note on its own therefore has no leading blank
                    // line.
                    ItemDoctor doctor = gson.fromJson(items.get(i).descr, doctorType);
                    boolean separator = false;
                    if (!doctor.clinic.equals("")) {
                        t += context.getString(R.string.hospital) + ": " + doctor.clinic + "\n";
                        separator = true;
                    }
                    if (!doctor.doctor.equals("")) {
                        t += context.getString(R.string.doctor) + ": " + doctor.doctor + "\n";
                        separator = true;
                    }
                    // separator records whether a labelled line came first; the note is appended
                    // in either branch, empty or not.
                    if (separator && doctor.note.length() > 0) {
                        t += "\n" + doctor.note;
                    } else {
                        t += doctor.note;
                    }
                    if (t.length() > 0) {
                        remoteView.setTextViewText(R.id.descr, t);
                        remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                    } else {
                        remoteView.setViewVisibility(R.id.descr, View.GONE);
                    }
                    break;
                case 8:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_vacc);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_green_400));
                    if (items.get(i).title != null && items.get(i).title.length() > 0) {
                        // TITLE lists stored SPR values separated by ";", each mapped to its name
                        // through the type3 lists. A value that is not found gives index -1, get
                        // throws, and the empty catch skips that value.
                        String[] sp = items.get(i).title.split(";");
                        for (int j = 0; j < sp.length; j++) {
                            try {
                                b.append(type3Names.get(type3Values.indexOf(sp[j])));
                                if (j != sp.length - 1) {
                                    b.append(", ");
                                }
                            } catch (Exception e) {
                            }
                        }
                        remoteView.setTextViewText(R.id.title, b);
                    }
                    break;
                case 2:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_star);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_amber_400));
                    if (items.get(i).title != null && items.get(i).title.length() > 0) {
                        // Same lookup as above, against the type4 lists.
                        String[] sp = items.get(i).title.split(";");
                        for (int j = 0; j < sp.length; j++) {
                            try {
                                b.append(type4Names.get(type4Values.indexOf(sp[j])));
                                if (j != sp.length - 1) {
                                    b.append(", ");
                                }
                            } catch (Exception e) {
                            }
                        }
                        remoteView.setTextViewText(R.id.title, b);
                    }
                    break;
                case 17:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_bath);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_blue_400));
                    break;
                case 7:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_tooth);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_blue_400));
                    break;
                case 6:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_temp);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_deep_orange_400));
                    break;
                case 5:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_pill);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_indigo_400));
                    if (items.get(i).title != null && items.get(i).title.length() > 0) {
                        // Same lookup, against the type2 lists.
                        String[] sp = items.get(i).title.split(";");
                        for (int j = 0; j < sp.length; j++) {
                            try {
                                b.append(type2Names.get(type2Values.indexOf(sp[j])));
                                if (j != sp.length - 1) {
                                    b.append(", ");
                                }
                            } catch (Exception e) {
                            }
                        }
                        remoteView.setTextViewText(R.id.title, b);
                    }
                    break;

                case 4:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_symp);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_deep_orange_400));
                    // Same lookup, against the type1 lists.
                    if (items.get(i).title != null && items.get(i).title.length() > 0) {
                        String[] sp = items.get(i).title.split(";");
                        for (int j = 0; j < sp.length; j++) {
                            try {
                                b.append(type1Names.get(type1Values.indexOf(sp[j])));
                                if (j != sp.length - 1) {
                                    b.append(", ");
                                }
                            } catch (Exception e) {
                            }
                        }
                        remoteView.setTextViewText(R.id.title, b);
                    }
                    break;

                case 10:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_breast);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_amber_400));
                    // An empty TITLE leaves the shared setup untouched. All of the breast handling
                    // sits in a try whose catch ignores errors, so a failure partway keeps
                    // whatever was set up to that point.
                    if (!items.get(i).title.equals("")) {
                        try {
                            String left = context.getString(R.string.left);
                            MyRecordTrackBreast breast = gson.fromJson(items.get(i).title, breastType);
                            // A compleat value other than 0 means a finished feed: the row shows
                            // start to end, the ago text and the time for each side.
                            if (breast.compleat != 0) {
                                Calendar cal = Calendar.getInstance();
                                Date startProgress = null, endProgress;
                                try {
                                    startProgress = dateTimeFormat.parse(items.get(i).date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // end is parsed from its text; if that fails, the l_end
                                    // milliseconds are used instead.
                                    endProgress = dateTimeFormat.parse(breast.end);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    endProgress = new Date();
                                    endProgress.setTime(breast.l_end);
                                }
                                Long pe;
                                // With breast_start on (the default) the ago text counts from the
                                // feed's start; with it off, from its end.
                                if (prefs.getBoolean("breast_start", true)) {
                                    pe = cal.getTimeInMillis() - startProgress.getTime();
                                } else {
                                    pe = cal.getTimeInMillis() - endProgress.getTime();
                                }
                                // The range is shown in both branches; the ago suffix is added
                                // only within 48 hours after the chosen moment.
                                if (pe > 0 && pe < 1000 * 60 * 60 * 48) {
                                    time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString() + elaps(pe, true);
                                } else {
                                    time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString();
                                }
                                remoteView.setTextViewText(R.id.date, time_date);
                                // A negative side time means that side was not used. Both
                                // non-negative shows "left | right"; otherwise only the
                                // non-negative side is shown. When both are negative, descr keeps
                                // its earlier text.
                                if (breast.left >= 0 && breast.right >= 0) {
                                    t = elaps_left(breast.left) + "  |  " + elaps_right(breast.right);
                                    remoteView.setTextViewText(R.id.descr, t);
                                } else if (breast.left < 0) {
                                    if (breast.right >= 0) {
                                        remoteView.setTextViewText(R.id.descr, elaps_right(breast.right));
                                    }
                                } else {
                                    t = elaps_left(breast.left);
                                    remoteView.setTextViewText(R.id.descr, t);
                                }
                                remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                                String br = "";
                                // last_breast 2 puts the r string in the title; any other value
                                // puts the l string.
                                if (breast.last_breast == 2) {
                                    br = context.getString(R.string.r);
                                } else {
                                    br = context.getString(R.string.l);
                                }
                                t = context.getString(R.string.breastfeed) + " (" + br + ")";
                                remoteView.setTextViewText(R.id.title, t);

                            } else {
                                // Running feed: each button gets a fill-in intent with its own
                                // item_action (5 stop, 1 pause, 2 play, 3 left, 4 right), plus the
                                // row's UNIC_ID, VID and widget id. When a button is tapped, the
                                // host merges that intent into the collection's pending intent
                                // template.
                                Intent stopIntent = new Intent();
                                stopIntent.putExtra("item_action", 5);
                                stopIntent.putExtra("item_unic", items.get(i).unic_id);
                                stopIntent.putExtra("item_vid", items.get(i).vid);
                                stopIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        this.appWidgetId);
                                // Each fill-in targets a different view id, so one row carries
                                // five separate click payloads.
                                remoteView.setOnClickFillInIntent(R.id.stop, stopIntent);
                                Intent pauseIntent = new Intent();
                                pauseIntent.putExtra("item_action", 1);
                                pauseIntent.putExtra("item_unic", items.get(i).unic_id);
                                pauseIntent.putExtra("item_vid", items.get(i).vid);
                                pauseIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        this.appWidgetId);
                                remoteView.setOnClickFillInIntent(R.id.pause, pauseIntent);
                                Intent playIntent = new Intent();
                                playIntent.putExtra("item_action", 2);
                                playIntent.putExtra("item_unic", items.get(i).unic_id);
                                playIntent.putExtra("item_vid", items.get(i).vid);
                                playIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        this.appWidgetId);
                                remoteView.setOnClickFillInIntent(R.id.play, playIntent);
                                Intent leftIntent = new Intent();
                                leftIntent.putExtra("item_action", 3);
                                leftIntent.putExtra("item_unic", items.get(i).unic_id);
                                leftIntent.putExtra("item_vid", items.get(i).vid);
                                leftIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        this.appWidgetId);
                                remoteView.setOnClickFillInIntent(R.id.left, leftIntent);
                                Intent rightIntent = new Intent();
                                rightIntent.putExtra("item_action", 4);
                                rightIntent.putExtra("item_unic", items.get(i).unic_id);
                                rightIntent.putExtra("item_vid", items.get(i).vid);
                                rightIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        this.appWidgetId);
                                remoteView.setOnClickFillInIntent(R.id.right, rightIntent);
                                // The chronometer is shown even when no base is set below, as
                                // happens when start_last is empty.
                                remoteView.setViewVisibility(R.id.chron, View.VISIBLE);
                                Date date = new Date();
                                Date startProgress = null, startPause = null;
                                try {
                                    // start_last is the start of the running segment. When it is
                                    // empty, startPause stays null and the chronometer calls below
                                    // are skipped.
                                    startProgress = dateTimeFormat.parse(breast.start);
                                    if (!breast.start_last.equals("")) {
                                        startPause = dateTimeFormat.parse(breast.start_last);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // left and right hold the milliseconds already counted for each
                                // side.
                                Long left1 = breast.left;
                                Long right1 = breast.right;
                                {
                                    remoteView.setViewVisibility(R.id.ll_button, View.VISIBLE);
                                    // proc 1 means the timer is running. The side in use gets the
                                    // time since start_last added, and the chronometer base is set
                                    // that far back from elapsedRealtime so it shows the total and
                                    // keeps counting. Example: 300,000 ms stored for left and a
                                    // segment started 120,000 ms ago give left1 = 420,000, so the
                                    // clock starts at seven minutes and ticks on.
                                    if (breast.proc == 1) {
                                        if (breast.last_breast == 1) {
                                            if (!breast.start_last.equals("")) {
                                                left1 = left1 + (date.getTime() - startPause.getTime());
                                                remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - left1, null, true);
                                            }
                                        } else {
                                            if (!breast.start_last.equals("")) {
                                                right1 = right1 + (date.getTime() - startPause.getTime());
                                                remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - right1, null, true);
                                            }
                                        }
                                        // The date line then reads start time plus the progress
                                        // text, in green.
                                        remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.progress));
                                        remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_light_green_400));
                                        remoteView.setViewVisibility(R.id.pause, View.VISIBLE);
                                        remoteView.setViewVisibility(R.id.play, View.GONE);
                                    } else {
                                        remoteView.setViewVisibility(R.id.pause, View.GONE);
                                        remoteView.setViewVisibility(R.id.play, View.VISIBLE);
                                        if (breast.last_breast == 1) {
                                            if (!breast.start_last.equals("")) {
                                                remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - left1, null, false);
                                            }
                                        } else {
                                            if (!breast.start_last.equals("")) {
                                                remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - right1, null, false);
                                            }
                                        }
                                        remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.pause));
                                        remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_orange_400));
                                    }
                                    // Only the button for the other side is shown: last_breast 1
                                    // offers right, any other value offers left.
                                    if (breast.last_breast == 1) {
                                        remoteView.setViewVisibility(R.id.right, View.VISIBLE);
                                        remoteView.setViewVisibility(R.id.left, View.GONE);
                                    } else {
                                        remoteView.setViewVisibility(R.id.left, View.VISIBLE);
                                        remoteView.setViewVisibility(R.id.right, View.GONE);
                                    }
                                }
                                // The running title names the current side: right for last_breast
                                // 2, otherwise left.
                                remoteView.setTextViewText(R.id.title, breast.last_breast == 2 ? context.getString(R.string.right) : left);
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;

                case 11:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_bottle);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_blue_400));
                    // Bottle rows: TITLE is MyRecordBottle JSON whose vid picks one of the three
                    // bottleSourceNames. val is printed rounded, or converted with mlTofl first
                    // when unit_w is 1.
                    MyRecordBottle sleepBottle = gson.fromJson(items.get(i).title, bottleType);
                    if (prefs.getInt("unit_w", 0) == 1) {
                        t += bottleSourceNames[sleepBottle.vid] + " " + Converter.round1(Converter.mlTofl(sleepBottle.val)) + " " + context.getString(R.string.floz);
                    } else {
                        t += bottleSourceNames[sleepBottle.vid] + " " + Converter.round1(sleepBottle.val) + " " + context.getString(R.string.ml);
                    }
                    remoteView.setTextViewText(R.id.title, t);
                    break;

                case 13:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_pump);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_amber_400));
                    // Pump rows use the same record type, with vid indexing pumpSourceNames
                    // instead.
                    MyRecordBottle pumpBottle = gson.fromJson(items.get(i).title, bottleType);
                    if (prefs.getInt("unit_w", 0) == 1) {
                        t += pumpSourceNames[pumpBottle.vid] + " " + Converter.round1(Converter.mlTofl(pumpBottle.val)) + " " + context.getString(R.string.floz);
                    } else {
                        t += pumpSourceNames[pumpBottle.vid] + " " + Converter.round1(pumpBottle.val) + " " + context.getString(R.string.ml);
                    }
                    remoteView.setTextViewText(R.id.title, t);
                    break;

                case 12:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_solid);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_green_400));
                    remoteView.setTextViewText(R.id.title, context.getString(R.string.solid));
                    // TITLE is a JSON array of ItemSolid. Each entry prints its spr name, its
                    // value and the unit text chosen by unit 0 to 5; any other unit adds nothing
                    // for that entry. The list text and DESCR are joined into descr.
                    ArrayList<ItemSolid> solidArray = gson.fromJson(items.get(i).title, solidListType);

                    for (int p = 0; p < solidArray.size(); p++) {
                        switch (solidArray.get(p).unit) {
                            case 0:
                                t += solidArray.get(p).spr.name + " " + solidArray.get(p).value + " " + context.getString(R.string.ts) + "; ";
                                break;
                            case 1:
                                t += solidArray.get(p).spr.name + " " + solidArray.get(p).value + " " + context.getString(R.string.cup) + "; ";
                                break;
                            case 2:
                                t += solidArray.get(p).spr.name + " " + solidArray.get(p).value + " " + context.getString(R.string.pc) + "; ";
                                break;
                            case 3:
                                t += solidArray.get(p).spr.name + " " + solidArray.get(p).value + " " + context.getString(R.string.oz) + "; ";
                                break;
                            case 4:
                                t += solidArray.get(p).spr.name + " " + solidArray.get(p).value + " " + context.getString(R.string.g) + "; ";
                                break;
                            case 5:
                                t += solidArray.get(p).spr.name + " " + solidArray.get(p).value + " " + context.getString(R.string.ml) + "; ";
                                break;
                        }
                    }
                    // descr is forced visible even when both the list text and DESCR are empty.
                    remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                    remoteView.setTextViewText(R.id.descr, t + " " + items.get(i).descr);
                    break;

                case 19:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_potty);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_indigo_400));
                    // target 0 picks the not_in_potty text and any other value the in_potty text.
                    // pee and poo flags of 1 add their words, and with neither flag set only the
                    // base text shows.
                    MyRecordPotty potty = gson.fromJson(items.get(i).title, pottyType);

                    String wettStr = "";
                    wettStr = context.getString(R.string.in_potty);
                    if (potty.target == 0) {
                        wettStr = context.getString(R.string.not_in_potty);
                    }
                    if (potty.pee == 1 && potty.poo == 0) {
                        t = wettStr + " (" + context.getString(R.string.pee) + ")";
                    } else if (potty.pee == 0 && potty.poo == 1) {
                        t = wettStr + " (" + context.getString(R.string.poo) + ")";
                    } else if (potty.pee == 1 && potty.poo == 1) {
                        t = wettStr + " (" + context.getString(R.string.pee) + ", " + context.getString(R.string.poo) + ")";
                    } else {
                        t = wettStr;
                    }
                    remoteView.setTextViewText(R.id.title, t);
                    break;

                case 15:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_nappy);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_deep_orange_400));
                    // Same flag combinations as potty rows, using the wet and dirty texts behind
                    // the nappy text.
                    MyRecordNappy nappy = gson.fromJson(items.get(i).title, nappyType);
                    if (nappy.pee == 1 && nappy.poo == 0) {
                        t = context.getString(R.string.nappy) + " (" + context.getString(R.string.wet) + ")";
                    } else if (nappy.pee == 0 && nappy.poo == 1) {
                        t = context.getString(R.string.nappy) + " (" + context.getString(R.string.dirty) + ")";
                    } else if (nappy.pee == 1 && nappy.poo == 1) {
                        t = context.getString(R.string.nappy) + " (" + context.getString(R.string.wet) + ", " + context.getString(R.string.dirty) + ")";
                    } else {
                        t = context.getString(R.string.nappy);
                    }
                    remoteView.setTextViewText(R.id.title, t);
                    break;

                case 14:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_action_sleep);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_indigo_400));
                    // compleat 0 is a running sleep with stop (8), pause (6) and play (7) actions.
                    // A finished sleep shows its length, the start-to-end range and the time since
                    // it ended.
                    if (!items.get(i).title.equals("")) {
                        MyRecordTrackSleep sleep = gson.fromJson(items.get(i).title, sleepType);

                        if (sleep.compleat == 0) {
                            Intent stopIntent = new Intent();
                            stopIntent.putExtra("item_action", 8);
                            stopIntent.putExtra("item_unic", items.get(i).unic_id);
                            stopIntent.putExtra("item_vid", items.get(i).vid);
                            stopIntent.putExtra(
                                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    this.appWidgetId);
                            remoteView.setOnClickFillInIntent(R.id.stop, stopIntent);

                            Intent pauseIntent = new Intent();
                            pauseIntent.putExtra("item_action", 6);
                            pauseIntent.putExtra("item_unic", items.get(i).unic_id);
                            pauseIntent.putExtra("item_vid", items.get(i).vid);
                            pauseIntent.putExtra(
                                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    this.appWidgetId);
                            remoteView.setOnClickFillInIntent(R.id.pause, pauseIntent);

                            Intent playIntent = new Intent();
                            playIntent.putExtra("item_action", 7);
                            playIntent.putExtra("item_unic", items.get(i).unic_id);
                            playIntent.putExtra("item_vid", items.get(i).vid);
                            playIntent.putExtra(
                                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    this.appWidgetId);
                            remoteView.setOnClickFillInIntent(R.id.play, playIntent);

                            Date startProgress = null;
                            Date pauseProgress = null;
                            try {
                                startProgress = dateTimeFormat.parse(sleep.start);
                                if (!sleep.start_last.equals("")) {
                                    pauseProgress = dateTimeFormat.parse(sleep.start_last);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Sleep has a single timer: left holds the counted milliseconds, and
                            // the side buttons stay hidden.
                            Long left1 = sleep.left;
                            {
                                remoteView.setViewVisibility(R.id.ll_button, View.VISIBLE);
                                remoteView.setViewVisibility(R.id.right, View.GONE);
                                remoteView.setViewVisibility(R.id.left, View.GONE);
                                remoteView.setViewVisibility(R.id.chron, View.VISIBLE);
                                Date date = new Date();
                                // When running, the time since start_last is added as for breast
                                // feeds. Example: 1,800,000 ms counted and a segment started
                                // 600,000 ms ago start the clock at 40 minutes.
                                if (sleep.proc == 1) {
                                    if (pauseProgress != null) {
                                        left1 = left1 + (date.getTime() - pauseProgress.getTime());
                                        remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - left1, null, true);
                                    }
                                    remoteView.setViewVisibility(R.id.play, View.GONE);
                                    remoteView.setViewVisibility(R.id.pause, View.VISIBLE);
                                    remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.progress));
                                    remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_light_green_400));
                                } else {
                                    remoteView.setViewVisibility(R.id.play, View.VISIBLE);
                                    remoteView.setViewVisibility(R.id.pause, View.GONE);
                                    // Unlike the breast case, the paused chronometer is set
                                    // whether or not start_last is present, showing left as it is
                                    // with the clock stopped.
                                    remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - left1, null, false);
                                    remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.pause));
                                    remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_orange_400));
                                }
                            }
                            remoteView.setTextViewText(R.id.title, context.getString(R.string.sleep));

                        } else {

                            // Finished rows hide the chronometer again, since no timer applies.
                            remoteView.setViewVisibility(R.id.chron, View.GONE);
                            // The length shown comes from left, not from the difference between
                            // start and end.
                            remoteView.setTextViewText(R.id.title, context.getString(R.string.sleep) + " " + elaps_sleep(sleep.left));
                            Calendar cal = Calendar.getInstance();
                            Date startProgress = null, endProgress = null;
                            try {
                                startProgress = dateTimeFormat.parse(items.get(i).date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                endProgress = dateTimeFormat.parse(sleep.end);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                endProgress = new Date();
                                endProgress.setTime(sleep.l_end);
                            }

                            // The ago text counts from the end of the sleep. Example: it ended at
                            // 10:00 and now is 12:30, so the suffix shows 2 h 30 min.
                            Long pe = cal.getTimeInMillis() - endProgress.getTime();
                            if (pe > 0 && pe < 1000 * 60 * 60 * 48) {
                                time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString() + elaps(pe, true);
                            } else {
                                time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString();
                            }
                            remoteView.setTextViewText(R.id.date, time_date);
                            try {
                                // DESCR is shown only for finished sleeps here; running ones keep
                                // the shared setup's choice.
                                if (!items.get(i).descr.equals("")) {
                                    remoteView.setTextViewText(R.id.descr, items.get(i).descr);
                                    remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;

                case 16:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_stroller);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_green_400));
                    if (!items.get(i).title.equals("")) {
                        // Strolls reuse the sleep JSON type and layout with their own actions:
                        // stop 11, pause 10, play 9.
                        MyRecordTrackSleep sleep = gson.fromJson(items.get(i).title, sleepType);
                        if (sleep.compleat == 0) {
                            Intent stopIntent = new Intent();
                            stopIntent.putExtra("item_action", 11);
                            stopIntent.putExtra("item_unic", items.get(i).unic_id);
                            stopIntent.putExtra("item_vid", items.get(i).vid);
                            stopIntent.putExtra(
                                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    this.appWidgetId);
                            remoteView.setOnClickFillInIntent(R.id.stop, stopIntent);

                            Intent pauseIntent = new Intent();
                            pauseIntent.putExtra("item_action", 10);
                            pauseIntent.putExtra("item_unic", items.get(i).unic_id);
                            pauseIntent.putExtra("item_vid", items.get(i).vid);
                            pauseIntent.putExtra(
                                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    this.appWidgetId);
                            remoteView.setOnClickFillInIntent(R.id.pause, pauseIntent);

                            Intent playIntent = new Intent();
                            playIntent.putExtra("item_action", 9);
                            playIntent.putExtra("item_unic", items.get(i).unic_id);
                            playIntent.putExtra("item_vid", items.get(i).vid);
                            playIntent.putExtra(
                                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    this.appWidgetId);
                            remoteView.setOnClickFillInIntent(R.id.play, playIntent);

                            Date startProgress = null;
                            Date pauseProgress = null;
                            try {
                                startProgress = dateTimeFormat.parse(sleep.start);
                                if (!sleep.start_last.equals("")) {
                                    pauseProgress = dateTimeFormat.parse(sleep.start_last);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Long left1 = sleep.left;
                            {
                                remoteView.setViewVisibility(R.id.ll_button, View.VISIBLE);
                                remoteView.setViewVisibility(R.id.right, View.GONE);
                                remoteView.setViewVisibility(R.id.left, View.GONE);
                                remoteView.setViewVisibility(R.id.chron, View.VISIBLE);
                                Date date = new Date();
                                if (sleep.proc == 1) {
                                    if (pauseProgress != null) {
                                        left1 = left1 + (date.getTime() - pauseProgress.getTime());
                                        remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - left1, null, true);
                                    }
                                    remoteView.setViewVisibility(R.id.play, View.GONE);
                                    remoteView.setViewVisibility(R.id.pause, View.VISIBLE);
                                    remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.progress));
                                    remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_light_green_400));
                                } else {
                                    remoteView.setViewVisibility(R.id.play, View.VISIBLE);
                                    remoteView.setViewVisibility(R.id.pause, View.GONE);
                                    remoteView.setChronometer(R.id.chron, SystemClock.elapsedRealtime() - left1, null, false);
                                    remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.pause));
                                    remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_orange_400));
                                }
                            }
                            remoteView.setTextViewText(R.id.title, context.getString(R.string.stroll));

                        } else {

                            // Finished stroll: same layout as a finished sleep, titled with the
                            // stroll text and the length from left.
                            remoteView.setViewVisibility(R.id.chron, View.GONE);
                            remoteView.setTextViewText(R.id.title, context.getString(R.string.stroll) + " " + elaps_sleep(sleep.left));
                            Calendar cal = Calendar.getInstance();
                            Date startProgress = null, endProgress = null;
                            try {
                                startProgress = dateTimeFormat.parse(items.get(i).date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                endProgress = dateTimeFormat.parse(sleep.end);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                endProgress = new Date();
                                endProgress.setTime(sleep.l_end);
                            }

                            // As for sleep, the ago text counts from the end, and only within 48
                            // hours.
                            Long pe = cal.getTimeInMillis() - endProgress.getTime();
                            if (pe > 0 && pe < 1000 * 60 * 60 * 48) {
                                time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString() + elaps(pe, true);
                            } else {
                                time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString();
                            }
                            remoteView.setTextViewText(R.id.date, time_date);
                            try {
                                if (!items.get(i).descr.equals("")) {
                                    remoteView.setTextViewText(R.id.descr, items.get(i).descr);
                                    remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;

                case 20:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_mom_food);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_light_green_400));
                    remoteView.setTextViewText(R.id.title, context.getString(R.string.mom_food));
                    // TITLE is a JSON array of ItemMomFood. Each entry adds its name, descr and ";
                    // ", and DESCR follows after a space.
                    ArrayList<ItemMomFood> momFoodArray = gson.fromJson(items.get(i).title, momFoodListType);
                    // Clears any child views added to container2 in this RemoteViews before the
                    // text is set.
                    remoteView.removeAllViews(R.id.container2);

                    for (int j = 0; j < momFoodArray.size(); j++) {
                        t += momFoodArray.get(j).name + " " + momFoodArray.get(j).descr + "; ";
                    }
                    remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                    remoteView.setTextViewText(R.id.descr, t + " " + items.get(i).descr);
                    break;

                case 18:
                    remoteView.setImageViewResource(R.id.icon, R.drawable.ic_other);
                    remoteView.setInt(R.id.icon, "setColorFilter", ContextCompat.getColor(context, R.color.md_indigo_400));
                    if (!items.get(i).title.equals("")) {
                        // Activities keep their own JSON, and vid picks the name from
                        // otherActivityNames. Both dates are parsed up front, with end falling
                        // back to l_end when its text does not parse.
                        MyRecordTrackActivity otherActivity = gson.fromJson(items.get(i).title, activityType);
                        Date startProgress = null;
                        Date endProgress = null;
                        try {
                            startProgress = dateTimeFormat.parse(items.get(i).date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            endProgress = dateTimeFormat.parse(otherActivity.end);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            endProgress = new Date();
                            endProgress.setTime(otherActivity.l_end);
                        }

                        // Running or paused activities show only the state beside the start time,
                        // with no chronometer or buttons.
                        if (otherActivity.compleat == 0) {
                            if (otherActivity.proc == 1) {
                                remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.progress));
                                remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_light_green_400));
                            } else {
                                remoteView.setTextViewText(R.id.date, DateFormat.format(time_format, startProgress).toString() + " - " + context.getString(R.string.pause));
                                remoteView.setTextColor(R.id.date, ContextCompat.getColor(context, R.color.md_orange_400));
                            }
                            remoteView.setTextViewText(R.id.title, otherActivityNames[otherActivity.vid]);
                        } else {
                            // Finished activities add their length from left to the name and show
                            // the range with the ago text.
                            remoteView.setTextViewText(R.id.title, otherActivityNames[otherActivity.vid] + " " + elaps_sleep(otherActivity.left));
                            Calendar cal = Calendar.getInstance();
                            // The ago text counts from the activity's end and is added only within
                            // 48 hours.
                            Long pe = cal.getTimeInMillis() - endProgress.getTime();
                            if (pe > 0 && pe < 1000 * 60 * 60 * 48) {
                                time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString() + elaps(pe, true);
                            } else {
                                time_date = DateFormat.format(time_format, startProgress).toString() + " - " + DateFormat.format(time_format, endProgress).toString();
                            }
                            remoteView.setTextViewText(R.id.date, time_date);
                            if (!items.get(i).descr.equals("")) {
                                remoteView.setTextViewText(R.id.descr, items.get(i).descr);
                                remoteView.setViewVisibility(R.id.descr, View.VISIBLE);
                            }
                        }
                    }
                    break;
            }

            // Tap on the row body: item_action 0 with the position, VID, UNIC_ID and id, so the
            // handler can tell which entry was tapped. The widget id tells it which widget sent
            // the tap.
            Intent intent = new Intent();
            intent.putExtra("item_action", 0);
            intent.putExtra("item_position", i);
            intent.putExtra("item_vid", items.get(i).vid);
            intent.putExtra("item_unic", items.get(i).unic_id);
            intent.putExtra("item_id", items.get(i).id);
            intent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    this.appWidgetId);
            remoteView.setOnClickFillInIntent(R.id.ll, intent);

            return (remoteView);
        }
    }
}
