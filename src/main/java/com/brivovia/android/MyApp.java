/*
 * Sets up app-wide state when the process starts. It installs multidex, initializes Fresco and the
 * VK SDK, applies the night-mode choice stored in default shared preferences, and asks the backup
 * service for a backup at most once every 12 hours. The 12-hour check uses a timestamp kept under
 * "backup_agent" in the same preferences. A VK token tracker field holds a callback that sends the
 * user to MainActivity when the token becomes null.
 */
package com.brivovia.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import java.lang.reflect.Method;
import java.util.Calendar;

public class MyApp extends Application {

    VKAccessTokenTracker accessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {

                Intent newIntent = new Intent(MyApp.this, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the Application
                // context rather than an Activity, and CLEAR_TOP removes activities above an
                // existing MainActivity.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                );
                MyApp.this.startActivity(newIntent);

            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes classes from secondary dex files loadable before
        // any library initialization touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        VKSdk.initialize(this);
        // On API 20 and up this calls the static UserManager.get(Context) by reflection with the
        // application as context, and any exception is caught so startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Creates the UserManager instance through its hidden static getter
            try {
                Method myUserManager = UserManager.class.getMethod("get", Context.class);
                myUserManager.setAccessible(true);
                myUserManager.invoke(null, this);

            } catch (Exception e) {
            }
        }


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing "mode" reads as 0 and gives light mode, 1 gives dark mode, and any other value
        // gives automatic switching.
        if (sharedPref.getInt("mode", 0) == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (sharedPref.getInt("mode", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
        }


        Calendar calendar = Calendar.getInstance();


        // On the first launch no timestamp exists, so the current time is stored and the first
        // backup request waits a full interval: now + 12 h is not earlier than now.
        if (sharedPref.getLong("backup_agent", 0) == 0) {
            sharedPref.edit().putLong("backup_agent", Calendar.getInstance().getTimeInMillis()).commit();
        }
        // 43200000 ms is 12 hours, so with a timestamp stored at T, a launch at T+13h requests a
        // backup and moves the timestamp to the current time.
        if (sharedPref.getLong("backup_agent", 0) + 43200000L < calendar.getTimeInMillis()) {
            MyBackupAgent.requestBackup(MyApp.this);
            sharedPref.edit().putLong("backup_agent", Calendar.getInstance().getTimeInMillis()).commit();
        }


    }


}
