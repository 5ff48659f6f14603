/*
 * Drives the icons widget end to end under Robolectric. A widget instance is created, and its
 * configure activity picks two list rows and saves. The test then checks the stored choice and the
 * activity result. It also checks that the redrawn widget shows the matching cell, and that
 * tapping that cell opens the Nappy dialog.
 */
package com.brivovia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brivovia.android.R;
import com.brivovia.android.dialogs.Nappy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class IconsWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configuredCellsOpenTheirDialogsFromTheWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetIcons.class, R.layout.widget_icons);

        ActivityController<WidgetIconsConfigure> c = Robolectric.buildActivity(WidgetIconsConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        ListView list = c.get().findViewById(R.id.list);
        // performItemClick takes (view, position, id). Rows 5 and 4 are picked in that order, yet
        // the stored value below is "[4,5]", so the saved list is expected in ascending order
        // rather than click order.
        list.performItemClick(null, 5, 5); // Nappy
        list.performItemClick(null, 4, 4); // Sleep
        c.get().findViewById(R.id.save).performClick();

        assertEquals("[4,5]", app.getSharedPreferences("widget_pref", 0).getString("widget_text_" + id, null));
        // A configure activity must finish with RESULT_OK and the EXTRA_APPWIDGET_ID it was given,
        // or Android does not add the widget, so the result code, the id and the finishing state
        // are all checked.
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(c.get().isFinishing());

        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rl2).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.rl3).getVisibility());
        widget.findViewById(R.id.rl2).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Nappy.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("widget", false));
        assertEquals(15, open.getIntExtra("vid", 0));
    }
}
