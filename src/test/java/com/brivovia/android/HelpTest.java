/*
 * Robolectric test that the drawer's help item starts Help, whose list shows one row per entry of
 * the help string array, and that tapping a row starts a view Intent for the URL at the same index
 * of help_url.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpFromTheDrawerOpensTheTopicPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_help));
        Intent started = shadowOf(main).getNextStartedActivity();
        Help help = Robolectric.buildActivity(Help.class, started).setup().get();

        RecyclerView list = help.findViewById(R.id.recycler);
        // Measuring and laying out the list creates the rows that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        String[] titles = help.getResources().getStringArray(R.array.help);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        TextView second = list.getChildAt(1).findViewById(R.id.text);
        assertEquals(titles[1], second.getText().toString());

        // Row 1 must open help_url entry 1, so the two arrays have to stay in step.
        second.performClick();
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(help.getResources().getStringArray(R.array.help_url)[1], view.getDataString());
    }
}
