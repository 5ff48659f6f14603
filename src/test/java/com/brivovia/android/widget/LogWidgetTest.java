package com.brivovia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogWidgetTest extends LogTestBase {
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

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
        add("a1", 14, now - 60000, new Gson().toJson(new MyRecordTrackSleep(0L, start, now - 60000, "", 0, 0L, 1, start, 0)), "");
        add("a1", 1, now - 120000, "", "first smile");
        add("b2", 1, now - 90000, "", "other baby");

        Intent bind = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(MyService2.class).onGetViewFactory(bind);
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount()); // day header, sleep, note
        View sleep = factory.getViewAt(1).apply(context, new FrameLayout(context));
        assertEquals(context.getString(R.string.sleep), ((TextView) sleep.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.chron).getVisibility());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.pause).getVisibility());
        View note = factory.getViewAt(2).apply(context, new FrameLayout(context));
        assertEquals("first smile", ((TextView) note.findViewById(R.id.descr)).getText().toString());

        // the sleep row's pause button (item_action 6) pauses the sleep through WidgetSleeping
        new MyProvider2().onReceive(context, new Intent(MyProvider2.itemClickAction).putExtra("item_action", 6));
        List<Intent> sent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent forward = sent.get(sent.size() - 1);
        assertEquals(WidgetSleeping.class.getName(), forward.getComponent().getClassName());
        assertEquals("com.brivovia.android.widget.pause", forward.getAction());
    }
}
