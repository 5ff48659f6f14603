/*
 * Opens each diary entry activity with the extras its callers pass (vid, id, ids), sets its
 * inputs, saves through its menu item and reads the saved record back through the RingBase
 * helpers. The checks cover conversion at save (fluid ounces to millilitres, Fahrenheit to
 * Celsius) and timers that keep one record from running to finished while showing and then
 * cancelling their notifications. They also cover the solids and medicine catalogue pickers and
 * the premium gate on editing a catalogue. Sync scheduling is checked too, along with how
 * OtherActiv reads new intents and start times written in another form.
 */
package com.brivovia.android.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.NumberPicker;
import android.widget.CheckBox;

import com.brivovia.android.DB;
import com.brivovia.android.Items.MyRecord;
import com.brivovia.android.R;
import com.brivovia.android.dialogs.Bottle;
import com.brivovia.android.dialogs.Breastfeed;
import com.brivovia.android.dialogs.Nappy;
import com.brivovia.android.dialogs.Pump;
import com.brivovia.android.dialogs.Sleep;
import com.brivovia.android.dialogs.Temp;
import com.brivovia.android.dialogs.Solids;
import com.brivovia.android.dialogs.Symptoms;
import com.brivovia.android.dialogs.Stroll;
import com.brivovia.android.dialogs.OtherActiv;
import com.brivovia.android.Premium;
import com.brivovia.android.sync.SyncBroad;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The diary entry screens, opened with the extras their callers pass, saved through their menu. */
@RunWith(RobolectricTestRunner.class)
public class DiaryDialogsTest extends RingBase {

    /**
     * Sets the four amount pickers; read with the asserts below they are hundreds, tens, units and
     * tenths, so 1,2,5,0 gives 125.0 and 0,0,4,5 gives 4.5.
     */
    private static void digits(android.app.Activity a, int h, int t, int o, int d) {
        ((NumberPicker) a.findViewById(R.id.numberPicker)).setValue(h);
        ((NumberPicker) a.findViewById(R.id.numberPicker2)).setValue(t);
        ((NumberPicker) a.findViewById(R.id.numberPicker3)).setValue(o);
        ((NumberPicker) a.findViewById(R.id.numberPicker4)).setValue(d);
    }

    @Test
    public void breastfeedTimerSavesARunningThenFinishedSessionWithItsNotification() throws Exception {
        // Empty ids means a new entry rather than an edit of an existing one.
        Breastfeed a = open(Breastfeed.class, extras("vid", 10, "ids", ""));
        a.findViewById(R.id.play_l).performClick();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the left side posts notification 10 titled with the left string.
        assertEquals(ctx.getString(R.string.left), shadowOf(nm).getNotification(10).extras.getString("android.title"));
        // The record is written as soon as the timer starts, running (proc 1) and not yet finished
        // (compleat 0).
        JSONObject running = title(row(10));
        assertEquals(1, running.getInt("proc"));
        assertEquals(0, running.getInt("compleat"));

        shadowOf(a).clickMenuItem(R.id.done);
        Cursor c = row(10);
        // Done updates the running record instead of adding a second one, so vid 10 still has one
        // record, now finished with the left breast as last_breast 1.
        assertEquals(1, c.getCount());
        assertEquals("baby1", s(c, "BABY_ID"));
        assertEquals(1, title(c).getInt("compleat"));
        assertEquals(1, title(c).getInt("last_breast"));
        // Finishing cancels notification 10 and closes the screen.
        assertNull(shadowOf(nm).getNotification(10));
        assertTrue(a.isFinishing());
    }

    @Test
    public void breastfeedContinuedOnTheRightEndsWhenDoneIsPressed() throws Exception {
        long now = System.currentTimeMillis();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The start is formatted and parsed back below so TIMESTAMP and l_start keep whole seconds
        // and match the start string exactly.
        String start = f.format(new java.util.Date(now - 30 * 60_000L));
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("VID", 10);
        cv.put("TIMESTAMP", f.parse(start).getTime());
        // Seeds a finished session that began 30 minutes ago and ended 20 minutes ago, with 10
        // minutes (600000 ms) on the right side.
        cv.put("TITLE", new JSONObject().put("start", start).put("l_start", f.parse(start).getTime())
                .put("end", f.format(new java.util.Date(now - 20 * 60_000L))).put("l_end", now - 20 * 60_000L)
                .put("left", 0).put("right", 10 * 60_000L).put("last_breast", 2).put("proc", 0)
                .put("start_last", start).put("compleat", 1).toString());
        cv.put("DEL", 0);
        cv.put("BABY_ID", "baby1");
        cv.put("UNIC_ID", "feed1");
        db.insert("MAIN", null, cv);

        // ids feed1 reopens the seeded record for editing.
        Breastfeed a = open(Breastfeed.class, extras("vid", 10, "ids", "feed1"));
        a.findViewById(R.id.play_r).performClick();
        // Taken after the right timer restarts and before done, so an l_end at or past it shows
        // that done stamped a new end, not the old one from 20 minutes earlier.
        long pressed = System.currentTimeMillis();
        shadowOf(a).clickMenuItem(R.id.done);
        JSONObject t = title(row(10));
        assertEquals(1, t.getInt("compleat"));
        assertTrue(t.toString(), t.getLong("l_end") >= pressed);
    }

    @Test
    public void bottleInFluidOuncesIsStoredInMillilitres() throws Exception {
        // unit_w 1 selects fluid ounces for the amount pickers.
        sp.edit().putInt("unit_w", 1).commit();
        Bottle a = open(Bottle.class, extras("vid", 11, "id", 0, "ids", ""));
        digits(a, 0, 0, 4, 5);
        ((EditText) a.findViewById(R.id.autotext)).setText("after bath");
        shadowOf(a).clickMenuItem(R.id.ok);

        Cursor c = row(11);
        // 4.5 fl oz is stored as 135 ml, that is 30 ml per ounce.
        assertEquals(135.0, title(c).getDouble("val"), 0.01);
        assertEquals("after bath", s(c, "DESCR"));
        assertEquals("baby1", s(c, "BABY_ID"));
        // editing shows it back in fl oz
        Bottle edit = open(Bottle.class, extras("vid", 11, "ids", s(c, "UNIC_ID")));
        // Reopened by its UNIC_ID, 135 ml is shown back as 4.5 on the same two pickers.
        assertEquals(4, ((NumberPicker) edit.findViewById(R.id.numberPicker3)).getValue());
        assertEquals(5, ((NumberPicker) edit.findViewById(R.id.numberPicker4)).getValue());
    }

    @Test
    public void pumpSavesItsAmountInMillilitres() throws Exception {
        Pump a = open(Pump.class, extras("vid", 13, "id", 0, "ids", ""));
        digits(a, 1, 2, 5, 0);
        shadowOf(a).clickMenuItem(R.id.ok);
        Cursor c = row(13);
        // Without a unit preference the pickers are millilitres, so 1,2,5,0 is stored as 125.0.
        assertEquals(125.0, title(c).getDouble("val"), 0.01);
        assertEquals("baby1", s(c, "BABY_ID"));
    }

    @Test
    public void sleepTimerStartedAndStoppedIsSavedAsFinished() throws Exception {
        Sleep a = open(Sleep.class, extras("vid", 14, "ids", ""));
        a.findViewById(R.id.play_l).performClick();
        // As with breastfeeding, the sleep record exists while the timer runs and is completed in
        // place by done.
        assertEquals(0, title(row(14)).getInt("compleat"));
        shadowOf(a).clickMenuItem(R.id.done);
        Cursor c = row(14);
        assertEquals(1, c.getCount());
        assertEquals(1, title(c).getInt("compleat"));
        assertEquals("baby1", s(c, "BABY_ID"));
    }

    @Test
    public void nappyRecordsPeeAndPoo() throws Exception {
        Nappy a = open(Nappy.class, extras("vid", 15, "id", 0, "ids", ""));
        ((CheckBox) a.findViewById(R.id.pee)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.poo)).setChecked(false);
        shadowOf(a).clickMenuItem(R.id.ok);
        JSONObject t = title(row(15));
        // Each checkbox is stored as 1 or 0 in the title JSON.
        assertEquals(1, t.getInt("pee"));
        assertEquals(0, t.getInt("poo"));
    }

    @Test
    public void temperatureInFahrenheitIsStoredInCelsius() {
        // unit_t 1 selects Fahrenheit input.
        sp.edit().putInt("unit_t", 1).commit();
        Temp a = open(Temp.class, extras("vid", 6, "id", 0));
        ((EditText) a.findViewById(R.id.val)).setText("100.4");
        shadowOf(a).clickMenuItem(R.id.done);
        Cursor c = row(6);
        // The temperature lands in the WE column in Celsius: (100.4 - 32) × 5 / 9 = 38.0.
        assertEquals(38.0, c.getDouble(c.getColumnIndex("WE")), 0.01);
        assertEquals("baby1", s(c, "BABY_ID"));
    }

    @Test
    public void saveSchedulesSyncOnlyWithPremiumOrSharedAccess() {
        sp.edit().putBoolean("sync", true).commit();
        // The sync flag alone schedules no SyncBroad alarm on save.
        shadowOf(open(Nappy.class, extras("vid", 15, "id", 0, "ids", ""))).clickMenuItem(R.id.ok);
        assertNull(alarmFor(SyncBroad.class));
        sp.edit().putBoolean("access", true).commit();
        // With access also set, the same save schedules the SyncBroad alarm.
        shadowOf(open(Nappy.class, extras("vid", 15, "id", 0, "ids", ""))).clickMenuItem(R.id.ok);
        assertNotNull(alarmFor(SyncBroad.class));
    }

    /**
     * A RecyclerView creates no view holders until measured and laid out, so the list is given a
     * fixed 1080 by 5000 size first; the row must fall within that height, or no holder is
     * returned for it.
     */
    private static android.view.View listRow(android.view.View root, int listId, int pos) {
        android.support.v7.widget.RecyclerView list = root.findViewById(listId);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(5000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static android.app.Dialog lastDialog() {
        return (android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void solidsPickedFromTheCatalogueAreStoredAsAList() throws Exception {
        Solids a = open(Solids.class, extras("vid", 12, "id", 0, "ids", ""));
        // The list menu item opens the catalogue dialog, whose first row opens the amount dialog.
        shadowOf(a).clickMenuItem(R.id.list);
        listRow(lastDialog().getWindow().getDecorView(), R.id.list, 0).performClick();
        android.app.Dialog amount = lastDialog();
        ((EditText) amount.findViewById(R.id.val)).setText("2.5");
        ((android.support.v7.app.AlertDialog) amount).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the amount dialog before saving.
        idle();
        shadowOf(a).clickMenuItem(R.id.done);

        Cursor c = row(12);
        // Solids are stored as a JSON array of items, each with its value and its catalogue entry
        // under spr.
        org.json.JSONArray items = new org.json.JSONArray(s(c, "TITLE"));
        assertEquals(1, items.length());
        assertEquals(2.5, items.getJSONObject(0).getDouble("value"), 0.001);
        // The catalogue rows are ordered by lower-cased name with deleted entries skipped, so this
        // query's first name is the row tapped at position 0.
        Cursor first = db.rawQuery("SELECT NAME FROM SPR_SOLIDS WHERE DEL<>1 ORDER BY LOWER(NAME)", null);
        first.moveToFirst();
        assertEquals(first.getString(0), items.getJSONObject(0).getJSONObject("spr").getString("name"));
        assertEquals("baby1", s(c, "BABY_ID"));
    }

    @Test
    public void editingTheSolidsCatalogueOpensPremiumForUnpaidUsers() {
        Solids a = open(Solids.class, extras("vid", 12, "id", 0, "ids", ""));
        shadowOf(a).clickMenuItem(R.id.list);
        // The catalogue view is kept from before the neutral click, so its row is still reachable
        // afterwards.
        android.view.View list = lastDialog().getWindow().getDecorView();
        ((android.support.v7.app.AlertDialog) lastDialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // For an unpaid user, both the neutral button and a row's edit icon start Premium instead
        // of editing the catalogue.
        assertEquals(Premium.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        listRow(list, R.id.list, 0).findViewById(R.id.edit).performClick();
        assertEquals(Premium.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void medicineTicksCatalogueEntriesIntoTheTitle() {
        Symptoms a = open(Symptoms.class, extras("vid", 5, "id", 0));
        listRow(a.getWindow().getDecorView(), R.id.recycler, 1).findViewById(R.id.check).performClick();
        shadowOf(a).clickMenuItem(R.id.done);
        Cursor c = row(5);
        // The medicine catalogue is the SPR rows of vid 2 sorted by name without deleted ones, so
        // position 1 is the ticked row 1.
        Cursor spr = db.rawQuery("SELECT UNIC_ID FROM SPR WHERE VID=2 AND DEL<>1 ORDER BY NAME", null);
        spr.moveToPosition(1);
        // Ticked entries are saved as their UNIC_IDs, each followed by ';'.
        assertEquals(spr.getString(0) + ";", s(c, "TITLE"));
        assertEquals("baby1", s(c, "BABY_ID"));
    }

    @Test
    public void medicineTicksSurviveClosingTheCatalogueList() {
        Symptoms a = open(Symptoms.class, extras("vid", 5, "id", 0));
        listRow(a.getWindow().getDecorView(), R.id.recycler, 1).findViewById(R.id.check).performClick();
        shadowOf(a).clickMenuItem(R.id.list);
        ((android.support.v7.app.AlertDialog) lastDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(a).clickMenuItem(R.id.done);
        Cursor spr = db.rawQuery("SELECT UNIC_ID FROM SPR WHERE VID=2 AND DEL<>1 ORDER BY NAME", null);
        spr.moveToPosition(1);
        assertEquals(spr.getString(0) + ";", s(row(5), "TITLE"));
    }

    @Test
    public void strollTimerFinishedIsSavedAndItsNotificationRemoved() throws Exception {
        Stroll a = open(Stroll.class, extras("vid", 16, "ids", ""));
        a.findViewById(R.id.play_l).performClick();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stroll timer uses notification 13, which done cancels.
        assertNotNull(shadowOf(nm).getNotification(13));
        shadowOf(a).clickMenuItem(R.id.done);
        Cursor c = row(16);
        assertEquals(1, title(c).getInt("compleat"));
        assertEquals("baby1", s(c, "BABY_ID"));
        assertNull(shadowOf(nm).getNotification(13));
    }

    @Test
    public void pausingTimersForManualDurationKeepsTheirOwnNotification() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Stroll stroll = open(Stroll.class, extras("vid", 16, "ids", ""));
        stroll.findViewById(R.id.play_l).performClick();
        // left_button on the stroll and chron_l on the other activity each pause the running timer
        // for a manual duration.
        stroll.findViewById(R.id.left_button).performClick();
        assertNull("a stroll shows no sleep notification", shadowOf(nm).getNotification(12));
        // The paused timer keeps its own notification, 13 for a stroll and 14 for another
        // activity, with a play action first; sleep's notification 12 must not appear.
        assertEquals(ctx.getString(R.string.play), shadowOf(nm).getNotification(13).actions[0].title.toString());

        OtherActiv other = open(OtherActiv.class, extras("vid", 18, "ids", ""));
        other.findViewById(R.id.play_l).performClick();
        other.findViewById(R.id.chron_l).performClick();
        assertNull("an activity shows no sleep notification", shadowOf(nm).getNotification(12));
        assertEquals(ctx.getString(R.string.play), shadowOf(nm).getNotification(14).actions[0].title.toString());
    }

    @Test
    public void otherActivityKeepsTheChosenKind() throws Exception {
        OtherActiv a = open(OtherActiv.class, extras("vid", 18, "ids", ""));
        a.findViewById(R.id.activ).performClick();
        android.support.v7.app.AlertDialog pick = (android.support.v7.app.AlertDialog) lastDialog();
        shadowOf(pick.getListView()).performItemClick(2);
        a.findViewById(R.id.play_l).performClick();
        shadowOf(a).clickMenuItem(R.id.done);
        Cursor c = row(18);
        // The kind picked at list position 2 is stored as vid 2 in the title JSON.
        assertEquals(2, title(c).getInt("vid"));
        assertEquals(1, title(c).getInt("compleat"));
        assertEquals("baby1", s(c, "BABY_ID"));
    }

    /**
     * Inserts a vid 18 record for baby1 with the given title JSON and a nanoTime-based unique id,
     * and returns that id for the ids extra.
     */
    private String activityRow(String title) {
        String id = "act" + System.nanoTime();
        db.insert("MAIN", null, DB.getContent(new MyRecord(0, 18, "2026-12-17", System.currentTimeMillis(), title, "", "",
                0, 0, 0, 0, "baby1", id, 0, "dev", 1)));
        return id;
    }

    @Test
    public void anOpenActivityScreenShowsTheRecordOfANewIntentAndClosesOnTheCloseAction() throws Exception {
        String walk = activityRow("{\"start\":\"2026-12-17 10:00:00\",\"start_last\":\"\",\"left\":60000,\"proc\":0,\"vid\":2,\"compleat\":1}");
        ActivityController<OtherActiv> screen = Robolectric.buildActivity(OtherActiv.class,
                new Intent(ctx, OtherActiv.class).putExtras(extras("vid", 18, "ids", ""))).setup();

        // A new intent carrying ids on an already open screen loads that record, so the label
        // shows kind 2, the vid in its title.
        screen.newIntent(new Intent(ctx, OtherActiv.class).putExtras(extras("vid", 18, "ids", walk)));
        String[] kinds = ctx.getResources().getStringArray(R.array.other_activ);
        assertEquals(kinds[2], ((TextView) screen.get().findViewById(R.id.activ)).getText().toString());
        // A new intent whose action extra is 1 closes the screen.
        screen.newIntent(new Intent(ctx, OtherActiv.class).putExtras(extras("action", 1)));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aRunningActivityWhoseStartReadsInAnotherFormatStillOpens() throws Exception {
        // A running record whose start is written day first with dots, while start_last uses the
        // year-first form, must still open and show kind 1.
        String running = activityRow("{\"start\":\"17.12.2026 10:00:00\",\"start_last\":\"2026-12-17 10:00:00\",\"left\":60000,\"proc\":1,\"vid\":1,\"compleat\":0}");
        OtherActiv a = open(OtherActiv.class, extras("vid", 18, "ids", running));
        String[] kinds = ctx.getResources().getStringArray(R.array.other_activ);
        assertEquals(kinds[1], ((TextView) a.findViewById(R.id.activ)).getText().toString());
    }
}
