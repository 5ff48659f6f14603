/*
 * Each test writes rows of one kind for baby-1 into the app's MAIN table, then opens Statistics
 * through the main screen's drawer. It picks a view from the screen's picker dialog by position
 * and checks the list rows, totals, chart bars or PDF export that view produces. setUp empties the
 * databases, makes background loaders run inline, and selects a baby named Mia born two months
 * ago, which is why every export name ends in 0y2m. tearDown resets the async task shadow. Rows
 * are always inserted before statistics() builds the screen.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.github.mikephil.charting.data.BarEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticTest {
    /**
     * The pattern for the DAT column and for the start and end texts of timed rows; it holds local
     * time with no zone.
     */
    private final SimpleDateFormat dat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        // loaders run where they are started, their results go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two months back from today, so the export tests expect an age of month 2 and the 0y2m
        // part of each file name, whatever day they run.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.MONTH, -2);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("select", "baby-1").putString("select_name", "Mia")
                .putString("select_birth", new SimpleDateFormat("yyyy-MM-dd").format(birth.getTime())).commit();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * A nappy row of kind 15 stamped now; for example nappy(1, 1) gives the title
     * {"pee":1,"poo":1}.
     */
    private void nappy(int pee, int poo) {
        row(15, Calendar.getInstance(), "{\"pee\":" + pee + ",\"poo\":" + poo + "}");
    }

    /**
     * Inserts one undeleted MAIN row for baby-1. DAT and TIMESTAMP both come from when, as text
     * and in milliseconds, so the two always agree. vid is the row's kind as the tests use it: 11
     * bottle, 13 pumping, 14 sleep, 15 nappy, 16 walk.
     */
    private void row(int vid, Calendar when, String title) {
        ContentValues v = new ContentValues();
        v.put("VID", vid);
        v.put("DAT", dat.format(when.getTime()));
        v.put("TIMESTAMP", when.getTimeInMillis());
        v.put("TITLE", title);
        v.put("DESCR", "");
        v.put("BABY_ID", "baby-1");
        v.put("DEL", 0);
        // A helper is opened and closed for each row, so none outlives its insert.
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().insert("MAIN", null, v);
        db.close();
    }

    /** The given hour of the day that is so many days from today. */
    private static Calendar at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, day);
        // Minutes and seconds are zeroed so the time falls on the hour; at(-1, 23) is 23:00:00
        // yesterday. By Calendar's lenient rules, an hour of 24 rolls over to 00:00 of the next
        // day.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /** A finished sleep or walk of an hour, starting at the given hour of today. */
    private void timed(int vid, int hour) {
        // start and end are an hour apart, and left, 3600000, is that hour in milliseconds;
        // timed(14, 1) is a sleep from 01:00 to 02:00 today.
        String start = dat.format(at(0, hour).getTime());
        String end = dat.format(at(0, hour + 1).getTime());
        row(vid, at(0, hour), "{\"left\":3600000,\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"compleat\":1}");
    }

    /** Opens Statistics from the drawer and picks a view (position in its menu) by name. */
    private RecyclerView statistics(int view, String name, Statistic[] screen) {
        // Statistics is reached as a user would reach it, through the drawer item and the intent
        // MainActivity starts for it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_statistic));
        Intent started = shadowOf(main).getNextStartedActivity();
        Statistic statistic = Robolectric.buildActivity(Statistic.class, started).setup().get();
        screen[0] = statistic;
        // Clicking the view name opens a list dialog. The item click at position view switches the
        // view, and the idle runs what that switch posts before the shown name is compared.
        statistic.findViewById(R.id.scroll).findViewById(R.id.ll).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, view, view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, ((TextView) statistic.findViewById(R.id.t_ll)).getText().toString());
        RecyclerView list = statistic.findViewById(R.id.list);
        // A detached RecyclerView has no children until it is measured and laid out; 1080 by 4000
        // pixels leaves room for every row the tests read with getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void nappyStatisticsCountTheMonthsRows() {
        nappy(1, 0);
        nappy(0, 1);
        nappy(1, 1);
        RecyclerView list = statistics(11, "Nappies", new Statistic[1]);

        // The three rows (pee only, poo only, both) give a total of 3 in both list rows; row 1
        // counts 1 under pee and 1 under pee_poo.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.total)).getText().toString());
        assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.pee)).getText().toString());
        assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.pee_poo)).getText().toString());
        assertEquals("3", ((TextView) list.getChildAt(1).findViewById(R.id.total)).getText().toString());
    }

    @Test
    public void monthExportWritesItsPdf() throws Exception {
        nappy(1, 0);
        Statistic[] screen = new Statistic[1];
        RecyclerView list = statistics(11, "Nappies", screen);
        list.getChildAt(1).findViewById(R.id.down).performClick();

        // diaperStats item 1 belongs to the clicked month row. Its month is the age, 2 from the
        // birth date set in setUp, giving Mia_diaper_0y2m.pdf.
        int age = screen[0].diaperStats.get(1).month;
        assertEquals(2, age);
        assertWritten(new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/Mia_diaper_0y" + age + "m.pdf"));
    }

    /** Waits for the export thread's closing toast, then checks the file it wrote. */
    private static void assertWritten(File pdf) throws Exception {
        // Polls at most 300 times at 100 ms, about 30 s, idling the main looper each time so the
        // toast the export posts is shown; the file checks run even if no toast came.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both the %PDF header and the %%EOF marker a PDF ends with must be present, so a file cut
        // short fails.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("%%EOF"));
    }

    @Test
    public void bottleExportWritesItsPdf() throws Exception {
        // One bottle of 120 at 00:00 today; exporting its month row at child 1 gives the same 0y2m
        // name as the nappy export.
        row(11, at(0, 0), "{\"vid\":0,\"val\":120}");
        statistics(6, "Bottle", new Statistic[1]).getChildAt(1).findViewById(R.id.down).performClick();

        assertWritten(new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/Mia_bottle_0y2m.pdf"));
    }

    @Test
    public void pumpingChartShowsEachDaysOwnAmounts() {
        // Inserted out of order: tomorrow 08:00 vid 0 at 40, today 09:00 vid 1 at 110, today 08:00
        // vid 0 at 50. Each bar stacks vid 0 then vid 1, so today must show 50 and 110, and
        // tomorrow 40 and 0.
        row(13, at(1, 8), "{\"vid\":0,\"val\":40}");
        row(13, at(0, 9), "{\"vid\":1,\"val\":110}");
        row(13, at(0, 8), "{\"vid\":0,\"val\":50}");
        Statistic[] screen = new Statistic[1];
        statistics(7, "Pumping", screen);

        // Bars are found by their d MMM label, not a fixed index, so the test holds on any date;
        // tomorrow's bar follows today's.
        int today = screen[0].pumpStats.get(1).labels.indexOf(DateFormat.format("d MMM", at(0, 0)).toString());
        List<BarEntry> days = screen[0].pumpStats.get(1).entries;
        assertEquals(50f, days.get(today).getYVals()[0], 0.01);
        assertEquals(110f, days.get(today).getYVals()[1], 0.01);
        assertEquals(40f, days.get(today + 1).getYVals()[0], 0.01);
        assertEquals(0f, days.get(today + 1).getYVals()[1], 0.01);
    }

    @Test
    public void sleepCountsTodayOnFirstOpening() {
        // One hour of sleep from 01:00 today; on the first opening, row 0 must show one sleep and
        // sleepStats item 0 must total 3600000 ms.
        timed(14, 1);
        Statistic[] screen = new Statistic[1];
        RecyclerView list = statistics(9, "Sleep", screen);

        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.total_times)).getText().toString());
        assertEquals(3600000L, screen[0].sleepStats.get(0).totalDuration);
    }

    @Test
    public void walkOverMidnightAddsToTheEndDaysOtherWalks() {
        timed(16, 10);
        // A two-hour walk from 23:00 yesterday to 01:00 today. The 10:00 walk alone gives today
        // 3600000, so the 7200000 expected below means the overnight walk adds to it rather than
        // standing alone.
        row(16, at(-1, 23), "{\"left\":7200000,\"start\":\"" + dat.format(at(-1, 23).getTime())
                + "\",\"end\":\"" + dat.format(at(0, 1).getTime()) + "\",\"compleat\":1}");
        Statistic[] screen = new Statistic[1];
        statistics(10, "Strolls", screen);

        int today = screen[0].strollStats.get(0).labels.indexOf(DateFormat.format("d MMM", at(0, 0)).toString());
        assertEquals(7200000f, screen[0].strollStats.get(0).entries.get(today).getYVals()[0], 0.01);
    }

    @Test
    public void walkExportToastNamesTheFileItWrote() throws Exception {
        timed(16, 1);
        // Here the export is on row 0, not on a month row at child 1; the closing toast must be
        // the file's path below external storage.
        statistics(10, "Strolls", new Statistic[1]).getChildAt(0).findViewById(R.id.down).performClick();

        assertWritten(new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/Mia_walking_0y2m.pdf"));
        assertEquals("/Rainbow/Reports/Statistics/Mia_walking_0y2m.pdf", ShadowToast.getTextOfLatestToast());
    }
}
