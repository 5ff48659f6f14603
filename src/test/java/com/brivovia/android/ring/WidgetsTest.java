/*
 * Checks the home-screen widgets by creating each one through the shadow AppWidgetManager and
 * clicking views in its rendered layout. The timer widgets must start, pause, switch and stop the
 * same MAIN row that the in-app screens use, and post or remove the matching timer notification.
 * The nappy widget must show the time since the last change and open the Nappy screen.
 */
package com.brivovia.android.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivovia.android.R;
import com.brivovia.android.dialogs.Nappy;
import com.brivovia.android.widget.WidgetFeeding;
import com.brivovia.android.widget.WidgetNappy;
import com.brivovia.android.widget.WidgetSleeping;
import com.brivovia.android.widget.WidgetStroll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

/** Home-screen widgets: their buttons, as placed on the widget, drive the timers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends RingBase {
    private final ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(ctx));
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Clicks a button in the widget's current view and idles so the widget can redraw. It then
     * fetches the view again, because the update replaces the old one.
     */
    private View click(int widget, int button) {
        View v = awm.getViewFor(widget);
        v.findViewById(button).performClick();
        idle();
        return awm.getViewFor(widget);
    }

    @Test
    public void feedingWidgetStartsLeftSwitchesAndStops() throws Exception {
        int w = awm.createWidget(WidgetFeeding.class, R.layout.widget_feed);
        View v = click(w, R.id.left);
        assertEquals(1, title(row(10)).getInt("proc"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.pause).getVisibility());
        // "android.title" is the key behind Notification.EXTRA_TITLE. The feeding timer uses
        // notification id 10.
        assertEquals(ctx.getString(R.string.left), shadowOf(nm).getNotification(10).extras.getString("android.title"));

        click(w, R.id.right);
        assertEquals(2, title(row(10)).getInt("last_breast"));
        v = click(w, R.id.stop);
        // Stopping updates the running row instead of adding one, so exactly one feeding row
        // exists.
        assertEquals(1, row(10).getCount());
        assertEquals(1, title(row(10)).getInt("compleat"));
        assertEquals("baby1", s(row(10), "BABY_ID"));
        assertNull(shadowOf(nm).getNotification(10));
        // Once stopped, the widget goes back to its idle layout, where the bottle button shows.
        assertEquals(View.VISIBLE, v.findViewById(R.id.bottle).getVisibility());
    }

    @Test
    public void sleepWidgetPlaysPausesAndStops() throws Exception {
        int w = awm.createWidget(WidgetSleeping.class, R.layout.widget_sleep);
        click(w, R.id.play);
        // Sleep rows are kind 14, and their timer notification is id 12.
        assertEquals(1, title(row(14)).getInt("proc"));
        assertNotNull(shadowOf(nm).getNotification(12));
        click(w, R.id.pause);
        assertEquals(0, title(row(14)).getInt("proc"));
        click(w, R.id.stop);
        assertEquals(1, row(14).getCount());
        assertEquals(1, title(row(14)).getInt("compleat"));
        assertNull(shadowOf(nm).getNotification(12));
    }

    @Test
    public void strollWidgetPlaysAndStops() throws Exception {
        int w = awm.createWidget(WidgetStroll.class, R.layout.widget_stroll);
        click(w, R.id.play);
        // Stroll rows are kind 16, and their timer notification is id 13.
        assertEquals(1, title(row(16)).getInt("proc"));
        assertNotNull(shadowOf(nm).getNotification(13));
        click(w, R.id.stop);
        assertEquals(1, row(16).getCount());
        assertEquals(1, title(row(16)).getInt("compleat"));
        assertNull(shadowOf(nm).getNotification(13));
    }

    @Test
    public void nappyWidgetShowsTimeSinceTheLastChangeAndOpensNappy() {
        ContentValues cv = new ContentValues();
        cv.put("VID", 15);
        // 90 minutes and 20 seconds ago, which the widget must show as "1 h 30 min ago".
        cv.put("TIMESTAMP", Calendar.getInstance().getTimeInMillis() - 90 * 60_000L - 20_000L);
        cv.put("TITLE", "{\"pee\":1,\"poo\":0}");
        cv.put("DEL", 0);
        cv.put("BABY_ID", "baby1");
        db.insert("MAIN", null, cv);

        int w = awm.createWidget(WidgetNappy.class, R.layout.widget_nappy);
        View v = awm.getViewFor(w);
        assertEquals("1" + ctx.getString(R.string.h) + " 30" + ctx.getString(R.string.min) + " " + ctx.getString(R.string.ago),
                ((TextView) v.findViewById(R.id.ago)).getText().toString());
        v.findViewById(R.id.nappy).performClick();
        // The widget's click starts the activity through the application context, so it is read
        // from the application's shadow.
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Nappy.class.getName(), open.getComponent().getClassName());
        // The Nappy screen is opened for a new entry, with an empty ids extra.
        assertEquals("", open.getStringExtra("ids"));
    }
}
