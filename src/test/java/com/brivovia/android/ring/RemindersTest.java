/*
 * Drives the app's notification-shade timer buttons, care reminders and daily tip under
 * Robolectric, then checks what they leave in the database, the notification manager and the alarm
 * manager. A shade button is pressed by taking the saved Intent out of a notification action and
 * handing it straight to BreastfeedActionService. The test then reads back the newest MAIN row of
 * that activity kind and checks its TITLE JSON. Reminder tests seed MAIN rows and preferences, run
 * MyService, and find the armed alarm by its receiver class. Daily-tip tests call ReciverServ
 * directly and move the date through the default time zone or the Robolectric clock.
 */
package com.brivovia.android.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.brivovia.android.BreastfeedActionService;
import com.brivovia.android.ForumTestSupport;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.dialogs.Bottle;
import com.brivovia.android.dialogs.Breastfeed;
import com.brivovia.android.dialogs.OtherActiv;
import com.brivovia.android.notifi.MyService;
import com.brivovia.android.notifi.Notifi;
import com.brivovia.android.notifi.ReciverServ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Timer buttons in the notification shade, care reminders and the daily tip. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends RingBase {
    /**
     * The shade as the tests see it; notifications are read back by id, where 10 is the breastfeed
     * timer and 14 the other-activity timer.
     */
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Takes the Intent saved in the action's PendingIntent and delivers it to a new
     * BreastfeedActionService without sending it. The looper is then idled so that posted
     * notification and row updates finish before the caller asserts. The action index follows the
     * notification's button order, which the callers mark: 0 pause or play, 1 stop, 2 switch side.
     */
    private void press(Notification n, int action) {
        Intent i = shadowOf(n.actions[action].actionIntent).getSavedIntent();
        new BreastfeedActionService().onReceive(ctx, i);
        idle();
    }

    /**
     * Adds a live MAIN row for baby1 (DEL 0) and returns the row id that SQLiteDatabase.insert
     * gives back. Rows of the same kind get the same UNIC_ID, such as "r11" for vid 11.
     */
    private long insertRow(int vid, long timestamp, String title) {
        ContentValues cv = new ContentValues();
        cv.put("VID", vid);
        cv.put("TIMESTAMP", timestamp);
        cv.put("TITLE", title);
        cv.put("DEL", 0);
        cv.put("BABY_ID", "baby1");
        cv.put("UNIC_ID", "r" + vid);
        return db.insert("MAIN", null, cv);
    }

    @Test
    public void shadeButtonsSwitchSidesAndFinishTheFeed() throws Exception {
        open(Breastfeed.class, extras("vid", 10, "ids", "")).findViewById(R.id.play_l).performClick();
        // Starting on the left and switching must re-title the shade notification to the right
        // side, with last_breast 2, while proc stays 1 so the timer keeps running.
        press(shadowOf(nm).getNotification(10), 2); // switch to the right side
        assertEquals(ctx.getString(R.string.right), shadowOf(nm).getNotification(10).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, title(row(10)).getInt("last_breast"));
        assertEquals(1, title(row(10)).getInt("proc"));

        press(shadowOf(nm).getNotification(10), 0); // pause
        assertEquals(0, title(row(10)).getInt("proc"));
        press(shadowOf(nm).getNotification(10), 1); // stop
        // Stop marks the row complete with compleat 1 and removes the notification.
        assertEquals(1, title(row(10)).getInt("compleat"));
        assertNull(shadowOf(nm).getNotification(10));
    }

    @Test
    public void switchingSidesWhilePausedKeepsTheTotalsAndStaysPaused() throws Exception {
        open(Breastfeed.class, extras("vid", 10, "ids", "")).findViewById(R.id.play_l).performClick();
        press(shadowOf(nm).getNotification(10), 0); // pause
        // The left total taken while paused must survive the switch unchanged, because no time
        // passes on a paused timer.
        long left = title(row(10)).getLong("left");

        press(shadowOf(nm).getNotification(10), 2); // switch to the right side
        org.json.JSONObject t = title(row(10));
        assertEquals(2, t.getInt("last_breast"));
        assertEquals(left, t.getLong("left"));
        assertEquals(0, t.getInt("proc"));
        // Button 0 still reads "play", which shows the timer stays paused after switching sides.
        assertEquals(ctx.getString(R.string.play), shadowOf(nm).getNotification(10).actions[0].title.toString());
    }

    @Test
    public void otherActivityStoppedInTheShadeEndsAtTheStop() throws Exception {
        open(OtherActiv.class, extras("vid", 18, "ids", "")).findViewById(R.id.play_l).performClick();
        // The other-activity screen opened with vid 18 posts its timer as notification 14, so the
        // ids differ from the row kind here.
        press(shadowOf(nm).getNotification(14), 1); // stop
        org.json.JSONObject t = title(row(18));
        assertEquals(1, t.getInt("compleat"));
        assertTrue(t.getLong("l_end") >= t.getLong("l_start"));
        // The stop must write the same moment twice: as epoch millis in l_end and as the formatted
        // "yyyy-MM-dd HH:mm:ss" string in end.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t.getLong("l_end"))), t.getString("end"));
    }

    @Test
    public void careReminderIsArmedFromTheLatestRowAndOpensItsScreen() {
        // The bottle interval is 2 h 30 min, so the reminder is due 150 minutes after the latest
        // bottle row.
        sp.edit().putBoolean("bottle_notifi", true).putInt("bottle_h", 2).putInt("bottle_min", 30).commit();
        long now = Calendar.getInstance().getTimeInMillis();
        insertRow(11, now - 5 * 3600_000L, "{\"vid\":0,\"val\":90}");
        // The newer of two bottle rows, one hour old. The five-hour-old row must be ignored, so
        // the expected trigger is now − 60 min + 150 min, which is 90 minutes from now.
        long id = insertRow(11, now - 3600_000L, "{\"vid\":0,\"val\":120}");
        new MyService(ctx).execute();
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(Notifi.class);
        assertEquals(now - 3600_000L + 150 * 60_000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm carries the id of the newest row as an int extra; assertEquals widens it to
        // compare with the long row id.
        assertEquals(id, fired.getIntExtra("id", -1));

        // Firing the saved Intent by hand should post a notification titled not1, with the
        // selected baby's name "Mia" (seeded in RingBase) as its text.
        new Notifi().onReceive(ctx, fired);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ctx.getString(R.string.not1), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mia", n.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Bottle.class.getName(), opens.getComponent().getClassName());
        // Tapping the notification opens the Bottle screen with widget set to true.
        assertTrue(opens.getBooleanExtra("widget", false));
    }

    @Test
    public void feedReminderCountsFromTheEndOnlyWhenAskedAndOnlyForFinishedFeeds() {
        // Breast reminders are on and breast_start is false, so the interval is counted from the
        // feed's end. With no interval stored, the expected gap below is three hours.
        sp.edit().putBoolean("breast_notifi", true).putBoolean("breast_start", false).commit();
        long now = Calendar.getInstance().getTimeInMillis();
        // The feed started an hour ago and ended 30 minutes ago. The trigger must be l_end + 3 h,
        // not TIMESTAMP + 3 h.
        insertRow(10, now - 3600_000L, "{\"l_end\":" + (now - 1800_000L) + ",\"compleat\":1,\"last_breast\":1,\"proc\":0}");
        new MyService(ctx).execute();
        assertEquals(now - 1800_000L + 3 * 3600_000L, alarmFor(Notifi.class).getTriggerAtMs());

        ((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(alarmFor(Notifi.class).operation);
        // The earlier alarm was cancelled first, so only a newly armed alarm could be found. The
        // UPDATE has no WHERE, so it rewrites every MAIN row, here the single one, into a running
        // feed with compleat 0 and proc 1.
        db.execSQL("UPDATE MAIN SET TITLE=?", new Object[]{"{\"l_end\":0,\"compleat\":0,\"last_breast\":1,\"proc\":1}"});
        new MyService(ctx).execute();
        assertNull("a running feed arms no reminder", alarmFor(Notifi.class));
    }

    @Test
    public void dailyAlarmRerunsMyServiceAndReArmsTheReminders() throws Exception {
        sp.edit().putBoolean("breast_notifi", true).putBoolean("breast_start", false).commit();
        long now = Calendar.getInstance().getTimeInMillis();
        insertRow(10, now - 3600_000L, "{\"l_end\":" + (now - 1800_000L) + ",\"compleat\":1,\"last_breast\":1,\"proc\":0}");
        new MyService(ctx).execute();
        // MyService also arms a daily alarm whose PendingIntent targets the nested DailyRun
        // receiver.
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(MyService.DailyRun.class);
        assertNotNull("the daily re-run is armed for the receiver", daily);
        // The daily alarm must be a broadcast PendingIntent, so that send() reaches DailyRun
        // rather than an activity or a service.
        assertTrue(shadowOf(daily.operation).isBroadcastIntent());

        ((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(alarmFor(Notifi.class).operation);
        // The feed reminder was cancelled first. Firing the daily PendingIntent and idling must
        // make DailyRun run MyService again, which re-arms the same trigger (l_end + 3 h). The
        // executor override in RingBase makes that task run inline.
        daily.operation.send();
        idle();
        assertEquals(now - 1800_000L + 3 * 3600_000L, alarmFor(Notifi.class).getTriggerAtMs());
    }

    @Test
    public void dailyTipShowsTheNoteReminderOnlyOnItsDaysAndAfterADayAway() {
        // A fixed locale keeps the tip selection from depending on the machine's language.
        Locale.setDefault(Locale.GERMANY);
        sp.edit().putLong("last_enter", Calendar.getInstance().getTimeInMillis()).commit();
        // Opened just now, so no tip or note reminder is posted.
        new ReciverServ().onReceive(ctx, new Intent());
        assertEquals(0, shadowOf(nm).size());

        // Setting last_enter to 0 makes the last visit look long ago, which passes the "a day
        // away" check.
        sp.edit().putLong("last_enter", 0).commit();
        new ReciverServ().onReceive(ctx, new Intent());
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The note reminder appears only on the 7th, 14th, 21st and 28th. On other days nothing is
        // posted, and the network tip is not awaited here.
        boolean noteDay = day == 7 || day == 14 || day == 21 || day == 28;
        assertEquals(noteDay ? 1 : 0, shadowOf(nm).size());
        if (noteDay) {
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(ctx.getString(R.string.do_note), n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    /** Calendar.getInstance() reads the real clock, so the date is moved through a shifted default time zone. */
    private static void onDay(int day) {
        int today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH);
        // Moves the local date by whole days: the default zone's offset becomes (day − today) × 24
        // h. For example, today 3 and day 7 give +4 days, an offset of 345,600,000 ms, so local
        // Calendar reads the 7th.
        TimeZone.setDefault(new SimpleTimeZone((day - today) * 86400_000, "day" + day));
    }

    @Test
    public void noteReminderShowsAgainOnItsNextDay() {
        Locale.setDefault(Locale.GERMANY);
        sp.edit().putLong("last_enter", 0).commit();
        // The JVM default zone is global, so it is saved here and put back in finally, whether or
        // not an assertion fails.
        TimeZone home = TimeZone.getDefault();
        try {
            onDay(7);
            new ReciverServ().onReceive(ctx, new Intent());
            assertEquals(1, shadowOf(nm).size());

            nm.cancelAll(); // the notification id is random, so only the new post is counted
            onDay(14);
            new ReciverServ().onReceive(ctx, new Intent());
            assertEquals(1, shadowOf(nm).size());
            assertEquals(ctx.getString(R.string.do_note), shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            // Restoring the zone keeps the shifted date from leaking into later tests.
            TimeZone.setDefault(home);
        }
    }

    @Test
    public void dailyTipComesFromTheNewsServerWithItsPicture() throws Exception {
        // Sets the Robolectric clock to the 10th of next month, a day with no note reminder, so
        // the one posted notification must be the tip.
        Locale.setDefault(Locale.US);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 10); // not a day of the note reminder
        SystemClock.setCurrentTimeMillis(day.getTimeInMillis());
        new ReciverServ().onReceive(ctx, new Intent());
        // The tip is fetched from the news server off the main thread, so the test polls until
        // exactly one notification is posted.
        ForumTestSupport.await(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // an English tip of stubs/standin/data/tips.json, with its picture
        String title = n.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title, title.matches("Tip [1-3] \\(placeholder\\)"));
        // The fifth character of a title such as "Tip 2 …" is its digit, so the text must belong
        // to the same tip as the title.
        assertEquals("Placeholder text of tip " + title.charAt(4) + ".", n.extras.getString(Notification.EXTRA_TEXT).trim());
        // The picture is shown through the BigPictureStyle template.
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
