/*
 * Exercises the schedule screens under Robolectric: the Today schedule inside MainActivity, the
 * weekly Schedule pager, and the AddSchedule and AddNotifi editors. Routine entries are seeded
 * straight into the SCHEDULE table for today's week day, or made through the editors by driving
 * real time and date picker dialogs. Results are read back from SCHEDULE, from laid-out
 * RecyclerViews and from the shadow alarm manager. Pages and lists must be measured and laid out
 * before their child rows can be inspected.
 */
package com.brivovia.android.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.android.TestDatabases;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Helper;
import com.brivovia.android.MainActivity;
import com.brivovia.android.R;
import com.brivovia.android.adapters.CachingFragmentStatePagerAdapter;
import com.brivovia.android.dialogs.AddNotifi;
import com.brivovia.android.dialogs.AddSchedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

/**
 * Each test starts from a fresh database, and any alarms armed by saving are read from the shadow
 * AlarmManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Before
    public void resetDatabaseManager() throws Exception {
        // Drops the database singletons so each test starts with an empty SCHEDULE table.
        TestDatabases.reset();
        // notifi.MyService (an AsyncTask) re-arms the alarms: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Selects the schedule item in the navigation drawer and idles so the fragment transaction
     * commits. It then returns the fragment now in the container, cast to TodaySchedule.
     */
    private static TodaySchedule openTodaySchedule(MainActivity main) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_schedule));
        shadowOf(Looper.getMainLooper()).idle();
        return (TodaySchedule) main.fragmentManager.findFragmentById(R.id.container);
    }

    /**
     * Clicking the field opens a TimePickerDialog. The helper sets the time, confirms with the
     * positive button, and idles so the field is updated before the caller goes on.
     */
    private static void pickTime(TextView field, int hour, int minute) {
        field.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The selection is passed as raw SQL with no arguments, so callers quote literals themselves,
     * as in "UNIC_ID='l19'".
     */
    private static Cursor query(String sel) {
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getReadableDatabase();
        return db.query("SCHEDULE", null, sel, null, null, null, null);
    }

    /**
     * Read once when the class loads, on the Calendar scale from 1 (Sunday) to 7 (Saturday).
     */
    private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    /** A routine entry of seeded label l0, l1 … for today's week day at hour:00. */
    private static void routine(String label, int hour) {
        // Writes a routine entry (VID 1) for TODAY. FROM_HM is hour × 100 and the UNIC_ID is the
        // label followed by the hour, so ("l1", 9) gives FROM_HM 900 and UNIC_ID "l19".
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO SCHEDULE (LABEL, DESCR, W_DAY, FROM_H, FROM_M, FROM_HM, TO_HM, NOTIFI, UNIC_ID, UPD, DEL, VID)"
                + " VALUES (?, '', ?, ?, 0, ?, 0, 0, ?, 0, 0, 1)", new Object[]{label, TODAY, hour, hour * 100, label + hour});
    }

    /** The page of a week day (1 Sunday … 7 Saturday; the week starts on Sunday), laid out. */
    private static RecyclerView page(Schedule week, int weekDay) {
        ((android.support.v4.view.ViewPager) week.findViewById(R.id.pager)).setCurrentItem(weekDay - 1);
        // Idling lets the pager create the fragment for that position, which is the week day minus
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentDay day = (FragmentDay) ((CachingFragmentStatePagerAdapter) week.adapter_p).getRegisteredFragment(weekDay - 1);
        RecyclerView list = day.getView().findViewById(R.id.recycler_view);
        // Measuring and laying out the list makes it bind and attach its rows; without this
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * A depth-first search that returns the first ListView, or null if the tree has none. It is
     * used to reach the list inside a popup window's content view.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        ListView found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = findList(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    @Test
    public void eachRoutineEntryShowsItsLabelsColour() {
        // Two entries at 09:00 and 10:00, which the day page lists in that order.
        routine("l1", 9);
        routine("l2", 10);
        RecyclerView list = page(Robolectric.buildActivity(Schedule.class).setup().get(), TODAY);
        for (int i = 0; i < 2; i++) {
            View circle = list.getChildAt(i).findViewById(R.id.image);
            // The first listed entry is expected to tint with Helper.color[1] and the second with
            // Helper.color[2], using a MULTIPLY filter.
            int colour = ContextCompat.getColor(circle.getContext(), Helper.color[i + 1]);
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.MULTIPLY), circle.getBackground().getColorFilter());
        }
    }

    @Test
    public void routineEntryCopiesToTwoOtherDays() {
        routine("l1", 9);
        Schedule week = Robolectric.buildActivity(Schedule.class).setup().get();
        page(week, TODAY).getChildAt(0).findViewById(R.id.menu).performClick();
        findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 0); // copy
        android.support.v7.app.AlertDialog days = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        days.getListView().performItemClick(null, 0, 0); // the first two other week days
        days.getListView().performItemClick(null, 1, 0);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int copied = 0;
        for (int day = 1; day <= 7; day++) {
            int shown = page(week, day).getAdapter().getItemCount();
            // Only today and the first two other days in Sunday-to-Saturday order may show the
            // entry. For example, with TODAY 3 (Tuesday), days 1, 2 and 3 show one entry each and
            // days 4 to 7 show none.
            assertEquals(day == TODAY || copied < 2 ? 1 : 0, shown);
            if (day != TODAY) copied += shown;
        }
    }

    @Test
    public void routineDayPagesKeepTheirDayWhenRecreated() {
        routine("l1", 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTodaySchedule(main).getView().findViewById(R.id.fab1).performClick();
        // The Schedule screen is built from the Intent that the Today fab started, so it gets the
        // same extras.
        ActivityController<Schedule> week = Robolectric.buildActivity(Schedule.class, shadowOf(main).getNextStartedActivity()).setup();
        week.recreate();
        assertEquals(1, page(week.get(), TODAY).getAdapter().getItemCount());
        // TODAY % 7 + 1 is the next week day, wrapping Saturday (7) to Sunday (1). After
        // recreation that page must still be empty.
        assertEquals(0, page(week.get(), TODAY % 7 + 1).getAdapter().getItemCount());
    }

    @Test
    public void cancellingTheLabelListKeepsTheEditedEntrysLabel() {
        routine("l1", 9); // Sleep; Bath (l3) is first by name
        Schedule week = Robolectric.buildActivity(Schedule.class).setup().get();
        page(week, TODAY).getChildAt(0).performClick();
        AddSchedule screen = Robolectric.buildActivity(AddSchedule.class, shadowOf(week).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.title).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.done);

        // "l19" is the UNIC_ID that routine("l1", 9) gave the entry.
        Cursor c = query("UNIC_ID='l19'");
        assertTrue(c.moveToFirst());
        assertEquals("l1", c.getString(c.getColumnIndex("LABEL")));
        c.close();
    }

    @Test
    public void routineEntryIsSavedForItsWeekdayAndListedToday() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TodaySchedule today = openTodaySchedule(main);
        today.getView().findViewById(R.id.fab1).performClick();
        assertEquals(Schedule.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Schedule week = Robolectric.buildActivity(Schedule.class).setup().get();
        week.findViewById(R.id.new_activity).performClick(); // the word on the add button
        Intent add = shadowOf(week).getNextStartedActivity();
        int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The add button must pass today's week day to the editor as day.
        assertEquals(weekDay, add.getIntExtra("day", 0));

        AddSchedule screen = Robolectric.buildActivity(AddSchedule.class, add).setup().get();
        pickTime((TextView) screen.findViewById(R.id.time_start), 0, 0);
        // Times from 00:00 to 23:59. The end is stored as hours × 100 + minutes, so TO_HM is 2359.
        pickTime((TextView) screen.findViewById(R.id.time_end), 23, 59);
        ((EditText) screen.findViewById(R.id.body)).setText("walk in the park");
        shadowOf(screen).clickMenuItem(R.id.done);
        assertTrue(screen.isFinishing());

        Cursor c = query("VID=1");
        assertTrue(c.moveToFirst());
        assertEquals(weekDay, c.getInt(c.getColumnIndex("W_DAY")));
        assertEquals(2359, c.getInt(c.getColumnIndex("TO_HM")));
        assertNotNull(c.getString(c.getColumnIndex("LABEL")));
        c.close();

        // Calling onResume by hand makes the Today list reload from SCHEDULE after the editor has
        // saved.
        today.onResume();
        RecyclerView list = today.getView().findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // header "Today" and the entry
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("walk in the park", ((TextView) list.getChildAt(1).findViewById(R.id.descr)).getText().toString());
    }

    @Test
    public void oneOffReminderIsSavedWithItsDateAndArmsAnAlarm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTodaySchedule(main).getView().findViewById(R.id.fab2).performClick();
        // Notification here is the schedule package's own reminders activity, since
        // android.app.Notification is not imported in this file.
        assertEquals(Notification.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Notification reminders = Robolectric.buildActivity(Notification.class).setup().get();
        reminders.findViewById(R.id.new_reminder).performClick(); // the word on the add button
        AddNotifi screen = Robolectric.buildActivity(AddNotifi.class, shadowOf(reminders).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.name)).setText("Doctor");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        screen.findViewById(R.id.date_start).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the two can be passed
        // across as they are.
        d.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickTime((TextView) screen.findViewById(R.id.time_start), 9, 30);
        shadowOf(screen).clickMenuItem(R.id.done);
        shadowOf(Looper.getMainLooper()).idle();

        // One-off reminders are stored as VID 2, and their date and time are stored as epoch
        // millis in DAT.
        Cursor c = query("VID=2");
        assertTrue(c.moveToFirst());
        assertEquals("Doctor", c.getString(c.getColumnIndex("LABEL")));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(c.getLong(c.getColumnIndex("DAT")));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // A 9:30 pick gives 9 × 100 + 30 = 930.
        assertEquals(930, at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE));
        c.close();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // At least one scheduled alarm must fire at the exact millis stored in DAT.
            armed |= a.triggerAtTime == at.getTimeInMillis();
        }
        assertTrue(armed);

        // A freshly built reminders screen must list the saved one-off entry.
        reminders = Robolectric.buildActivity(Notification.class).setup().get();
        RecyclerView list = reminders.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
