/*
 * Builds a statistics screen for the child whose id is stored under the preference key "select",
 * reading rows of the MAIN table that are not marked DEL=1. The title menu passes its item index
 * to runTask, which starts a MyTask. Its doInBackground calls the matching loader, the loader
 * fills fields of this activity, and onPostExecute wraps those fields in an adapter for the one
 * RecyclerView. Index 0 draws a 30-day timeline, index 1 a 30-day per-day summary, index 2 weight
 * records under a chart header, and indices 3 to 12 cut the time since the "select_birth" date
 * into month-long windows, one chart row per window that has records. Loaders share the database
 * field, the two date formats and several result fields, so a loader's output is read only by its
 * own task's onPostExecute.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.android.Items.ImageItem;
import com.brivovia.android.Items.ItemDoctor;
import com.brivovia.android.Items.ItemSolid;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordBottle;
import com.brivovia.android.Items.MyRecordNappy;
import com.brivovia.android.Items.MyRecordPotty;
import com.brivovia.android.Items.MyRecordTrackActivity;
import com.brivovia.android.Items.MyRecordTrackBreast;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.Items.SprSolid;
import com.brivovia.android.adapters.RecyclerWeightAdapter;
import com.brivovia.android.adapters.TimelineAdapter;
import com.brivovia.android.chart.ChartHead;
import com.brivovia.android.chart.ChartHeight;
import com.brivovia.android.chart.ChartWeight;
import com.brivovia.android.statistic.BottleStatistic;
import com.brivovia.android.statistic.BottleStatisticAdapter;
import com.brivovia.android.statistic.BreastStatistic;
import com.brivovia.android.statistic.BreastStatisticAdapter;
import com.brivovia.android.statistic.DaysStatistic;
import com.brivovia.android.statistic.DaysStatisticAdapter;
import com.brivovia.android.statistic.DiaperStatistic;
import com.brivovia.android.statistic.DiaperStatisticAdapter;
import com.brivovia.android.statistic.FeedingStatistic;
import com.brivovia.android.statistic.FeedingStatisticAdapter;
import com.brivovia.android.statistic.FoodStat;
import com.brivovia.android.statistic.FoodStatisticAdapter;
import com.brivovia.android.statistic.NoteStatistic;
import com.brivovia.android.statistic.NoteStatisticAdapter;
import com.brivovia.android.statistic.PottyStatistic;
import com.brivovia.android.statistic.PottyStatisticAdapter;
import com.brivovia.android.statistic.PumpStatistic;
import com.brivovia.android.statistic.PumpStatisticAdapter;
import com.brivovia.android.statistic.SleepStatistic;
import com.brivovia.android.statistic.SleepStatisticAdapter;
import com.brivovia.android.statistic.SolidStatistic;
import com.brivovia.android.statistic.StrollStatisticAdapter;
import com.brivovia.android.statistic.Timeline;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * The activity's fields are the hand-off between loading and display: a loader writes a list or a
 * maximum on the AsyncTask thread, and onPostExecute reads it on the UI thread. runTask neither
 * waits for nor cancels an earlier task, so several quick menu choices start several tasks, and
 * each writes these shared fields on its own.
 */
public class Statistic extends AppCompatActivity {


    /**
     * Holds only the most recently started task; replacing it does not stop the task it held
     * before.
     */
    MyTask loadTask;
    private View                            layout_dialog;
    private DB db;
    SharedPreferences                       prefs;
    private RecyclerView mRecycler;
    WrapContentLinearLayoutManager          mManager;
    private TimelineAdapter adapter_timeline;
    private NoteStatisticAdapter            adpapter;
    private FeedingStatisticAdapter         adpapter_feed;
    private BreastStatisticAdapter adpapter_breast;
    private BottleStatisticAdapter          adpapter_bottle;
    private PumpStatisticAdapter            adpapter_pump;
    private RecyclerWeightAdapter           adapter_weight;
    private FoodStatisticAdapter            adpapter_food;
    private DiaperStatisticAdapter          adpapter_diaper;
    private PottyStatisticAdapter adpapter_potty;
    private SleepStatisticAdapter adpapter_sleep;
    DaysStatisticAdapter adpapter_days;
    private StrollStatisticAdapter adpapter_stroll;
    /**
     * Result lists for the month-window loaders. The note, feeding, breast, bottle, pump and
     * diaper lists keep a summary row at index 0, first added as zeros and replaced with totals
     * after all windows are read. Their other rows, like every row of the sleep, stroll, potty and
     * solid lists, are one per window that has records, newest window first.
     */
    ArrayList<NoteStatistic> noteStats = new ArrayList<>();
    ArrayList<FeedingStatistic> feedingStats = new ArrayList<>();
    ArrayList<BreastStatistic> breastStats = new ArrayList<>();
    ArrayList<BottleStatistic> bottleStats = new ArrayList<>();
    ArrayList<PumpStatistic> pumpStats = new ArrayList<>();
    ArrayList<SleepStatistic> sleepStats = new ArrayList<>();
    /**
     * Holds SleepStatistic rows built by loadStrollStats in the same shape as sleepStats.
     */
    ArrayList<SleepStatistic> strollStats = new ArrayList<>();
    ArrayList<DiaperStatistic> diaperStats = new ArrayList<>();
    ArrayList<PottyStatistic> pottyStats = new ArrayList<>();
    ArrayList<SolidStatistic> solidStats = new ArrayList<>();
    ArrayList<Timeline> timelineItems = new ArrayList<>();
    /**
     * Largest single-day left plus right sum over all breast windows. loadBreastStats resets it to
     * 0 before reading, and onPostExecute passes it to BreastStatisticAdapter along with the rows.
     */
    long maxBreastTotal = 0;
    /**
     * Day key of the earliest VID 14 record ordered by TIMESTAMP, computed as day of month +
     * zero-based month * 100 + year * 10000. Example: 5 March 2021 gives 5 + 200 + 20210000 =
     * 20210205. loadSleepStats sets it only when check_f_d is false and leaves it 0 otherwise.
     */
    int firstDayKey = 0;
    /**
     * Key of today in the same day-key form, set at the start of loadSleepStats and compared with
     * a sleep's start or end day when check_c_d is false.
     */
    int currentDayKey = 0;
    /**
     * Largest single-day stroll total. loadStrollStats only ever raises it and never resets it, so
     * it holds the largest value from any stroll run in this activity instance.
     */
    long maxStrollTotal = 0;

    Toolbar                                 toolbar;
    ViewPagerAdapter pagerAdapter;
    /**
     * Rows for RecyclerWeightAdapter: a leading null entry, followed by the VID 3 records newest
     * first.
     */
    private ArrayList<MyRecord> itemList = new ArrayList<MyRecord>();
    /**
     * Scratch list that queryDB clears and refills in ascending DAT order; loadWeightStats then
     * reads it back to front into itemList.
     */
    private ArrayList<MyRecord> _itemList = new ArrayList<MyRecord>();
    /**
     * Weight header holding the chart pager. loadWeightStats inflates it once and later runs reuse
     * it, which is why onPostExecute detaches it from its old parent first.
     */
    View                                    headerView;
    /**
     * Index last chosen in the title menu; the same value was passed to runTask.
     */
    int selectedIndex;
    /**
     * Scroll distance in pixels, summed over onScrolled calls, that must be exceeded before
     * controlCard slides out or back in.
     */
    private static final int HIDE_THRESHOLD = 10;

    /**
     * Titles from R.array.stat_title. A title's position is the task type runTask receives, so
     * their order has to match the cases in MyTask.
     */
    private String[] arr;
    /**
     * Day keys in the same order as dayStats, today first and one day earlier per entry.
     * loadDayStats finds a row's slot with indexOf on this list.
     */
    ArrayList<Integer> dayKeys = new ArrayList<>();
    ArrayList<DaysStatistic> dayStats = new ArrayList<>();
    /**
     * Number of completed loadDayStats calls since the last reset. When it is 0, the next call
     * restarts cursorDay at today.
     */
    int loadCount = 0;
    /**
     * Screen width in pixels. The timeline treats this width as a full 24 hours, so minute of day
     * m maps to m * screenWidth / 1440 pixels.
     */
    int screenWidth;
    int minDayKey;
    int rangeDayKey;
    int chartSpanDays;

    /**
     * Day cursor used by loadDayStats; after a call it sits 30 days before the day it started
     * from.
     */
    Calendar cursorDay = null;
    /**
     * Handle from DatabaseManager, reassigned whenever a loader opens the database.
     */
    SQLiteDatabase database;
    /**
     * Parses the birth date stored under select_birth. A value that does not parse leaves birth
     * null.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses DAT column values and the start and end strings inside JSON record titles.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    /**
     * Sets up the toolbar, records the screen width and wires the header buttons and the statistic
     * menu. It then attaches a vertical layout manager to the list and starts the timeline task
     * (type 0). The scroll listener added last hides and shows the control card while the list
     * scrolls.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistic);

        //region init
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must come before runTask(0), because every loader reaches the database through
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance(new DB(this));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.statistic));

        // Width in pixels of the default display; the timeline maps 24 hours onto it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        //endregion

        //region init filter
        final TextView filter = (TextView) findViewById(R.id.filter);
        // Opens a multi-choice dialog that limits the timeline to the chosen record kinds.
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Labels shown in the dialog. Entry k belongs to vids[k] and to filterChecked[k].
                String[] arr = new String[]{
                        getString(R.string.breastfeed),
                        getString(R.string.sleep),
                        getString(R.string.stroll),
                        getString(R.string.symp),
                        getString(R.string.pill),
                        getString(R.string.temp),
                        getString(R.string.vacc),
                        getString(R.string.bottle),
                        getString(R.string.solid),
                        getString(R.string.nappy),
                        getString(R.string.bath),
                        getString(R.string.potty),

                    };

                // The VID stored in MAIN for each label above, matched by position. The listener
                // indexes this array, the labels and filterChecked with the same which, so all
                // three must keep the same length and order.
                final Integer[] vids = new Integer[]{10, 14, 16, 4, 5, 6, 8, 11, 12, 15, 17, 19};

                AlertDialog.Builder _dialog = new AlertDialog.Builder(Statistic.this);

                // filterChecked sets the dialog's starting state, so it reopens with earlier
                // choices ticked. Each tick or untick changes filterVids right away, before OK or
                // Cancel is pressed.
                _dialog.setMultiChoiceItems(arr, filterChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // The added VID becomes one term of the VID=... OR clause that case 0
                            // of MyTask puts in front of its query.
                            filterVids.add(vids[which]);
                            filterChecked[which] = true;
                        } else if (filterVids.contains(vids[which])) {
                            // vids[which] is an Integer, so this resolves to remove(Object) and
                            // drops the matching VID value, not the element at that index.
                            filterVids.remove(vids[which]);
                            filterChecked[which] = false;
                        }
                    }
                });

                // OK reruns the timeline so the new filterVids takes effect.
                _dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runTask(0);
                    }
                });
                // Cancel only closes the dialog. Ticks made before it are already in filterVids
                // and apply on the next timeline run.
                _dialog.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                _dialog.create().show();
            }
        });
        //endregion

        //region init help1
        final TextView _help = (TextView) findViewById(R.id.help);
        // Shows the R.layout.scroll_mess content in a dialog. This button is visible only for menu
        // index 2.
        _help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Statistic.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View add_menu_layout = inflater.inflate(R.layout.scroll_mess, null);

                builder.setView(add_menu_layout);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        //endregion

        //region init help2
        final TextView _help2 = (TextView) findViewById(R.id.help2);
        // Shows the R.layout.legends content in a dialog. This button is visible only on the
        // timeline (index 0).
        _help2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Statistic.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View add_menu_layout = inflater.inflate(R.layout.legends, null);

                builder.setView(add_menu_layout);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        //endregion

        //region init bleed
        if (prefs.getBoolean("bleed", true)) {
            ((TextView)findViewById(R.id.bleed)).setBackgroundResource(R.drawable.ic_bleed);
        } else {
            ((TextView)findViewById(R.id.bleed)).setBackgroundResource(R.drawable.ic_empty_bleed);
        }
        ((TextView)findViewById(R.id.bleed)).setOnClickListener(new View.OnClickListener() {
            // Flips the "bleed" preference, whose default is true, and keeps the button icon and
            // the time marker's visibility in step with it. commit() writes synchronously, so the
            // new value is stored before the next read of the preference.
            @Override
            public void onClick(View v) {
                if (prefs.getBoolean("bleed", true)) {
                    prefs.edit().putBoolean("bleed", false).commit();
                    ((TextView)findViewById(R.id.bleed)).setBackgroundResource(R.drawable.ic_empty_bleed);
                    ((LinearLayout)findViewById(R.id.time)).setVisibility(View.GONE);
                } else {
                    prefs.edit().putBoolean("bleed", true).commit();
                    ((TextView)findViewById(R.id.bleed)).setBackgroundResource(R.drawable.ic_bleed);
                    ((LinearLayout)findViewById(R.id.time)).setVisibility(View.VISIBLE);
                }
            }
        });
        //endregion

        //region init sett_sleep
        ((TextView)findViewById(R.id.sett_sleep)).setOnClickListener(new View.OnClickListener() {
            // Edits the two sleep options, check_f_d and check_c_d, that loadSleepStats reads.
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Statistic.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View shv = inflater.inflate(R.layout.sett_sleep, null);

                builder.setTitle(getString(R.string.action_settings));
                builder.setView(shv);

                // Both boxes start ticked when the preference was never saved, matching the true
                // defaults used here.
                if (prefs.getBoolean("check_f_d", true)) {
                    ((CheckBox)shv.findViewById(R.id.first)).setChecked(true);
                }   else {
                    ((CheckBox)shv.findViewById(R.id.first)).setChecked(false);
                }

                if (prefs.getBoolean("check_c_d", true)) {
                    ((CheckBox)shv.findViewById(R.id.curr)).setChecked(true);
                }   else {
                    ((CheckBox)shv.findViewById(R.id.curr)).setChecked(false);
                }

                builder.setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // Saves both boxes and reruns task 9, so loadSleepStats rereads the
                            // options and rebuilds sleepStats and firstDayKey.
                            public void onClick(DialogInterface dialog, int id) {

                                if (((CheckBox)shv.findViewById(R.id.first)).isChecked()) {
                                    prefs.edit().putBoolean("check_f_d", true).commit();
                                } else {
                                    prefs.edit().putBoolean("check_f_d", false).commit();
                                }

                                if (((CheckBox)shv.findViewById(R.id.curr)).isChecked()) {
                                    prefs.edit().putBoolean("check_c_d", true).commit();
                                } else {
                                    prefs.edit().putBoolean("check_c_d", false).commit();
                                }

                                runTask(9);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }
        });
        //endregion

        //region init main menu view
        arr = getResources().getStringArray(R.array.stat_title);
        ((LinearLayout) findViewById(R.id.ll)).getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.light_gray), PorterDuff.Mode.MULTIPLY);

        ((TextView) findViewById(R.id.t_ll)).setText(arr[0]);
        ((LinearLayout) findViewById(R.id.ll)).setOnClickListener(new View.OnClickListener() {
            // Lists the statistic titles; choosing one switches the screen.
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Statistic.this);

                builder.setItems(arr, new DialogInterface.OnClickListener() {

                    // which is both the title index and the task type. The header buttons follow
                    // it: filter, legend and bleed toggle only for the timeline (0), help only for
                    // 2, and sleep settings only for 9.
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.t_ll)).setText(arr[which]);
                        selectedIndex = which;
                        if (selectedIndex==0)
                            ((TextView)findViewById(R.id.filter)).setVisibility(View.VISIBLE);
                        else
                            ((TextView)findViewById(R.id.filter)).setVisibility(View.GONE);

                        if (selectedIndex==0)
                            ((TextView)findViewById(R.id.help2)).setVisibility(View.VISIBLE);
                        else
                            ((TextView)findViewById(R.id.help2)).setVisibility(View.GONE);

                        if (selectedIndex==0)
                            ((TextView)findViewById(R.id.bleed)).setVisibility(View.VISIBLE);
                        else
                            ((TextView)findViewById(R.id.bleed)).setVisibility(View.GONE);

                        if (selectedIndex==2)
                            ((TextView)findViewById(R.id.help)).setVisibility(View.VISIBLE);
                        else
                            ((TextView)findViewById(R.id.help)).setVisibility(View.GONE);
                        if (selectedIndex==9)
                            ((TextView)findViewById(R.id.sett_sleep)).setVisibility(View.VISIBLE);
                        else
                            ((TextView)findViewById(R.id.sett_sleep)).setVisibility(View.GONE);
                        runTask(which);
                    }
                });
                builder.create().show();
            }
        });
        //endregion

        //region init list
        mRecycler = (RecyclerView) findViewById(R.id.list);
        // The RecyclerView's own size comes from the layout, so changing adapters does not resize
        // the view itself.
        mRecycler.setHasFixedSize(true);
        // One layout manager serves every screen; each task only swaps the adapter.
        mManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);
        //endregion

        runTask(0);

        // Card holding the header controls, moved by the scroll listener below.
        controlCard = (CardView)findViewById(R.id.scroll);
        // Slides controlCard up by its own height after more than HIDE_THRESHOLD pixels of
        // downward scrolling while it is shown. It slides back after the same amount of upward
        // scrolling while it is hidden.
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = lm.findFirstVisibleItemPosition();

                // At the top of the list the card is always brought back, whatever distance has
                // built up.
                if (firstVisibleItem == 0) {

                    if (!controlsVisible) {
                        controlCard.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        controlsVisible = true;
                    }
                } else {
                    // The test reads the distance built up before this call; this call's dy is
                    // added afterwards.
                    if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                        controlCard.animate().translationY(-controlCard.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                        controlsVisible = false;
                        scrolledDistance = 0;

                    } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                        controlCard.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        controlsVisible = true;
                        scrolledDistance = 0;
                    }
                }
                // Only movement toward a state change is counted: down while shown, up while
                // hidden. Example: the card is shown and three calls with dy = 4 bring the sum to
                // 12. The fourth call finds 12 > 10, hides the card and resets the sum to 0, and
                // its own dy is then skipped because the card is hidden and dy > 0.
                if ((controlsVisible && (dy > 0)) || (!controlsVisible && (dy < 0))) {
                    scrolledDistance += dy;
                }
            }
        });

    }
    CardView controlCard;
    /**
     * Signed pixel sum of counted scrolling since the card last changed state.
     */
    private int scrolledDistance = 0;
    /**
     * Whether controlCard is currently at translationY 0.
     */
    private boolean controlsVisible = true;

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The home arrow finishes the activity. The method returns true for every item, so each is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    boolean initialFlag = true;
    /**
     * Timeline row titles in the "EE, dd MMMM yyyy" pattern. Index 0 is null, and indices 1 to 30
     * run from today back 29 days. addTimeline and case 0 find a day's row with indexOf on these
     * strings, so both must format with the same pattern.
     */
    ArrayList<String> dayTitles = new ArrayList<>();
    /**
     * Entries for each row of dayTitles, at the same index; index 0 is null.
     */
    ArrayList<ArrayList<com.brivovia.android.statistic.Timeline>> timelineRows = new ArrayList<>();

    boolean loading = true;
    /**
     * Left margin in pixels of the current-time marker, computed in case 0 and applied in
     * onPostExecute.
     */
    int timelineOffset = 0;
    /**
     * Tick state of the 12 filter choices, kept for the life of the activity.
     */
    boolean[] filterChecked = {false, false, false, false, false, false, false, false, false, false, false, false };
    /**
     * VIDs of the ticked filter choices; an empty list puts no VID restriction on the timeline.
     */
    ArrayList<Integer> filterVids = new ArrayList<>();


    /**
     * Joda Period between two dates, split into years, months and smaller fields; the loaders use
     * its years and months as the age at a window's first day. A null argument becomes a null
     * DateTime, which Joda reads as the current time.
     */
    private Period calcDiff(Date start, Date end) {
        DateTime sd = start == null ? null : new DateTime(start);
        DateTime ed = end != null ? new DateTime(end) : null;
        return new Period(sd, ed);
    }
    /**
     * Counts VID 1 records per month window, going back to the birth month. Each window gets
     * per-day counts for a bar chart, its record count, and how many attached items are images or
     * drawings according to the JSON in SOURCE. One NoteStatistic row is added per window with
     * records, and row 0 finally holds the totals over all windows. The loop reads
     * birth.getTime(), so select_birth must hold a parsable date.
     */
    final void loadNotes() {
        noteStats = new ArrayList<>();

        database = DatabaseManager.getInstance().openDatabase();

        Type listType = new TypeToken<ArrayList<ImageItem>>() {}.getType();
        Gson gson = new Gson();

        // Prints a period as years and months with singular or plural suffix strings, leaving out
        // zero fields, so a period under one month prints as an empty string. Example: 1 year and
        // 2 months prints as 1 with the year suffix, a space, then 2 with the months suffix.
        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();


        // Birth date from select_birth in yyyy-MM-dd form; the window loop below cannot run
        // without it.
        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Placeholder kept at index 0 so window rows start at 1; it is replaced with totals after
        // the loop.
        noteStats.add(new NoteStatistic(0, "", 0, 0, 0,
                null, null, null, 0));

        int i = 0;
        int counter = 0;
        int images = 0;
        int drawings = 0;
        int periodMonths = 0;

        // Window i starts on the birth day of month, i months before the current month, and runs
        // to the day before the next such date. Example: birth 15 Jan 2020 and today 10 Jun 2020.
        // i = 0 gives 15 Jun to 14 Jul, i = 1 gives 15 May to 14 Jun, and so on back to i = 5, 15
        // Jan to 14 Feb, whose age of 0 months ends the loop.
        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);
            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);
            // Moves back i months while keeping the day and 23:59:59, so the age below counts
            // whole months from birth to the window's first day.
            c.add(Calendar.MONTH, i*(-1));

            Date d2 = new Date(c.getTimeInMillis());
            Period per = calcDiff(birth, d2);
            c.add(Calendar.MONTH, 1);
            // Whole months of age at the window start. The loop stops after the first window whose
            // value is 0 or less, so a birth date later than this month's birth-day date yields
            // just one window.
            periodMonths = per.getYears() * 12 + per.getMonths();
            // Stepping back one day from one month after the window start gives the window's last
            // day, still at 23:59:59.
            c.add(Calendar.DAY_OF_MONTH, -1);

            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            // End of the window in milliseconds; the per-day loop below stops after this day.
            long lend = c.getTimeInMillis();
            // Going back one month and forward one day lands on the window start. Resetting to
            // midnight makes the day loop begin at 00:00.
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            c.getTimeInMillis();
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();


            i++;

            // date() compares calendar dates only, so every record from the start day through the
            // end day matches whatever its time. DAT DESC keeps each day's rows together, newest
            // day first.
            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=1  AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Integer> data = new ArrayList<>();
                ArrayList<Integer> days = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<com.github.mikephil.charting.data.BarEntry>();

                // One slot per calendar day of the window, labelled by its day of month;
                // days.indexOf(day) maps a record to the first slot with that day of month.
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days.add(c.get(Calendar.DAY_OF_MONTH));
                    data.add(0);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                int val4 = 0;
                int maxVal = 0;
                int limit = -1;
                int val6 = 0;
                int maxMonthVal = 0;
                int maxDay = 0;

                // Counts rows per day by run length. Rows arrive grouped by day, so limit holds
                // the day being counted and maxVal its running count, and each new day restarts
                // the count at 1. Example: rows on the 12th, 12th and 11th leave 2 in the slot for
                // the 12th and 1 in the slot for the 11th.
                do {

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // counter sums rows over all windows; maxDay counts rows in this window only.
                    counter++;
                    maxDay++;
                    if (c2.get(Calendar.DAY_OF_MONTH) == limit) {

                        maxVal++;
                        data.set(days.indexOf(limit), maxVal);
                    } else {

                        limit = c2.get(Calendar.DAY_OF_MONTH);
                        maxVal = 1;
                        data.set(days.indexOf(limit), maxVal);

                    }
                    // maxMonthVal ends as the largest single-day count in the window.
                    if (maxVal > maxMonthVal) {
                        maxMonthVal = maxVal;
                    }

                    // SOURCE holds a JSON list of ImageItem. Null or empty strings add nothing.
                    if (cursor.getString(cursor.getColumnIndex("SOURCE")) != null && !cursor.getString(cursor.getColumnIndex("SOURCE")).equals("")) {

                        ArrayList<ImageItem> arr = gson.fromJson(cursor.getString(cursor.getColumnIndex("SOURCE")), listType);
                        if (arr.size() > 0) {
                            // A single attachment whose vid is 3 counts as one drawing, and any
                            // other single attachment counts as one image. A list of two or more
                            // adds its full size to images without looking at vid.
                            if (arr.size() == 1) {
                                if (arr.get(0).vid == 3) {
                                    drawings++;
                                    val6++;
                                } else {
                                    images++;
                                    val4++;
                                }
                            } else {
                                images += arr.size();
                                val4 += arr.size();
                            }

                        }

                    }
                } while (cursor.moveToNext());


                // One bar per day slot, with the slot index as x; days without records keep 0.
                for (int l = 0; l < days.size(); l++) {
                    entries.add(new com.github.mikephil.charting.data.BarEntry(l, data.get(l)));
                }



                // An empty age string, as for the birth month, is replaced with 0 followed by the
                // month suffix.
                noteStats.add(new NoteStatistic(1, formatter.print(per).trim().equals("") ? "0" + getString(R.string.month) : formatter.print(per), maxDay, val4, val6, entries, daysLabel,   start_period + " - " + period, maxMonthVal ));
            }

            cursor.close();
            // Checked after the window's row is added, so the window with 0 months of age is still
            // included.
            if (periodMonths <= 0) {
                break;
            }
        }
        // Row 0 now holds the totals over all windows: rows, images and drawings.
        noteStats.set(0, new NoteStatistic(0, "", counter, images, drawings, null, null, null, 0));
        // Pairs with the openDatabase call at the start of this method.
        DatabaseManager.getInstance().closeDatabase();


    }


    /**
     * Adds a span entry for a VID 10, 14 or 16 record to the timeline rows built in case 0. The
     * JSON title gives start and end. The entry goes into the start day's row with its length in
     * minutes and its left offset in pixels. When the end falls on another day of the month, a
     * second entry covers midnight to the end in that day's row. Days not among the dayTitles are
     * skipped.
     */
    final void addTimeline(int vid, String titleJson) {

        Type listType01 = new TypeToken<MyRecordTrackBreast>() {}.getType();
        Type listType02 = new TypeToken<MyRecordTrackSleep>() {}.getType();
        Gson gson = new Gson();

        String start = "";
        String end = "";

        Calendar c01 = Calendar.getInstance();

        // Only these VIDs are parsed for start and end; for any other VID both stay empty strings.
        if (vid==10) {
            MyRecordTrackBreast _info = gson.fromJson(titleJson, listType01);
            start = _info.start;
            end = _info.end;
        } else if (vid==14 || vid==16) {
            MyRecordTrackSleep _info = gson.fromJson(titleJson, listType02);
            start = _info.start;
            end = _info.end;
        }

        if (end.equals("")) {
            Calendar.getInstance().getTimeInMillis();
        }

        Date sd = null;
        try {
            sd = dateTimeFormat.parse(start);
            c01.setTimeInMillis(sd.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int dy01 = c01.get(Calendar.DAY_OF_MONTH);
        c01.get(Calendar.MONTH);
        int mnit01 = c01.get(Calendar.MINUTE);
        int hour01 = c01.get(Calendar.HOUR_OF_DAY);

        // An end that does not parse, such as an empty end string, falls back to now, so an
        // unfinished record reaches the current time.
        Date ed;
        try {
            ed = dateTimeFormat.parse(end);
            c01.setTimeInMillis(ed.getTime());
        } catch (ParseException e) {
            ed = new Date();
            e.printStackTrace();
        }

        int dy02 = c01.get(Calendar.DAY_OF_MONTH);
        c01.get(Calendar.MONTH);
        int mnit02 = c01.get(Calendar.MINUTE);
        int hour02 = c01.get(Calendar.HOUR_OF_DAY);

        // Length in whole minutes between start and end. Example: 22:30 to 01:15 the next day
        // gives 165.
        int length = (int)((ed.getTime()-sd.getTime())/(60*1000));
        // Start minute of day scaled to the screen width. Example: 22:30 on a 1080-pixel screen
        // gives 1350 * 1080 / 1440 = 1012.
        int offset = (hour01 * 60 + mnit01) * screenWidth / 1440;

        // Uses the same pattern as the keys in dayTitles, so the lookup finds the start day's row
        // whenever that day is among the 30.
        String key = DateFormat.format("EE, dd MMMM yyyy", sd).toString();
        int pos = dayTitles.indexOf(key);
        if (pos>=0) {
            ArrayList<Timeline> _times = timelineRows.get(pos);
            _times.add(new com.brivovia.android.statistic.Timeline(length, offset, vid, 0));
            timelineRows.set(pos, _times);
        }
        // Only the day of month is compared. For the 22:30 to 01:15 example, the end day's row
        // gets an entry of 75 minutes at offset 0, while the start day's entry keeps the full 165
        // minutes.
        if (dy01!=dy02) {
            String key2 = DateFormat.format("EE, dd MMMM yyyy", ed).toString();
            int pos2 = dayTitles.indexOf(key2);
            if (pos2>=0) {
                ArrayList<Timeline> _times = timelineRows.get(pos2);
                _times.add(new com.brivovia.android.statistic.Timeline((hour02 * 60 + mnit02), 0, vid, 0));
                timelineRows.set(pos2, _times);
            }
        }
    }


    /**
     * Runs one loader off the UI thread, chosen by taskType, and then binds its result to the
     * list. The type numbers are the positions of the titles in R.array.stat_title.
     */
    class MyTask extends AsyncTask {
        int taskType;

        public MyTask(int jobId) {
            super();
            taskType = jobId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            switch (taskType) {
                // Builds the 30-day timeline: fresh title and row lists, then one query for the
                // whole range, filtered by filterVids. Each row becomes a span through addTimeline
                // or a point entry here.
                case 0: {
                    dayTitles = new ArrayList<>();
                    timelineRows = new ArrayList<>();

                    Calendar c = Calendar.getInstance();
                    // Left margin of the current-time marker: the current minute of day in pixels,
                    // minus 16 dp using the system display density. Example: 13:30 on a 1080-pixel
                    // screen at density 3 gives 810 * 1080 / 1440 = 607, and 607 - 48 = 559.
                    timelineOffset = (int)((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * screenWidth / 1440 -
                            Resources.getSystem().getDisplayMetrics().density * 16.0F);

                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                    c.set(Calendar.SECOND, 59);
                    c.set(Calendar.MILLISECOND, 0);

                    c.getTimeInMillis();
                    String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();

                    // Index 0 of both lists is a null header slot, so day rows start at index 1.
                    dayTitles.add(null);
                    timelineRows.add(null);
                    // 30 titles from today backwards, each with an empty entry list.
                    for (int k=0; k<30;k++) {
                        String key = DateFormat.format("EE, dd MMMM yyyy", c).toString();
                        dayTitles.add(key);
                        timelineRows.add(new ArrayList<com.brivovia.android.statistic.Timeline>());
                        c.add(Calendar.DAY_OF_MONTH, -1);
                    }

                    // After the loop, c stands 30 days before today, and its midnight becomes the
                    // query's lower bound. Rows from that day match no title and are dropped by
                    // the pos >= 0 checks.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    c.getTimeInMillis();
                    String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();

                    String sql = "";
                    // filterVids become a clause such as " (VID=10 OR VID=14) AND ", placed in
                    // front of the fixed conditions. The values are the Integers taken from the
                    // vids array.
                    if (filterVids.size() > 0) {
                        sql = " (";
                        for (int f = 0; f < filterVids.size(); f++) {
                            sql += (f!=filterVids.size()-1) ? "VID=" + filterVids.get(f) + " OR " : "VID=" + filterVids.get(f);
                        }
                        sql += ") AND ";
                    }

                    database = DatabaseManager.getInstance().openDatabase();
                    Cursor cursor = database.query("MAIN", null, sql + " DEL<>1 AND BABY_ID=? AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                            new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

                    if (cursor.moveToFirst()) {
                        do {
                            Date fd = null;
                            try {
                                fd = dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                            } catch (ParseException e) {
                                fd = null;
                                e.printStackTrace();
                            }
                            Calendar c01 = Calendar.getInstance();
                            // Span kinds go through addTimeline; every other VID becomes a
                            // zero-length point entry below.
                            if (cursor.getInt(cursor.getColumnIndex("VID")) == 10) {
                                addTimeline(10, cursor.getString(cursor.getColumnIndex("TITLE")));

                            } else if (cursor.getInt(cursor.getColumnIndex("VID")) == 14) {
                                addTimeline(14, cursor.getString(cursor.getColumnIndex("TITLE")));

                            } else if (cursor.getInt(cursor.getColumnIndex("VID")) == 16) {
                                    addTimeline(16, cursor.getString(cursor.getColumnIndex("TITLE")));
                            }
                            else {
                                // number tags a point entry with a variant. It is 1 for a VID 15
                                // record with poo == 1, 1 or 2 for a VID 11 record whose own vid
                                // is 1 or 2, 1 for a VID 19 record with poo == 1, and 0 otherwise.
                                int number = 0;
                                String key = DateFormat.format("EE, dd MMMM yyyy", fd).toString();
                                int pos = dayTitles.indexOf(key);
                                if (pos>=0) {
                                    ArrayList<Timeline> _times = timelineRows.get(pos);
                                    c01.setTimeInMillis(fd.getTime());
                                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 15) {
                                        Type listType = new TypeToken<MyRecordNappy>() {}.getType();
                                        Gson gson = new Gson();
                                        MyRecordNappy _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType);
                                        if (_info.poo == 1) number = 1;
                                    }
                                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 11) {
                                        Type listType = new TypeToken<MyRecordBottle>() {}.getType();
                                        Gson gson = new Gson();
                                        MyRecordBottle _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType);
                                        if (_info.vid == 1)
                                            number = 1;
                                        else if (_info.vid == 2) number = 2;
                                    }
                                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 19) {
                                        Type listType = new TypeToken<MyRecordPotty>() {}.getType();
                                        Gson gson = new Gson();
                                        MyRecordPotty _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType);
                                        if (_info.poo == 1) {
                                            number = 1;
                                        }
                                    }

                                    // Point entry: length 0, offset from the record's minute of
                                    // day, the VID, and its variant.
                                    _times.add(new com.brivovia.android.statistic.Timeline(
                                            0,
                                            (c01.get(Calendar.HOUR_OF_DAY) * 60 + c01.get(Calendar.MINUTE)) * screenWidth / 1440,
                                            cursor.getInt(cursor.getColumnIndex("VID")), number));
                                    timelineRows.set(pos, _times);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    DatabaseManager.getInstance().closeDatabase();
                    break;
                }
                // The day summary always restarts from today: clearing dayKeys and dayStats and
                // zeroing loadCount makes loadDayStats reset cursorDay.
                case 1: {

                    dayKeys.clear();
                    dayStats = new ArrayList<>();
                    loadCount = 0;
                    loadDayStats();
                    break;
                }


                // Cases 2 to 12 each call the single loader for that menu index; the results stay
                // in fields until onPostExecute.
                case 2: {
                    loadWeightStats();
                    break;
                }

                case 3: {
                    loadNotes();
                    break;
                }

                case 4: {
                    loadFeedingStats();
                    break;
                }

                case 5: {
                    loadBreastStats();
                    break;
                }

                case 6: {
                    loadBottleStats();
                    break;
                }

                case 7: {
                    loadPumpStats();
                    break;
                }

                case 8: {
                    loadSolidStats();
                    break;
                }

                case 9: {
                    loadSleepStats();
                    break;
                }
                case 10: {
                    loadStrollStats();
                    break;
                }

                case 11: {
                    loadDiaperStats();
                    break;
                }

                case 12: {
                    loadPottyStats();
                    break;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute((Void) o);
            ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.time)).setVisibility(View.GONE);
            switch (taskType) {
                // The timeline adapter gets the title and row lists plus the screen width its
                // offsets were scaled against.
                case 0: {
                    adapter_timeline = new TimelineAdapter(Statistic.this, dayTitles, screenWidth, timelineRows);
                    mRecycler.setAdapter(adapter_timeline);
                    // The marker is shown only on the timeline, and only while the "bleed"
                    // preference is on.
                    if (prefs.getBoolean("bleed", true))  ((LinearLayout)findViewById(R.id.time)).setVisibility(View.VISIBLE);
                    else   ((LinearLayout)findViewById(R.id.time)).setVisibility(View.GONE);

                    // The cast shows the marker sits in a RelativeLayout; setting the left margin
                    // moves it to timelineOffset.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((LinearLayout)findViewById(R.id.time)).getLayoutParams();
                    params.setMargins(timelineOffset, 0, 0, 0);
                    ((LinearLayout)findViewById(R.id.time)).setLayoutParams(params);
                    ((LinearLayout)findViewById(R.id.time)).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Consumes every touch on the marker, so touches on it go no further.
                            return true;
                        }
                    });

                    break;
                }

                case 1: {
                    // The day summary adapter gets the 30 DaysStatistic rows, today first.
                    adpapter_days = new DaysStatisticAdapter(Statistic.this, dayStats);
                    mRecycler.setAdapter(adpapter_days);

                    mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                        }

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }
                    });
                    break;
                }

                case 2: {
                    // headerView is reused across runs. A view can have only one parent, so it is
                    // removed from the previous adapter's layout before the new adapter gets it.
                    if (headerView!=null && (ViewGroup)headerView.getParent()!=null) ((ViewGroup)headerView.getParent()).removeView(headerView);
                    adapter_weight = new RecyclerWeightAdapter(Statistic.this, itemList, headerView);
                    mRecycler.setAdapter(adapter_weight);
                    break;
                }

                case 3: {
                    adpapter = new NoteStatisticAdapter(Statistic.this, noteStats);
                    mRecycler.setAdapter(adpapter);
                    break;
                }

                case 4: {
                    adpapter_feed = new FeedingStatisticAdapter(Statistic.this, feedingStats);
                    mRecycler.setAdapter(adpapter_feed);
                    break;
                }

                case 5: {
                    // maxBreastTotal goes along with the rows: the largest daily left plus right
                    // sum over all windows.
                    adpapter_breast = new BreastStatisticAdapter(Statistic.this, breastStats, maxBreastTotal);
                    mRecycler.setAdapter(adpapter_breast);
                    break;
                }

                case 6: {
                    adpapter_bottle = new BottleStatisticAdapter(Statistic.this, bottleStats);
                    mRecycler.setAdapter(adpapter_bottle);
                    break;
                }

                case 7: {
                    adpapter_pump = new PumpStatisticAdapter(Statistic.this, pumpStats);
                    mRecycler.setAdapter(adpapter_pump);
                    break;
                }

                case 8: {
                    adpapter_food = new FoodStatisticAdapter(Statistic.this, solidStats);
                    mRecycler.setAdapter(adpapter_food);
                    break;
                }

                case 9: {
                    // firstDayKey is passed along with the rows; it stays 0 when check_f_d is on.
                    adpapter_sleep = new SleepStatisticAdapter(Statistic.this, sleepStats, firstDayKey);
                    mRecycler.setAdapter(adpapter_sleep);
                    break;
                }

                case 10: {
                    adpapter_stroll = new StrollStatisticAdapter(Statistic.this, strollStats, maxStrollTotal);
                    mRecycler.setAdapter(adpapter_stroll);
                    break;
                }

                case 11: {
                    adpapter_diaper = new DiaperStatisticAdapter(Statistic.this, diaperStats);
                    mRecycler.setAdapter(adpapter_diaper);
                    break;
                }

                case 12: {
                    adpapter_potty = new PottyStatisticAdapter(Statistic.this, pottyStats);
                    mRecycler.setAdapter(adpapter_potty);
                    break;
                }

            }
        }

    }


    /**
     * Hides the dev view, shows the list and starts a new MyTask of the given type. A new task
     * object is needed each time because an AsyncTask instance can be executed only once.
     * execute() returns at once and the loader runs in the background.
     */
    final void runTask(int type) {

            ((LinearLayout)findViewById(R.id.dev)).setVisibility(View.GONE);
            ((RecyclerView)findViewById(R.id.list)).setVisibility(View.VISIBLE);
            loadTask = new MyTask(type);
            loadTask.execute();

    }


    /**
     * Counts VID 10, 11 and 12 records per month window, going back to the birth month. Each
     * window gets stacked daily bars with one segment per VID, its per-VID counts, its largest
     * running sum, its bounds in milliseconds and its age in years and months. Row 0 ends with the
     * per-VID totals over all windows.
     */
    final void loadFeedingStats() {

        feedingStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();


        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        feedingStats.add(new FeedingStatistic(0, "", 0, 0, 0,
                null,  null,  null,  0, 0,0, 0, 0));

        int i = 0;
        int bottleCount = 0;
        int breastCount = 0;
        int solidCount = 0;
        int periodMonths = 0;

        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);
            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);

            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            long lend = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Window start at 00:00 in milliseconds, stored in the row together with lend.
            long lstart = c.getTimeInMillis();
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();

            i++;

            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND (VID=10 OR VID=11 OR VID=12) AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Integer> data01 = new ArrayList<>();
                ArrayList<Integer> data02 = new ArrayList<>();
                ArrayList<Integer> data03 = new ArrayList<>();
                ArrayList<Integer> days = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<com.github.mikephil.charting.data.BarEntry>();
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days.add(c.get(Calendar.DAY_OF_MONTH));
                    data01.add(0);
                    data02.add(0);
                    data03.add(0);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                int maxVal;
                int maxVal2;
                int maxVal3;
                int maxValTotal;
                int limit;
                int limit2;
                int limit3;
                int breastPeriod = 0;
                int bottlePeriod = 0;
                int solidPeriod = 0;
                limit = -1;
                limit2 = -1;
                limit3 = -1;
                int maxMonthVal = 0;

                maxVal = 0;
                maxVal2 = 0;
                maxVal3 = 0;

                do {

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Each VID keeps its own run counter and current day, because rows of
                    // different VIDs interleave within a day. The run-length rule from loadNotes
                    // then gives each VID's count per day.
                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 10) {
                        breastCount++;
                        breastPeriod++;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit) {

                            maxVal++;
                            data01.set(days.indexOf(limit), maxVal);
                        } else {

                            limit = c2.get(Calendar.DAY_OF_MONTH);
                            maxVal = 1;
                            data01.set(days.indexOf(limit), maxVal);

                        }
                    }
                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 11) {
                        bottleCount++;
                        bottlePeriod++;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit2) {
                            maxVal2++;
                            data02.set(days.indexOf(limit2), maxVal2);
                        } else {
                            limit2 = c2.get(Calendar.DAY_OF_MONTH);
                            maxVal2 = 1;
                            data02.set(days.indexOf(limit2), maxVal2);
                        }
                    }

                    if (cursor.getInt(cursor.getColumnIndex("VID")) == 12) {
                        solidCount++;
                        solidPeriod++;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit3) {
                            maxVal3++;
                            data03.set(days.indexOf(limit3), maxVal3);
                        } else {
                            limit3 = c2.get(Calendar.DAY_OF_MONTH);
                            maxVal3 = 1;
                            data03.set(days.indexOf(limit3), maxVal3);
                        }
                    }

                    // Sum of the three running counters as they stand after this row; each belongs
                    // to the latest day seen for its own VID. maxMonthVal keeps the largest such
                    // sum.
                    maxValTotal = maxVal + maxVal2 + maxVal3;
                    if (maxValTotal > maxMonthVal) {
                        maxMonthVal = maxValTotal;
                    }

                } while (cursor.moveToNext());


                for (int l = 0; l < days.size(); l++) {
                    // Stacked bar of the VID 10, 11 and 12 counts, in that order.
                    entries.add(new BarEntry(l, new float[]{data01.get(l), data02.get(l), data03.get(l)}));
                }

                // Window row with its age label, the three VID counts, bars, day labels, date
                // range text, largest sum, start and end in milliseconds, and age in years and
                // months.
                feedingStats.add(new FeedingStatistic(1, formatter.print(per).trim().equals("") ? "0" + getString(R.string.month) : formatter.print(per), breastPeriod,
                        bottlePeriod, solidPeriod, entries, daysLabel,  start_period + " - " + period, maxMonthVal, lstart, lend, per.getYears(), per.getMonths()));
            }

            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }

        // Row 0 ends with the per-VID record totals over all windows.
        feedingStats.set(0, new FeedingStatistic(0, "", breastCount, bottleCount, solidCount, null, null, null, 0, 0,0,  0,0));

        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Sums the left and right values of VID 10 records per day for each month window. This gives
     * stacked left/right bars, the window totals and record count, and maxBreastTotal, the largest
     * daily left plus right over all windows. Row 0 ends with the left and right totals over all
     * windows.
     */
    final void loadBreastStats() {

        breastStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        Gson gson = new Gson();
        Type listType = new TypeToken<MyRecordTrackBreast>() {}.getType();

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();



        Date birth = null;
        // Reset before the windows are read, unlike maxStrollTotal.
        maxBreastTotal = 0;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        breastStats.add(new BreastStatistic(0, "", 0L, 0L, null, null, null, 0, 0, 0L, 0L, 0, 0));

        int i = 0;
        long counter1 = 0;
        long counter2 = 0;
        int periodMonths = 0;

        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);
            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);

            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            long lend = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long lstart = c.getTimeInMillis();
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();

            i++;

            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=10 AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Long> data01 = new ArrayList<>();
                ArrayList<Long> data02 = new ArrayList<>();
                ArrayList<Integer> days = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days.add(c.get(Calendar.DAY_OF_MONTH));
                    data01.add(0L);
                    data02.add(0L);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                long maxVal2;
                long maxVal3;
                int limit;
                long periodLeft = 0;
                long periodRight = 0;
                int periodCount = 0;
                limit = -1;

                maxVal2 = 0;
                maxVal3 = 0;

                do {

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // TITLE holds a MyRecordTrackBreast JSON object whose left and right fields
                    // are summed.
                    MyRecordTrackBreast _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType);

                    counter1 += _info.left;
                    counter2 += _info.right;
                    periodLeft += _info.left;
                    periodRight += _info.right;
                    periodCount++;

                    // Follows the run-length rule from loadNotes but sums values: a day's first
                    // row sets its sums and later rows of that day add to them. Example: two rows
                    // on the 12th with left 300 and 200 leave 500 in that slot.
                    if (c2.get(Calendar.DAY_OF_MONTH) == limit) {
                        maxVal2 += _info.left;
                        maxVal3 += _info.right;
                        data01.set(days.indexOf(limit), maxVal2);
                        data02.set(days.indexOf(limit), maxVal3);
                    } else {
                        maxVal2 = _info.left;
                        maxVal3 = _info.right;

                        limit = c2.get(Calendar.DAY_OF_MONTH);

                        data01.set(days.indexOf(limit), maxVal2);
                        data02.set(days.indexOf(limit), maxVal3);
                    }

                } while (cursor.moveToNext());


                // maxBreastTotal scans every day of every window, keeping the largest left plus
                // right.
                for (int l = 0; l < days.size(); l++) {
                    if (data01.get(l) + data02.get(l) > maxBreastTotal) {
                        maxBreastTotal = data01.get(l) + data02.get(l);
                    }

                    entries.add(new BarEntry(l, new float[]{data01.get(l), data02.get(l)}));
                }


                breastStats.add(new BreastStatistic(1, formatter.print(per).trim().equals("") ? "0" + getString(R.string.month) : formatter.print(per), periodLeft,
                        periodRight, entries, daysLabel, start_period + " - " + period, 0, periodCount, lstart, lend, per.getYears(), per.getMonths()));
            }



            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }
        breastStats.set(0, new BreastStatistic(0, "", counter1, counter2, null, null, null, 0, 0, 0, 0, 0, 0));
        DatabaseManager.getInstance().closeDatabase();


    }

    /**
     * Sums the val field of VID 11 records per day for each month window. The record's own vid 0,
     * 1 or 2 picks one of three stacked series, and any other vid is skipped. Chart values are
     * converted when the unit_w preference is 1, while window and overall totals stay in stored
     * units.
     */
    final void loadBottleStats() {

        bottleStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        Gson gson = new Gson();
        Type listType = new TypeToken<MyRecordBottle>() {}.getType();

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();

        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        bottleStats.add(new BottleStatistic(0, "", 0, 0, 0, null,  null,  null,  0, 0, 0, 0,0));

        int i = 0;
        int periodMonths = 0;
        float counter1 = 0;
        float counter2 = 0;
        float counter3 = 0;
        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);
            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);

            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            long lend = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long lstart = c.getTimeInMillis();
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();

            i++;

            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND  VID=11  AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Float> data01 = new ArrayList<>();
                ArrayList<Float> data02 = new ArrayList<>();
                ArrayList<Float> data03 = new ArrayList<>();
                ArrayList<Integer> days = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<com.github.mikephil.charting.data.BarEntry>();
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days.add(c.get(Calendar.DAY_OF_MONTH));
                    data01.add(0.0f);
                    data02.add(0.0f);
                    data03.add(0.0f);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                float maxVal;
                float maxVal2;
                float maxVal3;
                int limit;
                int limit2;
                int limit3;
                float periodVal1 = 0;
                float periodVal2 = 0;
                float periodVal3 = 0;
                limit = -1;
                limit2 = -1;
                limit3 = -1;

                maxVal = 0;
                maxVal2 = 0;
                maxVal3 = 0;
                do {

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    MyRecordBottle _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType);

                    // The vid inside the JSON, not the row's VID column, picks the series and its
                    // own run counter and day.
                    if (_info.vid==0) {
                        counter1 += _info.val;
                        periodVal1 += _info.val;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit) {
                            maxVal += _info.val;
                            data01.set(days.indexOf(limit), maxVal);
                        } else {
                            maxVal = _info.val;
                            limit = c2.get(Calendar.DAY_OF_MONTH);

                            data01.set(days.indexOf(limit), maxVal);

                        }
                    } else if (_info.vid==1) {
                        counter2 += _info.val;
                        periodVal2 += _info.val;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit2) {
                            maxVal2 += _info.val;
                            data02.set(days.indexOf(limit2), maxVal2);
                        } else {
                            maxVal2 = _info.val;
                            limit2 = c2.get(Calendar.DAY_OF_MONTH);

                            data02.set(days.indexOf(limit2), maxVal2);

                        }
                    } else if (_info.vid==2) {
                        counter3 += _info.val;
                        periodVal3 += _info.val;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit3) {
                            maxVal3 += _info.val;
                            data03.set(days.indexOf(limit3), maxVal3);
                        } else {
                            maxVal3 = _info.val;
                            limit3 = c2.get(Calendar.DAY_OF_MONTH);
                            data03.set(days.indexOf(limit3), maxVal3);

                        }
                    }

                } while (cursor.moveToNext());


                for (int l = 0; l < days.size(); l++) {
                    // When unit_w equals 1, each day's sum goes through Converter.mlTofl and
                    // Converter.round1 before charting. Only the bars change, not periodVal or the
                    // counters.
                    if (prefs.getInt("unit_w", 0)==1) {
                        entries.add(new BarEntry(l, new float[]{Converter.round1(Converter.mlTofl(data01.get(l)))
                            , Converter.round1(Converter.mlTofl(data02.get(l)))
                            , Converter.round1(Converter.mlTofl(data03.get(l)))}));
                    } else {
                        entries.add(new com.github.mikephil.charting.data.BarEntry(l, new float[]{data01.get(l)
                            , data02.get(l)
                            , data03.get(l)}));
                    }
                }

                bottleStats.add(new BottleStatistic(1, formatter.print(per).trim().equals("") ? "0" + getString(R.string.month) : formatter.print(per), periodVal1,
                        periodVal2, periodVal3, entries, daysLabel,  start_period + " - " + period, 0, lstart, lend, per.getYears(), per.getMonths()));
            }

            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }
        // Row 0 ends with the three series totals over all windows.
        bottleStats.set(0, new BottleStatistic(0, "", counter1, counter2, counter3, null, null,    null,  0,0,0,  0,0));
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Sums the val field of VID 13 records per day for each month window into two stacked series
     * chosen by the record's vid. vid 0 goes to the first series, 1 to the second, and 2 is split
     * evenly between both. Only one overall total is kept, in row 0.
     */
    final void loadPumpStats() {

        pumpStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        Gson gson = new Gson();
        Type listType = new TypeToken<MyRecordBottle>() {}.getType();

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();

        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        pumpStats.add(new PumpStatistic(0, "", 0, 0, null, null, null, 0,0,0, 0, 0));

        int i = 0;
        int periodMonths = 0;
        float total = 0;
        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);
            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);

            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            // Here period and start_period carry the yyyy-MM-dd kk:mm:ss text used in the query,
            // while sdate and start_sdate carry the display text. This is the other way round from
            // the other loaders.
            String period = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            String sdate = DateFormat.format("d MMM yyyy", c).toString();
            long lend = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long lstart = c.getTimeInMillis();
            String start_period = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            String start_sdate = DateFormat.format("d MMM yyyy", c).toString();

            i++;

            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND  VID=13  AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_period), String.valueOf(period)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Float> data01 = new ArrayList<>();
                ArrayList<Float> data02 = new ArrayList<>();
                ArrayList<Integer> days = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<com.github.mikephil.charting.data.BarEntry>();
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days.add(c.get(Calendar.DAY_OF_MONTH));
                    data01.add(0.0f);
                    data02.add(0.0f);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                float periodVal1 = 0;
                float periodVal2 = 0;
                int limit = -1;
                int limit2 = -1;
                float maxVal = 0;
                float maxVal2 = 0;
                do {

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    MyRecordBottle _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType);

                    if (_info.vid==0) {
                        total += _info.val;
                        periodVal1 += _info.val;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit) {
                            maxVal += _info.val;
                            data01.set(days.indexOf(limit), maxVal);
                        } else {
                            maxVal = _info.val;
                            limit = c2.get(Calendar.DAY_OF_MONTH);

                            data01.set(days.indexOf(limit), maxVal);

                        }
                    } else  if (_info.vid==1) {
                        total += _info.val;
                        periodVal2 += _info.val;
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit2) {
                            maxVal2 += _info.val;
                            data02.set(days.indexOf(limit2), maxVal2);
                        } else {
                            maxVal2 = _info.val;
                            limit2 = c2.get(Calendar.DAY_OF_MONTH);

                            data02.set(days.indexOf(limit2), maxVal2);

                        }
                    } else  if (_info.vid==2) {
                        // both sides: the amount is split evenly
                        total += _info.val;
                        periodVal1 += _info.val/(float)2;
                        periodVal2 += _info.val/(float)2;
                        // When both series are already counting this day, each simply gains half.
                        if (c2.get(Calendar.DAY_OF_MONTH) == limit && limit == limit2) {
                            maxVal += _info.val/(float)2;
                            maxVal2 += _info.val/(float)2;
                            data01.set(days.indexOf(limit), maxVal);
                            data02.set(days.indexOf(limit), maxVal2);
                        } else {
                            // each side keeps the day's earlier amount only if it is already on this day
                            maxVal = (c2.get(Calendar.DAY_OF_MONTH) == limit ? maxVal : 0) + _info.val/(float)2;
                            maxVal2 = (c2.get(Calendar.DAY_OF_MONTH) == limit2 ? maxVal2 : 0) + _info.val/(float)2;
                            // Both series now count this day. Example: on the 12th, a vid 0 row of
                            // 60 sets the first series to 60. A vid 2 row of 100 then makes it 60
                            // + 50 = 110 and the second series 0 + 50 = 50, since the second had
                            // not reached the 12th.
                            limit = limit2 = c2.get(Calendar.DAY_OF_MONTH);

                            data01.set(days.indexOf(limit), maxVal);
                            data02.set(days.indexOf(limit), maxVal2);


                        }
                    }

                } while (cursor.moveToNext());


                for (int l = 0; l < days.size(); l++) {
                    if (prefs.getInt("unit_w", 0)==1) {
                        entries.add(new BarEntry(l, new float[]{Converter.round1(Converter.mlTofl(data01.get(l)))
                            , Converter.round1(Converter.mlTofl(data02.get(l)))}));
                    } else {
                        entries.add(new com.github.mikephil.charting.data.BarEntry(l, new float[]{data01.get(l)
                            , data02.get(l)}));
                    }
                }

                pumpStats.add(new PumpStatistic(1, formatter.print(per).trim().equals("") ? "0" + getString(R.string.month) : formatter.print(per), periodVal1,
                        periodVal2, entries, daysLabel,   start_sdate + " - " + sdate, 0, lstart, lend, per.getYears(), per.getMonths()));
            }

            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }

        // Row 0 carries only the overall total of val, with both-sides rows counted in full.
        pumpStats.set(0, new PumpStatistic(0, "", total, 0, null, null, null, 0, 0,0,0, 0));
        DatabaseManager.getInstance().closeDatabase();


    }

    /**
     * Sums VID 14 sleep durations per day for each month window, splitting sleeps that cross
     * midnight between the two days, and counts sleeps that start in the window. The check_f_d and
     * check_c_d options can drop the first recorded sleep day and today from these figures. The
     * day list is padded with one day on each side of the window, so a sleep starting the evening
     * before can add its after-midnight part. The padding days are left out of the chart, and no
     * summary row is added.
     */
    final void loadSleepStats() {

        firstDayKey = 0;
        sleepStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        Calendar c01 = Calendar.getInstance();
        // Today's key: day + zero-based month * 100 + year * 10000. Example: 10 June 2020 gives 10
        // + 500 + 20200000 = 20200510.
        currentDayKey = c01.get(Calendar.DAY_OF_MONTH)+c01.get(Calendar.MONTH)*100+c01.get(Calendar.YEAR)*10000;
        // firstDayKey is looked up only when check_f_d is false. With its default true it stays 0,
        // which matches no real day key.
        if (!prefs.getBoolean("check_f_d", true)) {
            Cursor cursorFD = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=14 ",
                    new String[]{prefs.getString("select", "")}, null, null, "TIMESTAMP");
            if (cursorFD.moveToFirst()) {
                Calendar c = Calendar.getInstance();
                try {
                    c.setTimeInMillis(dateTimeFormat.parse(cursorFD.getString(cursorFD.getColumnIndex("DAT"))).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                firstDayKey = c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)*100+c.get(Calendar.YEAR)*10000;
            }
            cursorFD.close();
        }

        Gson gson01 = new Gson();
        Type listType01 = new TypeToken<MyRecordTrackSleep>() {}.getType();

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();


        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int i = 0;
        long periodMonths = 0;
        while (true) {
            Calendar c = Calendar.getInstance();

            c.get(Calendar.DAY_OF_MONTH);
            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            // k0 is the key of the window's last day. Example: birth 15 Jan and window i = 1 with
            // today in June. k0 is 14 June, lend becomes the end of 15 June and k01 is 15 May.
            // lstart and start_sdate fall on 14 May at 00:00.
            int k0 = c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)*100+c.get(Calendar.YEAR)*10000;
            c.get(Calendar.YEAR);
            c.add(Calendar.DAY_OF_MONTH, 1);
            long lend = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            int k01 = c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)*100+c.get(Calendar.YEAR)*10000;
            c.get(Calendar.YEAR);
            c.add(Calendar.DAY_OF_MONTH, -1);
            long lstart = c.getTimeInMillis();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();


            i++;

            // Queries from the padding day before the window through the window's last day. The
            // padding day after the window is not queried, but it can receive the tail of a sleep
            // that starts on the last day.
            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=14 AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Long> data01 = new ArrayList<>();
                ArrayList<Integer> days01 = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<String> chartLabels = new ArrayList<String>();
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<com.github.mikephil.charting.data.BarEntry>();
                do {
                    Log.e("dates", ""+DateFormat.format("d MMM", c).toString());
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    // These are full day keys, not days of month, so indexOf matches one exact
                    // date.
                    days01.add(c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)*100+c.get(Calendar.YEAR)*10000);
                    data01.add(0L);
                    c.add(Calendar.DAY_OF_MONTH,1 );
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                int sleepCount = 0;

                do {

                    MyRecordTrackSleep _info = gson01.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType01);

                    Calendar c3 = Calendar.getInstance();
                    // Only a completed record (compleat == 1) sets c3 from its end. Otherwise c3
                    // stays at now, so endDay and k1 are today's.
                    if (_info.compleat == 1) {
                        try {
                            c3.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    int endDay = c3.get(Calendar.DAY_OF_MONTH);
                    int k1 = endDay+c3.get(Calendar.MONTH)*100+c3.get(Calendar.YEAR)*10000;

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(_info.start).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long startTimeFull = c2.getTimeInMillis();
                    int startDay = c2.get(Calendar.DAY_OF_MONTH);
                    int k2 = startDay+c2.get(Calendar.MONTH)*100+c2.get(Calendar.YEAR)*10000;

                    // count sleeps started within the period, optionally skipping the first and the current day
                    if (k01<=k2 && k0>=k2) {
                        sleepCount++;

                        // With check_f_d false, a sleep that starts and ends on the first recorded
                        // day is not counted. With check_c_d false, the same applies to a sleep
                        // that starts and ends today.
                        if (!prefs.getBoolean("check_f_d", false)) {
                            if (firstDayKey==k2 && startDay==endDay) {
                                sleepCount--;
                            }
                        }
                        if (!prefs.getBoolean("check_c_d", true)) {
                            if (currentDayKey==k2 && startDay==endDay) {
                                sleepCount--;
                            }
                        }
                    }

                    // pos1 is the start day's slot and pos3 the end day's; either is -1 when its
                    // day is outside the padded list.
                    int pos1 = days01.indexOf(k2);
                    int pos3 = days01.indexOf(k1);

                    if (startDay==endDay) {
                        // A same-day sleep adds its whole left to its day. Slot 0 is the leading
                        // padding day, which the chart does not show, so it is skipped. The
                        // exclusion options take the amount back out for the first recorded day or
                        // today.
                        if (pos1>0) {
                            long newData01 = data01.get(pos1);
                            newData01 += _info.left;
                            if (!prefs.getBoolean("check_f_d", false)) {
                                if (firstDayKey==k2) newData01 -= _info.left;
                            }
                            if (!prefs.getBoolean("check_c_d", true)) {
                                if (currentDayKey==k2) newData01 -= _info.left;
                            }
                            data01.set(pos1, newData01);
                        }
                    } else {

                        Calendar c5 = Calendar.getInstance();
                        try {
                            c5.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // c5 becomes midnight at the start of the end day, so c5 minus the start
                        // time is the part before midnight, in milliseconds.
                        c5.set(Calendar.HOUR_OF_DAY, 0);
                        c5.set(Calendar.MINUTE, 0);
                        c5.set(Calendar.SECOND, 0);
                        c5.set(Calendar.MILLISECOND, 0);

                        // the part before midnight goes to the start day, the rest to the end day
                        if (pos1>=0) {
                            long newData01;
                            // left is compared with a millisecond span. Example: start 22:00, end
                            // 06:00 and left equal to 8 hours. The part before midnight is 2
                            // hours, so the start day gains 2 hours and the end day 8 - 2 = 6
                            // hours. If left is shorter than the part before midnight, the start
                            // day gets all of left and the end day nothing.
                            if (_info.left >= c5.getTimeInMillis()-startTimeFull) {
                                newData01 = data01.get(pos1) + c5.getTimeInMillis() - startTimeFull;
                                // With check_f_d false and the start on the first recorded day,
                                // the amount just added is taken back.
                                if (!prefs.getBoolean("check_f_d", false) && firstDayKey==k2) {
                                    newData01 = newData01 - c5.getTimeInMillis() + startTimeFull;
                                }
                            } else {
                                newData01 = data01.get(pos1) + _info.left;
                                if (!prefs.getBoolean("check_f_d", false) && firstDayKey==k2) {
                                    newData01 -= _info.left;
                                }
                            }
                            data01.set(pos1, newData01);
                        }
                        if (pos3>=0) {
                            long newData02;
                            if (_info.left - (c5.getTimeInMillis()-startTimeFull) > 0) {
                                newData02 = data01.get(pos3) + _info.left - (c5.getTimeInMillis()-startTimeFull);
                                // With check_c_d false and the end day being today, today's whole
                                // sum is set to 0, not just this sleep's share.
                                if (!prefs.getBoolean("check_c_d", true) && currentDayKey==k1) {
                                    newData02 = 0L;
                                }
                            } else {
                                newData02 = data01.get(pos3);
                            }
                            data01.set(pos3, newData02);
                        }

                    }

                } while (cursor.moveToNext());


                long val = 0;
                int index = 0;
                int _counter = 0;

                // The chart and totals use slots 1 to size - 2, dropping the two padding days.
                // _counter counts days with any sleep, and val sums them.
                for (int l = 0; l < days01.size(); l++) {
                    if (l > 0 && l < days01.size()-1) {
                        if (data01.get(l) > 0) {
                            _counter++;

                        }
                        chartLabels.add(daysLabel.get(l));
                        entries.add(new BarEntry(index, new float[]{data01.get(l)}));
                        val += data01.get(l);
                        index++;
                    }
                }


                // Window row with age label, total, bars, labels, date range, days with sleep,
                // sleeps started in the window, bounds and age. The lstart and lend passed here
                // include the padding days.
                sleepStats.add(new SleepStatistic(1, formatter.print(per).trim().equals("") ? "0" +getString(R.string.month) : formatter.print(per), val,   entries, chartLabels, start_period + " - " + period, 0, _counter,   sleepCount,  lstart, lend, per.getYears(), per.getMonths()));
            }

            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }
        DatabaseManager.getInstance().closeDatabase();


    }


    /**
     * Sums VID 16 durations per day for each month window like loadSleepStats, with the same
     * padded day list and midnight split. It has no first-day or current-day options. Each row
     * carries its total, its count of stroll days and the number of strolls started in it, and
     * maxStrollTotal is raised to the largest daily total seen.
     */
    final void loadStrollStats() {

        strollStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        Gson gson = new Gson();
        Type listType = new TypeToken<MyRecordTrackSleep>() {}.getType();

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();



        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int i = 0;
        long periodMonths = 0;
        while (true) {
            Calendar c = Calendar.getInstance();

            c.get(Calendar.DAY_OF_MONTH);
            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            int k0 = c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)*100+c.get(Calendar.YEAR)*10000;
            c.add(Calendar.DAY_OF_MONTH, 1);
            long lend = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            int k01 = c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)*100+c.get(Calendar.YEAR)*10000;
            c.add(Calendar.DAY_OF_MONTH, -1);
            long lstart = c.getTimeInMillis();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();


            i++;

            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=16 AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Long> data01 = new ArrayList<>();
                ArrayList<Integer> days01 = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<String> chartLabels = new ArrayList<String>();
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<com.github.mikephil.charting.data.BarEntry>();
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days01.add(c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)*100+c.get(Calendar.YEAR)*10000);
                    data01.add(0L);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                int counter = 0;

                do {

                    Calendar c3 = Calendar.getInstance();
                    Calendar c2 = Calendar.getInstance();

                    MyRecordTrackSleep _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType);
                    // Unlike loadSleepStats, the end is parsed for every record; an end that does
                    // not parse leaves c3 at now.
                    try {
                        c3.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    int endDay = c3.get(Calendar.DAY_OF_MONTH);
                    int k1 = endDay+c3.get(Calendar.MONTH)*100+c3.get(Calendar.YEAR)*10000;

                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(_info.start).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    long startTimeFull = c2.getTimeInMillis();
                    int startDay = c2.get(Calendar.DAY_OF_MONTH);
                    int k2 = startDay+c2.get(Calendar.MONTH)*100+c2.get(Calendar.YEAR)*10000;

                    // Counts strolls whose start day lies between the window's first and last
                    // days, inclusive.
                    if (k01<=k2 && k0>=k2) {
                        counter++;
                    }

                    int pos1 = days01.indexOf(k2);
                    int pos3 = days01.indexOf(k1);

                    if (startDay==endDay) {
                        if (pos1>0) {
                            long newData01 = data01.get(pos1);
                            newData01 += _info.left;
                            data01.set(pos1, newData01);
                        }
                    } else {

                        Calendar c5 = Calendar.getInstance();
                        try {
                            c5.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        c5.set(Calendar.HOUR_OF_DAY, 0);
                        c5.set(Calendar.MINUTE, 0);
                        c5.set(Calendar.SECOND, 0);
                        c5.set(Calendar.MILLISECOND, 0);


                        // Split at midnight as in loadSleepStats. The start day gets the part
                        // before midnight, or all of left when that is shorter, and the end day
                        // gets whatever remains.
                        if (pos1>=0) data01.set(pos1, (_info.left >= c5.getTimeInMillis()-startTimeFull ? data01.get(pos1) + (c5.getTimeInMillis()-startTimeFull) : data01.get(pos1) + _info.left));
                        if (pos3>=0) data01.set(pos3, (_info.left - (c5.getTimeInMillis()-startTimeFull) > 0 ? data01.get(pos3) + _info.left - (c5.getTimeInMillis()-startTimeFull) :  data01.get(pos3)));




                    }

                } while (cursor.moveToNext());


                long val = 0;
                int index = 0;
                int _counter = 0;

                for (int l = 0; l < days01.size(); l++) {
                    if (l > 0 && l < days01.size()-1) {
                        if (data01.get(l) > 0) {
                            _counter++;

                        }
                        chartLabels.add(daysLabel.get(l));
                        entries.add(new BarEntry(index, new float[]{data01.get(l)}));
                        // Only positive day sums are added to val.
                        if (data01.get(l) > 0)  val += data01.get(l);
                        index++;

                        // maxStrollTotal follows the largest charted day, across windows and
                        // across runs.
                        if (data01.get(l) > maxStrollTotal) {
                            maxStrollTotal = data01.get(l);
                        }
                    }
                }


                strollStats.add(new SleepStatistic(1, formatter.print(per).trim().equals("") ? "0" +getString(R.string.month) : formatter.print(per), val,   entries, chartLabels, start_period + " - " + period, 0, _counter,   counter,  lstart, lend, per.getYears(), per.getMonths()));
            }

            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }
        DatabaseManager.getInstance().closeDatabase();


    }

    /**
     * Counts VID 15 records per day for each month window in three stacked series set by the JSON
     * flags: pee only, poo only, and both. Records with neither flag count toward the overall
     * total but toward no series. Row 0 ends with the total of all records in its first count
     * field and zeros elsewhere.
     */
    final void loadDiaperStats() {

        final Type listType00 = new TypeToken<MyRecordNappy>() {}.getType();
        final Gson gson00 = new Gson();

        diaperStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();


        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        diaperStats.add(new DiaperStatistic(0, "", 0, 0, 0, null,  null,  null, 0, 0, 0,0,0));

        int i = 0;
        int counter = 0;
        long periodMonths = 0;


        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);

            c.setTimeInMillis(birth.getTime());
            int birthDay = c.get(Calendar.DAY_OF_MONTH);


            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);

            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            long lend = c.getTimeInMillis();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);


            long lstart = c.getTimeInMillis();
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();

            i++;

            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=15 AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Integer> data01 = new ArrayList<>();
                ArrayList<Integer> data02 = new ArrayList<>();
                ArrayList<Integer> data03 = new ArrayList<>();
                ArrayList<Integer> days = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<BarEntry>();
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days.add(c.get(Calendar.DAY_OF_MONTH));
                    data01.add(0);
                    data02.add(0);
                    data03.add(0);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);

                int pee_poo = 0;
                int pee = 0;
                int poo = 0;
                int val01 = 0;
                int val02 = 0;
                int val03 = 0;
                int maxValTotal;
                int maxVal = 0;

                do {

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The slot is found by day of month, as in the other month-window loaders.
                    int day = c2.get(Calendar.DAY_OF_MONTH);

                    MyRecordNappy _info = gson00.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType00);

                    // Each record adds 1 straight to its category's slot, so unlike the run
                    // counters elsewhere, row order does not matter here.
                    if (_info.pee==1 && _info.poo==0) {
                        val01 = data01.get(days.indexOf(day)) + 1;
                        pee++;
                        data01.set(days.indexOf(day), val01);

                    } else if (_info.poo==1 && _info.pee==0) {
                        val02 = data02.get(days.indexOf(day)) + 1;
                        poo++;
                        data02.set(days.indexOf(day), val02);

                    } else if (_info.poo==1 && _info.pee==1) {
                        val03 = data03.get(days.indexOf(day)) + 1;
                        pee_poo++;
                        data03.set(days.indexOf(day), val03);
                    }

                    counter++;

                    // val01 to val03 hold the count last written for each category, each possibly
                    // on a different day; maxVal keeps the largest sum of the three.
                    maxValTotal = val01 + val02 + val03;
                    if (maxValTotal > maxVal) {
                        maxVal = maxValTotal;
                    }


                } while (cursor.moveToNext());


                for (int l = 0; l < days.size(); l++) {
                    entries.add(new BarEntry(l, new float[]{data01.get(l), data02.get(l), data03.get(l)}));
                }

                diaperStats.add(new DiaperStatistic(1, formatter.print(per).trim().equals("") ? "0" + getString(R.string.month) : formatter.print(per), pee,
                        poo, pee_poo, entries, daysLabel, start_period + " - " + period, maxVal, lstart, lend, per.getYears(), per.getMonths()));
            }

            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }

        // Only the record total survives in row 0; the other count fields are zero.
        diaperStats.set(0, new DiaperStatistic(0, "", counter, 0, 0,
                null,  null,  null, 0,0,0, 0, 0));

        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Counts VID 19 records per day for each month window in two stacked series, pee and poo. The
     * flags are independent, so one record can add to both. Each row also carries the record count
     * and how many records have target == 1. No summary row is added.
     */
    final void loadPottyStats() {


        database = DatabaseManager.getInstance().openDatabase();

        final Type listType00 = new TypeToken<MyRecordPotty>() {}.getType();
        final Gson gson00 = new Gson();

        pottyStats = new ArrayList<>();
        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();



        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int i = 0;

        long periodMonths = 0;
        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);

            c.setTimeInMillis(birth.getTime());

            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);

            c.add(Calendar.MONTH, i*(-1));

            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            long lend = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long lstart = c.getTimeInMillis();
            String start_period = DateFormat.format("d MMM yyyy", c).toString();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();

            i++;


            Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=19 AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

            if (cursor.moveToFirst()) {
                ArrayList<Integer> data01 = new ArrayList<>();
                ArrayList<Integer> data02 = new ArrayList<>();
                ArrayList<Integer> days = new ArrayList<Integer>();
                ArrayList<String> daysLabel = new ArrayList<String>();
                ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
                do {
                    daysLabel.add(DateFormat.format("d MMM", c).toString());
                    days.add(c.get(Calendar.DAY_OF_MONTH));
                    data01.add(0);
                    data02.add(0);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } while (c.getTimeInMillis() <= lend);

                c.add(Calendar.MONTH, -1);
                int counter = 0;
                int pee = 0;
                int poo = 0;
                int val01 = 0;
                int val02 = 0;
                int maxValTotal;
                int potty_counter = 0;
                int maxVal = 0;

                do {

                    Calendar c2 = Calendar.getInstance();
                    try {
                        c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    int day = c2.get(Calendar.DAY_OF_MONTH);


                    MyRecordPotty _info = gson00.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType00);

                    // The two flags are tested separately, unlike loadDiaperStats, which sorts
                    // each record into exactly one category.
                    if (_info.pee==1) {

                        val01 = data01.get(days.indexOf(day)) + 1;
                        pee++;
                        data01.set(days.indexOf(day), val01);
                    }

                    if (_info.poo==1) {
                        val02 = data02.get(days.indexOf(day)) + 1;
                        poo++;
                        data02.set(days.indexOf(day), val02);
                    }
                    counter++;
                    // Records with target == 1 form a separate figure; they also count in pee, poo
                    // and counter as usual.
                    if (_info.target==1) potty_counter++;

                    maxValTotal = val01 + val02;
                    if (maxValTotal > maxVal) {
                        maxVal = maxValTotal;
                    }



                } while (cursor.moveToNext());


                for (int l = 0; l < days.size(); l++) {
                    entries.add(new BarEntry(l, new float[]{data01.get(l), data02.get(l)}));
                }

                pottyStats.add(new PottyStatistic(1, formatter.print(per).trim().equals("") ? "0" +getString(R.string.month) : formatter.print(per), pee,
                        poo, potty_counter, counter, entries, daysLabel, start_period + " - " + period, maxVal, lstart, lend, per.getYears(), per.getMonths()));

            }

            cursor.close();
            if (periodMonths <= 0) {
                break;
            }
        }
        DatabaseManager.getInstance().closeDatabase();


    }



    /**
     * For each month window, tallies every food item inside VID 12 records by its spr.id, counting
     * items rated 0, rated 1 and rated anything else. One FoodStat is built per distinct food. A
     * window row gets its age label, date range and food list, with no chart and no summary row.
     */
    final void loadSolidStats() {

        final Type listType00 = new TypeToken<ArrayList<ItemSolid>>() {}.getType();
        final Gson gson00 = new Gson();

        solidStats = new ArrayList<>();

        database = DatabaseManager.getInstance().openDatabase();


        PeriodFormatter formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(
                getString(R.string.year),
                getString(R.string.years)).appendSeparator(" ").appendMonths().appendSuffix(
                getString(R.string.month),
                getString(R.string.months)).appendSeparator(" ").printZeroNever().toFormatter();



        Date birth = null;
        try {
            birth = dateFormat.parse(prefs.getString("select_birth", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int i = 0;

        long periodMonths = 0;
        while (true) {
            Calendar c = Calendar.getInstance();
            c.get(Calendar.DAY_OF_MONTH);

            c.setTimeInMillis(birth.getTime());

            int birthDay = c.get(Calendar.DAY_OF_MONTH);

            c = Calendar.getInstance();

            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);


            c.add(Calendar.MONTH, i*(-1));
            Period per = calcDiff(birth, new Date(c.getTimeInMillis()));
            c.add(Calendar.MONTH, 1);
            periodMonths = per.getYears() * 12 + per.getMonths();
            c.add(Calendar.DAY_OF_MONTH, -1);
            String period = DateFormat.format("d MMM yyyy", c).toString();
            String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);


            c.getTimeInMillis();
            String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString();
            String start_period = DateFormat.format("d MMM yyyy", c).toString();

            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Integer> podachy = new ArrayList<>();
            ArrayList<Integer> el_most = new ArrayList<>();
            ArrayList<Integer> zemlia = new ArrayList<>();
            ArrayList<SprSolid> sprArray = new ArrayList<>();
            ArrayList<com.brivovia.android.statistic.FoodStat> foodStats = new ArrayList<com.brivovia.android.statistic.FoodStat>();

            i++;

            // Ascending DAT order makes ids list the foods by first appearance in the window.
            Cursor  cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND VID=12 AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                    new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT");

            if (cursor.moveToFirst()) {
                do {

                    ArrayList<ItemSolid> _info = gson00.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType00);

                    // ids, podachy, el_most, zemlia and sprArray are parallel lists. Index k is
                    // one food, holding the first spr seen for it and its three rate counts.
                    for (int k = 0; k < _info.size(); k++) {

                        int pos = ids.indexOf(_info.get(k).spr.id);

                        if (pos >= 0) {
                            if (_info.get(k).rate==0) {
                                podachy.set(pos, podachy.get(pos)+1);
                            } else if (_info.get(k).rate==1) {
                                el_most.set(pos, el_most.get(pos)+1);
                            } else {
                                zemlia.set(pos, zemlia.get(pos)+1);
                            }
                        } else {
                            ids.add(_info.get(k).spr.id);
                            if (_info.get(k).rate==0) {
                                podachy.add(1); el_most.add(0); zemlia.add(0);
                            } else  if (_info.get(k).rate==1) {
                                podachy.add(0); el_most.add(1); zemlia.add(0);
                            } else  {
                                podachy.add(0); el_most.add(0); zemlia.add(1);

                            }
                            sprArray.add(_info.get(k).spr);
                        }
                    }

                } while (cursor.moveToNext());

                for (int k = 0; k < ids.size(); k++) {
                    // The last argument is the sum of the three counts, the food's item total in
                    // the window.
                    foodStats.add(new com.brivovia.android.statistic.FoodStat(sprArray.get(k), podachy.get(k), el_most.get(k), zemlia.get(k), podachy.get(k)+el_most.get(k)+zemlia.get(k)));
                }

                // Reversed so the food first seen latest comes first.
                Collections.reverse(foodStats);
                solidStats.add(new SolidStatistic(1, formatter.print(per).trim().equals("") ? "0" +getString(R.string.month) : formatter.print(per), start_period + " - " + period, foodStats));

            }
            cursor.close();

            if (periodMonths <= 0) {
                break;
            }
        }

        DatabaseManager.getInstance().closeDatabase();
    }




    /**
     * Clears ar, fills it with one MyRecord per MAIN row matching selection, ordered by DAT
     * ascending, and returns that same list. The caller's selection and args go to the query
     * unchanged. One constructor argument comes from Constants.android_id rather than from the
     * row.
     */
    public ArrayList<MyRecord> queryDB(String selection, String[] selectionArgs, ArrayList<MyRecord> ar) {
        ar.clear();
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("MAIN", null, selection, selectionArgs,
                null, null, "DAT");

        if (cursor.moveToFirst()) {

            do {
               ar.add(new MyRecord(

                (cursor.getInt(cursor.getColumnIndex("id"))),
               (cursor.getInt(cursor.getColumnIndex("VID"))),
               (cursor.getString(cursor.getColumnIndex("DAT"))),
               (cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))),
               (cursor.getString(cursor.getColumnIndex("TITLE"))),
               (cursor.getString(cursor.getColumnIndex("DESCR"))),
               (cursor.getString(cursor.getColumnIndex("SOURCE"))),

               (cursor.getFloat(cursor.getColumnIndex("H"))),
               (cursor.getFloat(cursor.getColumnIndex("WE"))),
               (cursor.getFloat(cursor.getColumnIndex("HE"))),
               (cursor.getInt(cursor.getColumnIndex("TOOTH"))),
               (cursor.getString(cursor.getColumnIndex("BABY_ID"))),
               (cursor.getString(cursor.getColumnIndex("UNIC_ID"))),
               (cursor.getInt(cursor.getColumnIndex("DEL"))),
               (Constants.android_id),
               (cursor.getInt(cursor.getColumnIndex("UPD"))) ));
           } while (cursor.moveToNext());

        }
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
        return ar;
    }


    /**
     * Builds one DaysStatistic per day for 30 days back from cursorDay and fills it from that
     * day's rows of every VID. It records counts of records and of semicolon-separated items, sums
     * of values from the JSON titles, and sleep and stroll time split at midnight. The first pass
     * creates empty rows and their day keys. The second runs one query per day and adds each row
     * to the slot found from its DAT.
     */
    final void loadDayStats() {

        new TypeToken<ItemDoctor>() {}.getType();
        Type listType01 = new TypeToken<MyRecordTrackBreast>() {}.getType();
        Type listType02 = new TypeToken<MyRecordTrackSleep>() {}.getType();
        Type listType03 = new TypeToken<MyRecordBottle>() {}.getType();
        Type listType04 = new TypeToken<MyRecordNappy>() {}.getType();
        Type listType05 = new TypeToken<MyRecordPotty>() {}.getType();
        Type listType06 = new TypeToken<ArrayList<ItemSolid>>() {}.getType();
        new TypeToken<MyRecordTrackActivity>() {}.getType();

        Gson gson = new Gson();
        pottyStats = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();

        // cursorDay starts at today only on the first call after a reset; a later call would go on
        // from where the previous one stopped, 30 days earlier.
        if (loadCount==0) cursorDay = Calendar.getInstance();


        // One empty row per day, today first, each stamped with that day's 23:59:59 in
        // milliseconds.
        for (int i=0; i<30; i++) {

            cursorDay.set(Calendar.HOUR_OF_DAY, 23);
            cursorDay.set(Calendar.MINUTE, 59);
            cursorDay.set(Calendar.SECOND, 59);
            cursorDay.set(Calendar.MILLISECOND, 0);
            long lend = cursorDay.getTimeInMillis();
            // Key in the same form as elsewhere: day + zero-based month * 100 + year * 10000.
            int key = cursorDay.get(Calendar.DAY_OF_MONTH)+cursorDay.get(Calendar.MONTH)*100+cursorDay.get(Calendar.YEAR)*10000;

            dayKeys.add(key);
            dayStats.add(new DaysStatistic(lend, 0L, 0L, 0, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, new ArrayList<>(), new ArrayList<>(), 0.0f, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f));
            cursorDay.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Moves back to the starting day, so the query loop walks the same 30 days.
        cursorDay.add(Calendar.DAY_OF_MONTH, 30);

            // One query per day, from that day's 00:00 to 23:59:59; the bounds are compared
            // through date(), so only the date part matters.
            for (int i=0; i<30; i++) {

                cursorDay.set(Calendar.HOUR_OF_DAY, 23);
                cursorDay.set(Calendar.MINUTE, 59);
                cursorDay.set(Calendar.SECOND, 59);
                cursorDay.set(Calendar.MILLISECOND, 0);
                cursorDay.getTimeInMillis();
                String sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", cursorDay).toString();
                cursorDay.set(Calendar.HOUR_OF_DAY, 0);
                cursorDay.set(Calendar.MINUTE, 0);
                cursorDay.set(Calendar.SECOND, 0);
                cursorDay.set(Calendar.MILLISECOND, 0);
                cursorDay.getTimeInMillis();
                String start_sdate = DateFormat.format("yyyy-MM-dd kk:mm:ss", cursorDay).toString();


                Cursor cursor = database.query("MAIN", null, " DEL<>1 AND BABY_ID=? AND (date(DAT)>=date(?) AND date(DAT)<=date(?))",
                        new String[]{prefs.getString("select", ""), String.valueOf(start_sdate), String.valueOf(sdate)}, null, null, "DAT DESC");

                if (cursor.moveToFirst()) {


                        do {
                            Calendar c2 = Calendar.getInstance();
                            try {
                                c2.setTimeInMillis(dateTimeFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // A row's slot comes from its own DAT, which lies on the queried day,
                            // so pos points at that day's entry.
                            int key = c2.get(Calendar.DAY_OF_MONTH)+c2.get(Calendar.MONTH)*100+c2.get(Calendar.YEAR)*10000;
                            int pos = dayKeys.indexOf(key);

                            DaysStatistic _dayStat = dayStats.get(pos);

                            switch (cursor.getInt(cursor.getColumnIndex("VID"))) {
                                case 1: {

                                    _dayStat.note++;
                                    break;
                                }
                                // TITLE here is a semicolon-separated list, and each item counts
                                // once. Example: "a;b;c" adds 3. A null or empty TITLE adds
                                // nothing.
                                case 2: {

                                    if (cursor.getString(cursor.getColumnIndex("TITLE")) != null && cursor.getString(cursor.getColumnIndex("TITLE")).length() > 0) {
                                        String[] arr = cursor.getString(cursor.getColumnIndex("TITLE")).split(";");
                                        _dayStat.develop += arr.length;
                                    }
                                    break;
                                }

                                case 3: {
                                    _dayStat.growth++;
                                    break;
                                }
                                case 4: {
                                    if (cursor.getString(cursor.getColumnIndex("TITLE")) != null && cursor.getString(cursor.getColumnIndex("TITLE")).length() > 0) {
                                        String[] arr = cursor.getString(cursor.getColumnIndex("TITLE")).split(";");
                                        _dayStat.symp += arr.length;
                                    }
                                    break;
                                }
                                case 5: {
                                    if (cursor.getString(cursor.getColumnIndex("TITLE")) != null && cursor.getString(cursor.getColumnIndex("TITLE")).length() > 0) {
                                        String[] arr = cursor.getString(cursor.getColumnIndex("TITLE")).split(";");
                                        _dayStat.pill += arr.length;
                                    }
                                    break;
                                }
                                // Each record adds one count, and the WE column value raises
                                // max_temp when it is higher.
                                case 6: {
                                    _dayStat.temp++;
                                    if (_dayStat.max_temp < cursor.getFloat(cursor.getColumnIndex("WE"))) _dayStat.max_temp = cursor.getFloat(cursor.getColumnIndex("WE"));
                                    break;
                                }

                                case 7: {

                                    _dayStat.teeth++;
                                    break;
                                }

                                case 8: {
                                    if (cursor.getString(cursor.getColumnIndex("TITLE")) != null && cursor.getString(cursor.getColumnIndex("TITLE")).length() > 0) {
                                        String[] arr = cursor.getString(cursor.getColumnIndex("TITLE")).split(";");
                                        _dayStat.vacc += arr.length;
                                    }
                                    break;
                                }

                                case 9: {
                                    _dayStat.visit++;
                                    break;
                                }

                                case 10: {

                                    MyRecordTrackBreast info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType01);
                                    _dayStat.total_breast++;
                                    _dayStat.left += info.left;
                                    _dayStat.right += info.right;

                                    break;
                                }

                                // vid 0 and 1 go to the first two bottle counters and sums; any
                                // other vid goes to the third.
                                case 11: {

                                    MyRecordBottle _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType03);
                                    if (_info.vid==0) {
                                        _dayStat.total_bottle1++;
                                        _dayStat.b1 += _info.val;
                                    } else if (_info.vid==1) {
                                        _dayStat.total_bottle2++;
                                        _dayStat.b2 += _info.val;
                                    } else {
                                        _dayStat.total_bottle3++;
                                        _dayStat.b3 += _info.val;
                                    }
                                    break;
                                }

                                // Each record counts once in total_solids. Each item's value goes
                                // to s1 to s6 by its unit, 0 to 5; other units add no value.
                                case 12: {

                                    ArrayList<ItemSolid> _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType06);
                                    _dayStat.total_solids++;
                                    for (int s = 0; s < _info.size(); s++) {
                                        switch (_info.get(s).unit) {
                                            case 0: {
                                                _dayStat.s1 += _info.get(s).value;
                                                break;
                                            }
                                            case 1: {
                                                _dayStat.s2 += _info.get(s).value;
                                                break;
                                            }
                                            case 2: {
                                                _dayStat.s3 += _info.get(s).value;
                                                break;
                                            }
                                            case 3: {
                                                _dayStat.s4 += _info.get(s).value;
                                                break;
                                            }
                                            case 4: {
                                                _dayStat.s5 += _info.get(s).value;
                                                break;
                                            }
                                            case 5: {
                                                _dayStat.s6 += _info.get(s).value;
                                                break;
                                            }
                                        }
                                        // ids_solids and vids_solids are parallel: a food's
                                        // unic_id and vid are added the first time it appears on
                                        // the day.
                                        int solid_exists = _dayStat.ids_solids.indexOf(_info.get(s).spr.unic_id);
                                        if (solid_exists < 0) {
                                            _dayStat.ids_solids.add(_info.get(s).spr.unic_id);
                                            _dayStat.vids_solids.add(_info.get(s).spr.vid);
                                        }
                                    }
                                    break;
                                }
                                case 13: {
                                    MyRecordBottle _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType03);
                                    _dayStat.total_pump++;
                                    _dayStat.pump += _info.val;
                                    break;
                                }
                                // Only completed records (compleat == 1) add sleep time. The row's
                                // DAT gives the start day and start time, and the JSON end gives
                                // the end day. A sleep within one day adds its whole left to this
                                // day. One that crosses midnight is split as in loadSleepStats,
                                // and total_sleep goes up on both days.
                                case 14: {
                                    final MyRecordTrackSleep _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType02);
                                    if (_info.compleat==1) {

                                        Calendar _c3 = Calendar.getInstance();
                                        try {
                                            _c3.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        int k1 = _c3.get(Calendar.DAY_OF_MONTH)+_c3.get(Calendar.MONTH)*100;
                                        int k2 = _c3.get(Calendar.YEAR)*10000+k1;

                                        Calendar c = Calendar.getInstance();
                                        try {
                                            c.setTimeInMillis(dateTimeFormat.parse(_info.start).getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        int k0 = c2.get(Calendar.DAY_OF_MONTH)+c2.get(Calendar.MONTH)*100+c2.get(Calendar.YEAR)*10000;
                                        long startTimeFull = c2.getTimeInMillis();
                                        int pos1 = dayKeys.indexOf(k0);
                                        int pos2 = dayKeys.indexOf(k2);
                                        if (k0==k2) {
                                            if (pos1>=0) {

                                                 _dayStat.sleep += _info.left;
                                                _dayStat.total_sleep++;


                                            }
                                        } else {
                                            Calendar c5 = Calendar.getInstance();
                                            try {
                                                c5.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            c5.set(Calendar.HOUR_OF_DAY, 0);
                                            c5.set(Calendar.MINUTE, 0);
                                            c5.set(Calendar.SECOND, 0);
                                            c5.set(Calendar.MILLISECOND, 0);

                                            if (pos1>=0) {
                                                // Example: DAT 22:00, end 06:00 the next day and
                                                // left of 8 hours. This day gains 2 hours, and the
                                                // end day's row gains 6 when that day is among the
                                                // 30.
                                                _dayStat.sleep = (_info.left >= c5.getTimeInMillis() - startTimeFull ? _dayStat.sleep + (c5.getTimeInMillis() - startTimeFull) : _dayStat.sleep + _info.left);
                                                _dayStat.total_sleep++;
                                            }
                                            if (pos2>=0) {
                                                DaysStatistic _dayStat2 = dayStats.get(pos2);
                                                _dayStat2.total_sleep++;
                                                _dayStat2.sleep = (_info.left - (c5.getTimeInMillis() - startTimeFull) > 0 ? _dayStat2.sleep + (_info.left - (c5.getTimeInMillis() - startTimeFull)) : _dayStat2.sleep + 0);
                                                dayStats.set(pos2, _dayStat2);
                                            }
                                        }
                                    }
                                    break;
                                }

                                // Each record counts once; the pee and poo flags add to their
                                // counters independently.
                                case 15: {
                                    MyRecordNappy _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType04);
                                    _dayStat.total_diaper++;
                                    if (_info.pee==1) _dayStat.d_pee++;
                                    if (_info.poo==1) _dayStat.d_poo++;
                                    break;
                                }

                                // Handles stroll time and counters the same way case 14 handles
                                // sleep.
                                case 16: {
                                    final MyRecordTrackSleep _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType02);

                                    if (_info.compleat==1) {

                                        Calendar _c3 = Calendar.getInstance();
                                        try {
                                            _c3.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        int k2 = _c3.get(Calendar.DAY_OF_MONTH)+_c3.get(Calendar.MONTH)*100+_c3.get(Calendar.YEAR)*10000;
                                        Calendar c = Calendar.getInstance();
                                        try {
                                            c.setTimeInMillis(dateTimeFormat.parse(_info.start).getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        int ke0 = c2.get(Calendar.DAY_OF_MONTH)+c2.get(Calendar.MONTH)*100+c2.get(Calendar.YEAR)*10000;
                                        long startTimeFull = c2.getTimeInMillis();
                                        int pos1 = dayKeys.indexOf(ke0);
                                        int pos2 = dayKeys.indexOf(k2);
                                        if (ke0==k2) {
                                            if (pos1>=0) {
                                                _dayStat.stroll += _info.left;
                                                _dayStat.total_stroll++;
                                            }
                                        } else {
                                            Calendar c5 = Calendar.getInstance();
                                            try {
                                                c5.setTimeInMillis(dateTimeFormat.parse(_info.end).getTime());
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            c5.set(Calendar.HOUR_OF_DAY, 0);
                                            c5.set(Calendar.MINUTE, 0);
                                            c5.set(Calendar.SECOND, 0);
                                            c5.set(Calendar.MILLISECOND, 0);
                                            if (pos1>=0) {
                                                _dayStat.stroll = (_info.left >= c5.getTimeInMillis() - startTimeFull ? _dayStat.stroll + (c5.getTimeInMillis() - startTimeFull) : _dayStat.stroll + _info.left);
                                                _dayStat.total_stroll++;
                                            }
                                            if (pos2>=0) {
                                                DaysStatistic _dayStat2 = dayStats.get(pos2);
                                                _dayStat2.total_stroll++;
                                                _dayStat2.stroll = (_info.left - (c5.getTimeInMillis() - startTimeFull) > 0 ? _dayStat2.stroll + (_info.left - (c5.getTimeInMillis() - startTimeFull)) : _dayStat2.stroll + 0);
                                                dayStats.set(pos2, _dayStat2);
                                            }
                                        }
                                    }

                                    break;
                                }

                                // Each record counts as a bath, and a TOOTH value of 1 also counts
                                // it in total_wash.
                                case 17: {
                                    _dayStat.total_bath++;
                                    if (cursor.getInt(cursor.getColumnIndex("TOOTH"))==1) {
                                        _dayStat.total_wash++;
                                    }
                                    break;
                                }
                                case 18: {
                                    _dayStat.other++;

                                    break;
                                }
                                case 19: {
                                    MyRecordPotty _info = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), listType05);
                                    _dayStat.total_potty++;
                                    if (_info.pee==1) _dayStat.pee++;
                                    if (_info.poo==1) _dayStat.poo++;

                                    break;
                                }

                            }

                            // Stores the row back at its slot; the object was already changed in
                            // place.
                            dayStats.set(pos, _dayStat);

                        } while (cursor.moveToNext());



                }
                // Steps to the previous day for the next query.
                cursorDay.add(Calendar.DAY_OF_MONTH, -1);
                cursor.close();
            }


            // loadCount and loading are updated once all 30 days are done.
            loadCount++;
            loading = true;

            DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Prepares the weight screen. It creates the header with a three-tab chart pager once, and
     * fills itemList with a leading null followed by the VID 3 records, newest first. queryDB
     * returns the records in DAT order, so they are copied back to front.
     */
    final void loadWeightStats() {

        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.item_stat_weight_header, null, false);
            TabLayout tabLayout = (TabLayout) headerView.findViewById(R.id.tablayout);
            // Three chart fragments, one tab each, in weight, height and head order; the tab
            // titles are passed to addFragment.
            pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(new ChartWeight(), getString(R.string.weight));
            pagerAdapter.addFragment(new ChartHeight(), getString(R.string.height));
            pagerAdapter.addFragment(new ChartHead(), getString(R.string.head));



            // Set up the ViewPager with the sections adapter.
            ViewPager viewPager = (ViewPager) headerView.findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            // The tabs take their labels from getPageTitle.
            tabLayout.setupWithViewPager(viewPager);

        }

        _itemList.clear();

        itemList = new ArrayList<>();
        itemList.add(null);

        // VID 3 rows of the selected child that are not deleted, in ascending DAT order.
        _itemList = queryDB("VID=3 AND DEL<>1 AND BABY_ID=?", new String[]{prefs.getString("select", "")}, _itemList);

        for (int i = _itemList.size() - 1; i >= 0; i--) {
            itemList.add(_itemList.get(i));
        }
    }

    /**
     * Pager adapter over a fixed list of fragments and titles filled by addFragment; position k
     * returns the k-th fragment added and its title.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Fragments and titles are kept in two lists at the same index. Adding both through this
         * method keeps them aligned for getItem and getPageTitle.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
