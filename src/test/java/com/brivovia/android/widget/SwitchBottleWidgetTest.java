/*
 * Tests two widget receivers. WidgetSwitch's next action moves the selected baby from one BABY row
 * to the next and stores its name. A tap on the bottle widget's ll view opens the Bottle dialog
 * with vid 11.
 */
package com.brivovia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brivovia.android.TestDatabases;
import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.R;
import com.brivovia.android.dialogs.Bottle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;


@RunWith(RobolectricTestRunner.class)
public class SwitchBottleWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetDatabaseManager() throws Exception {
        TestDatabases.reset();
    }

    /**
     * Writes one BABY row; its UNIC_ID is the value the "select" preference holds.
     */
    private void baby(String id, String name) {
        ContentValues v = new ContentValues();
        v.put("NAME", name); v.put("BIRTH", "2024-01-01"); v.put("SEX", 1);
        v.put("UNIC_ID", id); v.put("UPD", 0); v.put("DEL", 0);
        new DB(app).getWritableDatabase().insert("BABY", null, v);
    }

    @Test
    public void nextButtonSelectsTheNextBaby() {
        baby("b1", "Anna");
        baby("b2", "Ben");
        // commit() writes synchronously, so the selection is in place before the receiver reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("select", "b1").commit();

        new WidgetSwitch().onReceive(app, new Intent("com.brivovia.android.widget.next"));

        // From b1, next gives b2, and select_name follows with that row's NAME, Ben.
        assertEquals("b2", PreferenceManager.getDefaultSharedPreferences(app).getString("select", ""));
        assertEquals("Ben", PreferenceManager.getDefaultSharedPreferences(app).getString("select_name", ""));
    }

    @Test
    public void bottleWidgetOpensTheBottleEntry() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetBottle.class, R.layout.widget_bottle);
        // Robolectric's createWidget runs the provider's update, so clicking ll fires the pending
        // intent set there.
        widgets.getViewFor(id).findViewById(R.id.ll).performClick();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Bottle.class.getName(), open.getComponent().getClassName());
        assertEquals(11, open.getIntExtra("vid", 0));
    }
}
