/*
 * Checks the launcher path. The splash screen, built from a launcher intent, must start the main
 * screen and finish itself. The main screen it names must come up with its drawer, the first
 * drawer entry checked, the matching title, and the device id read from the secure settings.
 */
package com.brivovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSplashOpensMainActivityWithItsDrawer() {
        // The id is written before the splash is built, so it is already in the settings when the
        // screens start; the last assertion expects Constants.android_id to hold this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main screen is built from the very intent the splash started, not a new one, so it
        // gets that intent just as a device would hand it over.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity activity = main.get();
        assertNotNull(activity.navigationView);
        assertTrue(activity.navigationView.getMenu().getItem(0).isChecked());
        assertEquals(activity.getString(R.string.activity), activity.getTitle().toString());
        assertNotNull(activity.<DrawerLayout>findViewById(R.id.drawer_layout));
        assertEquals("device-1", Constants.android_id);
    }
}
