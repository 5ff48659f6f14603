/*
 * Checks the schedule widget. A SCHEDULE row for today is written directly, and the widget's
 * RemoteViewsFactory must list it. A tap on its row through MyProvider must start MainActivity
 * with action "widget", which shows the TodaySchedule fragment.
 */
package com.brivovia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.brivovia.android.TestDatabases;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.schedule.TodaySchedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this before every test, resetting the test databases through TestDatabases.
     */
    @Before
    public void resetDatabaseManager() throws Exception {
        TestDatabases.reset();
    }

    @Test
    public void factoryListsTodaysEntriesAndATapOpensTodaysSchedule() {
        ContentValues v = new ContentValues();
        v.put("LABEL", "l0");
        v.put("DESCR", "bath time");
        v.put("VID", 1);
        // Today's Calendar weekday (1 = Sunday to 7 = Saturday) with a span of 00:00 to 23:59
        // makes the entry today's whatever time the test runs. The HM columns hold hour × 100 +
        // minute, so 23:59 gives 2359.
        v.put("W_DAY", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        v.put("FROM_H", 0); v.put("FROM_M", 0); v.put("FROM_HM", 0);
        v.put("TO_H", 23); v.put("TO_M", 59); v.put("TO_HM", 2359);
        v.put("NOTIFI", 0); v.put("DEL", 0); v.put("UNIC_ID", "s1");
        new DB(app).getWritableDatabase().insert("SCHEDULE", null, v);

        Intent bind = new Intent(app, MyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(MyService.class).onGetViewFactory(bind);
        factory.onCreate();
        factory.onDataSetChanged();
        // There are two rows: the entry is read at position 1, so position 0 is another row ahead
        // of it.
        assertEquals(2, factory.getCount());
        RemoteViews row = factory.getViewAt(1);
        assertEquals("bath time", ((TextView) row.apply(app, new FrameLayout(app)).findViewById(R.id.descr)).getText().toString());

        // item_position 1 is the same entry row checked above.
        new MyProvider().onReceive(app, new Intent("com.brivovia.android.widget.itemonclick").putExtra("item_position", 1));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("widget", open.getAction());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(TodaySchedule.class, main.fragmentManager.findFragmentById(R.id.container).getClass());
    }
}
