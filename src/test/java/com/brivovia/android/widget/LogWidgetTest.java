/*
 * Tests the log list widget. Rows are written straight into the MAIN table, the list's
 * RemoteViewsFactory is asked for its rows, and the provider's item-click handling is judged by
 * the broadcasts it sends. The first test reads Robolectric's record of broadcasts. The second
 * captures them itself, delivers each to the receiver it names, then checks the feeding widget's
 * view and its notification. The context field comes from LogTestBase.
 */
package com.brivovia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.Items.MyRecordTrackSleep;
import com.brivovia.android.LogTestBase;
import com.brivovia.android.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogWidgetTest extends LogTestBase {
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Each call opens and closes the database through DatabaseManager as a pair, and the "u" +
     * nanoTime value keeps every inserted row's unique id distinct.
     */
    private void add(String baby, int vid, long time, String title, String body) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.insert("MAIN", null, DB.getContent(new MyRecord(0, vid, sdf.format(new Date(time)), time, title, body, "", 0, 0, 0, 0,
                baby, "u" + System.nanoTime(), 0, "dev", 1)));
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void listsTheSelectedBabysEntriesWithTheRunningSleepAndPassesItsButtons() {
        long now = System.currentTimeMillis();
        String start = sdf.format(new Date(now - 60000));
        // Vid 14 with a sleep record as its JSON title, started a minute before now, gives the
        // running sleep row the test checks.
        add("a1", 14, now - 60000, new Gson().toJson(new MyRecordTrackSleep(0L, start, now - 60000, "", 0, 0L, 1, start, 0)), "");
        add("a1", 1, now - 120000, "", "first smile");
        // This row belongs to b2, so it must not appear; the count of 3 below relies on that.
        add("b2", 1, now - 90000, "", "other baby");

        Intent bind = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(MyService2.class).onGetViewFactory(bind);
        // The factory loads its rows in onDataSetChanged, so that call comes before getCount and
        // getViewAt.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount()); // day header, sleep, note
        View sleep = factory.getViewAt(1).apply(context, new FrameLayout(context));
        assertEquals(context.getString(R.string.sleep), ((TextView) sleep.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.chron).getVisibility());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.pause).getVisibility());
        // The sleep (now minus 60 s) sits at index 1 and the note (now minus 120 s) at index 2, so
        // rows are expected newest first under the day header.
        View note = factory.getViewAt(2).apply(context, new FrameLayout(context));
        assertEquals("first smile", ((TextView) note.findViewById(R.id.descr)).getText().toString());

        // the sleep row's pause button (item_action 6) pauses the sleep through WidgetSleeping
        new MyProvider2().onReceive(context, new Intent(MyProvider2.itemClickAction).putExtra("item_action", 6));
        List<Intent> sent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The index counts back from the end: exactly two redraw broadcasts follow the forward, so
        // adding or dropping one moves it.
        Intent forward = sent.get(sent.size() - 3); // then the sleep widgets and the list are redrawn
        assertEquals(WidgetSleeping.class.getName(), forward.getComponent().getClassName());
        assertEquals("com.brivovia.android.widget.pause", forward.getAction());
    }

    /**
     * A tap on the list widget's row button, its broadcasts handed to the receivers they name, as
     * Android does (Robolectric would hand an explicit widget update to every widget provider).
     */
    private List<Intent> tap(int itemAction) throws Exception {
        final List<Intent> sent = new ArrayList<>();
        // Only sendBroadcast(Intent) is overridden, so those broadcasts are collected here instead
        // of reaching Robolectric; other overloads still pass through.
        new MyProvider2().onReceive(new ContextWrapper(context) {
            @Override
            public void sendBroadcast(Intent intent) {
                sent.add(intent);
            }
        }, new Intent(MyProvider2.itemClickAction).putExtra("item_action", itemAction));
        // Each intent is delivered after the provider returns, in send order. It must carry an
        // explicit component, and that receiver needs a public no-argument constructor for
        // newInstance.
        for (Intent i : sent) {
            ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).newInstance()).onReceive(context, i);
        }
        return sent;
    }

    @Test
    public void feedButtonsInTheListActAsOnTheFeedingWidget() throws Exception {
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(context));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int feed = awm.createWidget(WidgetFeeding.class, R.layout.widget_feed);
        int list = awm.createWidget(MyProvider2.class, R.layout.widget_log);
        // Clicking left on the feeding widget starts the feed that the list's buttons then pause
        // and stop. Idling the main looper runs any work the click posted before the first tap.
        awm.getViewFor(feed).findViewById(R.id.left).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent redraw = tap(1).get(2); // pause, then the feeding widgets and the list are redrawn
        assertEquals(View.VISIBLE, awm.getViewFor(feed).findViewById(R.id.play).getVisibility());
        // After the pause, notification 10's first action is titled play, matching the widget's
        // visible play button.
        assertEquals(context.getString(R.string.play), shadowOf(nm).getNotification(10).actions[0].title.toString());
        assertEquals(MyProvider2.class.getName(), redraw.getComponent().getClassName());
        assertEquals(list, redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

        tap(5); // stop
        assertEquals(View.VISIBLE, awm.getViewFor(feed).findViewById(R.id.bottle).getVisibility());
        // Stopping returns the feeding widget to its bottle button and removes notification 10.
        assertNull(shadowOf(nm).getNotification(10));
    }
}
