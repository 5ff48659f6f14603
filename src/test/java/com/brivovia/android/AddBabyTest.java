/*
 * Robolectric test of adding a baby from the log screen. The add_baby button in MainActivity's
 * Explore fragment starts AddBaby with an empty "baby" extra, and saving a name through the done
 * menu item inserts a BABY row. The row is read back between paired openDatabase and closeDatabase
 * calls, and its id, UPD flag, the "check" preference and the finishing activity are checked.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AddBabyTest extends LogTestBase {

    @Test
    public void addBabyFromTheLogInsertsABabyRow() {
        Explore explore = (Explore) Robolectric.buildActivity(MainActivity.class).setup().get()
                .fragmentManager.findFragmentById(R.id.container);
        explore.getView().findViewById(R.id.add_baby).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(explore.getActivity()).getNextStartedActivity();
        assertEquals("", intent.getStringExtra("baby"));

        AddBaby add = Robolectric.buildActivity(AddBaby.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText("Cleo");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query("BABY", null, "NAME='Cleo'", null, null, null, null);
        assertTrue(c.moveToFirst());
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, row);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // Only the length of UNIC_ID is checked, so any generated id of 32 characters passes.
        assertEquals(32, row.getAsString("UNIC_ID").length());
        assertEquals(Integer.valueOf(1), row.getAsInteger("UPD"));
        assertTrue(sp.getBoolean("check", false));
        assertTrue(add.isFinishing());
    }
}
