/*
 * Builds the home log screen from the database. onCreateView hands the list adapter a set of list
 * objects owned by this fragment, and refresh_ui refills those same lists in place: load_baby
 * fills the header, and load_log fills the entries, the intervals and today's tags, after which
 * notifyDataSetChanged shows the result. The lists are only ever cleared and refilled, never
 * replaced, because the adapter keeps the original references. While some entry is unfinished, a
 * Handler re-posts tick every minute to re-bind the rows; onPause cancels it and onResume starts
 * it again. Every query opens the shared DatabaseManager connection and closes it after its
 * cursor, so the open count stays balanced.
 */
package com.brivovia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovia.android.Items.BabyRecord;
import com.brivovia.android.Items.LogItems;
import com.brivovia.android.Items.MyRecordTrackActivity;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.adapters.BabyAdapter;
import com.brivovia.android.adapters.RecyclerLog;
import com.brivovia.android.widget.MyFactory2;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The daily log, the app's home screen: the selected baby (tap = baby chooser), the MAIN entries
 * of that baby newest first under month headers, and the quick-add sheet. Anonymous classes are
 * kept out of this file: Explore$7 (chooser's close button) and Explore$8 (add baby) are its own.
 */
public class Explore extends Fragment {
    /**
     * Set in onCreateView and used as the context for prefs, the database helper, dialogs and
     * FileProvider.
     */
    public Activity activity;
    /**
     * Replaced by each show_babies() call.
     */
    public AlertDialog ad_list;

    private SharedPreferences sp;
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerLog adapter;
    private final Handler handler = new Handler();
    /**
     * One Runnable instance, so removeCallbacks(tick) cancels exactly what postDelayed queued.
     */
    private final Runnable tick = this::tick;
    /**
     * True while a minute re-bind is scheduled; onResume uses it to keep the refresh going.
     */
    private boolean ticking = false;
    private final Gson gson = new Gson();

    /**
     * Header rows and entry rows in display order; the adapter reads this same list object.
     */
    final List<LogItems> items = new ArrayList<>();
    /**
     * Name/key pairs for each SPR kind, aligned by index: sn[i] names the symptom whose key is
     * sk[i]; likewise mn/mk pills, vn/vk vaccines, stn/stk milestones.
     */
    final List<String> sn = new ArrayList<>(), sk = new ArrayList<>(), mn = new ArrayList<>(), mk = new ArrayList<>(),
            vn = new ArrayList<>(), vk = new ArrayList<>(), stn = new ArrayList<>(), stk = new ArrayList<>();
    /**
     * Intervals in milliseconds between consecutive entries of one kind; each value pairs with the
     * id at the same index of the matching ids list.
     */
    final ArrayList<Long> timerValues = new ArrayList<>(), otherTimerValues = new ArrayList<>(), sleepTimerValues = new ArrayList<>();
    final ArrayList<Integer> timerIds = new ArrayList<>(), otherTimerIds = new ArrayList<>(), sleepTimerIds = new ArrayList<>();
    /**
     * One "name count" string for each menu kind logged today.
     */
    final List<String> tags = new ArrayList<>();

    /**
     * Format of the DAT column; a row whose DAT does not parse falls back to its TIMESTAMP.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * LLLL gives the standalone month name, which is both the header text and the key that detects
     * a new month.
     */
    SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL yyyy");
    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE");
    SimpleDateFormat birthFormat = new SimpleDateFormat("dd MMM, yyyy");

    /** Menu ids in the order of R.array.menu (as in CustomBottomSheetDialogFragment). */
    private static final int[] MENU_IDS = {10, 11, 12, 13, 14, 15, 19, 16, 17, 18, 2, 3, 4, 5, 6, 7, 8, 9, 1, 20, 0};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.explore, container, false);
        activity = getActivity();
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // initializeInstance ignores later calls, so a recreated fragment keeps the first DB
        // helper.
        DatabaseManager.initializeInstance(new DB(activity));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter holds these list references, and load_log fills them in place.
        adapter = new RecyclerLog(activity, items, sn, sk, mn, mk, vn, vk, stn, stk, this,
                timerValues, timerIds, otherTimerValues, otherTimerIds, sleepTimerValues, sleepTimerIds, tags);
        recyclerView.setAdapter(adapter);

        rootView.findViewById(R.id.baby).setOnClickListener(v -> show_babies());
        rootView.findViewById(R.id.add_baby).setOnClickListener(new Explore$8(this));
        ((FloatingActionButton) rootView.findViewById(R.id.fab)).setOnClickListener(v ->
                new CustomBottomSheetDialogFragment().show(getChildFragmentManager(), "menu"));
        // The empty-state button reuses the FAB's click, so both open the same quick-add sheet.
        rootView.findViewById(R.id.add_entry).setOnClickListener(v -> rootView.findViewById(R.id.fab).performClick());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A timer dialog (breastfeed, sleep, stroll, other activity) was open: its entry may be
        // running, so the list is kept current while this screen shows.
        boolean timers = Constants.breast_stat == 1 || Constants.sleep_stat == 1
                || Constants.stroll_stat == 1 || Constants.activ_stat == 1;
        // The flags are cleared so that a later resume with no timer dialog does not restart the
        // tick by itself.
        Constants.breast_stat = 0;
        Constants.sleep_stat = 0;
        Constants.stroll_stat = 0;
        Constants.activ_stat = 0;
        // Example: a sleep dialog set sleep_stat to 1, so this resume passes timers=true, and the
        // minute tick starts only if has_running then finds an unfinished entry.
        refresh_ui(true, true, timers || ticking);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the minute re-bind while the screen is hidden; onResume decides again.
        handler.removeCallbacks(tick);
    }

    /**
     * baby: reads the selected baby (pref "select", else the first one) into the header and the
     * prefs select/select_name/select_birth/gend; log: reloads the entries; timers: re-binds the
     * list every minute while an entry is running.
     */
    public void refresh_ui(boolean baby, boolean log, boolean timers) {
        if (baby) {
            load_baby();
        }
        if (log) {
            load_log();
        }
        // Removing first keeps at most one tick pending, however often refresh_ui is called.
        handler.removeCallbacks(tick);
        // has_running reads items, so when log is true it must come after load_log.
        ticking = timers && has_running();
        if (ticking) {
            handler.postDelayed(tick, 60000);
        }
    }

    private void tick() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Passing timers=true re-posts the next tick only while an entry is still unfinished; no
        // reload happens, so rows re-bind against the same items.
        refresh_ui(false, false, true);
    }

    /**
     * Returns babies not marked deleted, in id order; the cursor is closed before the counted
     * connection so that the last close can shut the database. The eighth constructor argument is
     * always 0L here.
     */
    ArrayList<BabyRecord> queryBaby() {
        ArrayList<BabyRecord> list = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Rows whose DEL is NULL are excluded too, because NULL<>1 is not true in SQL.
        Cursor c = database.query("BABY", null, "DEL<>1", null, null, null, "id");
        if (c.moveToFirst()) {
            do {
                list.add(new BabyRecord(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("NAME")),
                        c.getInt(c.getColumnIndex("SEX")), c.getString(c.getColumnIndex("BIRTH")),
                        c.getString(c.getColumnIndex("UNIC_ID")), c.getInt(c.getColumnIndex("UPD")),
                        c.getInt(c.getColumnIndex("DEL")), 0L, c.getString(c.getColumnIndex("DRIVE_ID"))));
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    private void load_baby() {
        ArrayList<BabyRecord> babies = queryBaby();
        BabyRecord selected = null;
        for (BabyRecord b : babies) {
            // Each match overwrites the last one, so if two rows share a unic_id the later row
            // wins.
            if (b.unic_id.equals(sp.getString("select", ""))) {
                selected = b;
            }
        }
        // A selection that matches no baby falls back to the baby with the lowest id.
        if (selected == null && babies.size() > 0) {
            selected = babies.get(0);
        }
        TextView name = (TextView) rootView.findViewById(R.id.name);
        TextView age = (TextView) rootView.findViewById(R.id.age);
        // With no babies the header invites adding one, and no prefs are written.
        if (selected == null) {
            name.setText(getString(R.string.add_baby));
            age.setText("");
            return;
        }
        // commit() writes synchronously, so the "select" read in load_log, which refresh_ui runs
        // right after, sees this baby.
        sp.edit().putString("select", selected.unic_id).putString("select_name", selected.name)
                .putString("select_birth", selected.birth).putInt("gend", selected.gender).commit();
        name.setText(selected.name);
        try {
            Date birth = dateFormat.parse(selected.birth);
            // The period runs from birth to now; printZeroNever drops zero fields. Example: born
            // 14 months and 9 days ago prints as 1 year, 2 months, 1 week, 2 days, each number
            // followed by its singular or plural suffix.
            Period p = new Period(birth.getTime(), System.currentTimeMillis());
            String text = new PeriodFormatterBuilder()
                    .appendYears().appendSuffix(getString(R.string.year), getString(R.string.years)).appendSeparator(" ")
                    .appendMonths().appendSuffix(getString(R.string.month), getString(R.string.months)).appendSeparator(" ")
                    .appendWeeks().appendSuffix(getString(R.string.week), getString(R.string.weeks)).appendSeparator(" ")
                    .appendDays().appendSuffix(getString(R.string.day), getString(R.string.days))
                    .printZeroNever().toFormatter().print(p);
            // A baby born today has an empty period text, so only the birth date shows.
            age.setText(birthFormat.format(birth) + (text.length() > 0 ? "  |  " + text : ""));
        } catch (ParseException e) {
            // An unparseable birth string is shown as stored.
            age.setText(selected.birth);
        }
        // A photo file named after the baby's unic_id under /Rainbow on external storage takes
        // precedence over the stored url.
        File photo = new File(Environment.getExternalStorageDirectory() + "/Rainbow/" + selected.unic_id + ".jpg");
        SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.photo);
        // Any exception while building or loading the URI leaves the view's current image.
        try {
            if (photo.exists()) {
                image.setImageURI(FileProvider.getUriForFile(activity, "com.brivovia.android.imagepicker.provider", photo));
            } else if (selected.url != null && !selected.url.equals("")) {
                image.setImageURI(Uri.parse(selected.url));
            }
        } catch (Exception ignore) {
        }
    }

    /** Names and keys of the SPR catalogue (VID 1 symptoms, 2 pills, 3 vaccines, 4 milestones). */
    private void loadSpr() {
        // Cleared first because these lists are shared with the adapter and refilled on every log
        // load.
        for (List<String> list : Arrays.asList(sn, sk, mn, mk, vn, vk, stn, stk)) list.clear();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor c = database.query("SPR", null, null, null, null, null, "id");
        if (c.moveToFirst()) {
            do {
                String name = c.getString(c.getColumnIndex("NAME"));
                String key = c.getString(c.getColumnIndex("UNIC_ID"));
                // Rows with any other VID are skipped; within each list the order follows id.
                switch (c.getInt(c.getColumnIndex("VID"))) {
                    case 1: sn.add(name); sk.add(key); break;
                    case 2: mn.add(name); mk.add(key); break;
                    case 3: vn.add(name); vk.add(key); break;
                    case 4: stn.add(name); stk.add(key); break;
                }
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The selected baby's entries, newest first: a header per month, the day number and weekday on
     * the first entry of each day; the feed, sleep and other-activity intervals (time since the
     * previous one) for the timer lists; today's count per kind as tags.
     */
    private void load_log() {
        // Every shared list is emptied before refilling, so stale rows, intervals or tags never
        // survive a reload.
        items.clear();
        timerValues.clear();
        timerIds.clear();
        sleepTimerValues.clear();
        sleepTimerIds.clear();
        otherTimerValues.clear();
        otherTimerIds.clear();
        tags.clear();
        loadSpr();

        String[] names = getResources().getStringArray(R.array.menu);
        String[] teeth = getResources().getStringArray(R.array.teeth);
        // One counter for each position of MENU_IDS (21 of them), parallel to R.array.menu.
        int[] today = new int[21];
        String todayKey = dateFormat.format(new Date());
        String lastMonth = null, lastDay = null;
        // index of the entry waiting for the start of the previous feed / sleep / activity
        int feedWaiting = -1, sleepWaiting = -1, otherWaiting = -1;
        long feedStart = 0, sleepStart = 0, otherStart = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Newest first; DAT sorts as text, which matches time order for the yyyy-MM-dd HH:mm:ss
        // format.
        Cursor c = database.query("MAIN", null, "BABY_ID=? AND DEL<>1", new String[]{sp.getString("select", "")},
                null, null, "DAT DESC");
        if (c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("id"));
                int vid = c.getInt(c.getColumnIndex("VID"));
                String dat = c.getString(c.getColumnIndex("DAT"));
                long timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
                // For the timer kinds this title is JSON, which is parsed below and in
                // has_running.
                String title = MyFactory2.title(activity, sp, teeth, c);
                Date date;
                try {
                    date = dateTimeFormat.parse(dat);
                } catch (Exception e) {
                    date = new Date(timestamp);
                }
                String month = monthFormat.format(date);
                // A month change adds a header row with id 0 and type 0; entry rows use type 1.
                if (!month.equals(lastMonth)) {
                    items.add(new LogItems(0, 0, month, 0, "", 0, "", 0, "", "", ""));
                    lastMonth = month;
                    lastDay = null;
                }
                String day = dateFormat.format(date);
                // digit stays 0 for later entries of the same day, and their weekday is then
                // empty.
                int digit = 0;
                if (!day.equals(lastDay)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    digit = cal.get(Calendar.DAY_OF_MONTH);
                    lastDay = day;
                }
                items.add(new LogItems(id, 1, dat, digit, digit != 0 ? weekdayFormat.format(date) : "", vid,
                        title == null ? "" : title, timestamp, c.getString(c.getColumnIndex("DESCR")),
                        c.getString(c.getColumnIndex("SOURCE")), c.getString(c.getColumnIndex("UNIC_ID"))));

                // Counts today's entries per kind. Example: two vid-14 rows today raise the
                // counter at MENU_IDS position 4 twice; a vid not in MENU_IDS is not counted.
                if (day.equals(todayKey)) {
                    for (int i = 0; i < MENU_IDS.length; i++) {
                        if (MENU_IDS[i] == vid) today[i]++;
                    }
                }
                // Rows arrive newest first, so each row is the older neighbour of the entry
                // waiting above it. Example: feeds at 12:00 and 09:00 give the 12:00 id an
                // interval of 10800000 ms; the oldest feed gets none, and vids 10, 11 and 12 share
                // one chain.
                long start = date.getTime();
                if (vid == 10 || vid == 11 || vid == 12) {
                    if (feedWaiting >= 0) {
                        timerIds.add(feedWaiting);
                        timerValues.add(feedStart - start);
                    }
                    feedWaiting = id;
                    feedStart = start;
                } else if (vid == 14) {
                    // A sleep interval runs from the older sleep's end (l_end) to the newer
                    // sleep's start, and is recorded only if the older title parses with compleat
                    // 1. Example: an end at 13:00 and a start at 15:30 give 9000000 ms.
                    MyRecordTrackSleep sleep = parse(title, MyRecordTrackSleep.class);
                    if (sleepWaiting >= 0 && sleep != null && sleep.compleat == 1) {
                        sleepTimerIds.add(sleepWaiting);
                        sleepTimerValues.add(sleepStart - sleep.l_end);
                    }
                    // The waiting entry moves on even when no interval was recorded.
                    sleepWaiting = id;
                    sleepStart = start;
                } else if (vid == 18) {
                    if (otherWaiting >= 0) {
                        otherTimerIds.add(otherWaiting);
                        otherTimerValues.add(otherStart - start);
                    }
                    otherWaiting = id;
                    otherStart = start;
                }
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        // Tags follow MENU_IDS order, so R.array.menu needs at least 21 names in that same order.
        for (int i = 0; i < MENU_IDS.length; i++) {
            if (today[i] > 0) tags.add(names[i] + " " + today[i]);
        }
        // Only a baby with no entries shows the empty view.
        rootView.findViewById(R.id.empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** True while a breastfeed, sleep, stroll or other-activity entry is not finished. */
    private boolean has_running() {
        // Headers (vid 0) fall through every branch, and a title that does not parse counts as
        // finished.
        for (LogItems item : items) {
            if (item.vid == 10) {
                MyRecordTrackBreast r = parse(item.title, MyRecordTrackBreast.class);
                if (r != null && r.compleat == 0) return true;
            } else if (item.vid == 14 || item.vid == 16) {
                MyRecordTrackSleep r = parse(item.title, MyRecordTrackSleep.class);
                if (r != null && r.compleat == 0) return true;
            } else if (item.vid == 18) {
                MyRecordTrackActivity r = parse(item.title, MyRecordTrackActivity.class);
                if (r != null && r.compleat == 0) return true;
            }
        }
        return false;
    }

    /**
     * Any exception from Gson becomes null, so callers treat an unreadable title as absent.
     */
    private <T> T parse(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** The baby chooser: every baby, tap = select (BabyAdapter), close = Explore$7. */
    void show_babies() {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_list_baby, null);
        RecyclerView list = (RecyclerView) layout.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Queries again so the chooser lists the current babies; the adapter receives this
        // fragment.
        list.setAdapter(new BabyAdapter(activity, queryBaby(), this));
        ad_list = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.select_baby))
                .setView(layout)
                .setNegativeButton(getString(R.string.close), new Explore$7(this))
                .create();
        ad_list.show();
    }
}
