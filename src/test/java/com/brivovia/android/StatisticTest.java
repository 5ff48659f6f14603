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
import android.widget.TextView;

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

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticTest {
    private final SimpleDateFormat dat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before
    public void setUp() throws Exception {
        TestDatabases.reset();
        // loaders run where they are started, their results go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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

    private void nappy(int pee, int poo) {
        ContentValues v = new ContentValues();
        v.put("VID", 15);
        v.put("DAT", dat.format(Calendar.getInstance().getTime()));
        v.put("TITLE", "{\"pee\":" + pee + ",\"poo\":" + poo + "}");
        v.put("BABY_ID", "baby-1");
        v.put("DEL", 0);
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().insert("MAIN", null, v);
        db.close();
    }

    /** Opens Statistics from the drawer and picks the nappies view from its menu. */
    private RecyclerView nappyStatistics(Statistic[] screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_statistic));
        Intent started = shadowOf(main).getNextStartedActivity();
        Statistic statistic = Robolectric.buildActivity(Statistic.class, started).setup().get();
        screen[0] = statistic;
        statistic.findViewById(R.id.scroll).findViewById(R.id.ll).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 11, 11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nappies", ((TextView) statistic.findViewById(R.id.t_ll)).getText().toString());
        RecyclerView list = statistic.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void nappyStatisticsCountTheMonthsRows() {
        nappy(1, 0);
        nappy(0, 1);
        nappy(1, 1);
        RecyclerView list = nappyStatistics(new Statistic[1]);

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
        RecyclerView list = nappyStatistics(screen);
        list.getChildAt(1).findViewById(R.id.down).performClick();

        int age = screen[0].diaperStats.get(1).month;
        File pdf = new File(Environment.getExternalStorageDirectory(), "/Rainbow/Reports/Statistics/Mia_diaper_0y" + age + "m.pdf");
        for (int i = 0; i < 300 && !(pdf.exists() && new String(Files.readAllBytes(pdf.toPath())).contains("%%EOF")); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, age);
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("%%EOF"));
    }
}
