/*
 * Turns an alarm broadcast into a tap-to-open notification for one row of the MAIN table.
 * onReceive opens the shared database through DatabaseManager, loads the row whose id arrives as
 * the int extra "id", and skips it when DEL is 1. The row's VID picks the title string, the dialog
 * activity the notification opens, the accent color and the small icon, and the linked BABY row
 * supplies the body text. The cursor and the database are closed again at the end of onReceive.
 */
package com.brivovia.android.notifi;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.R;
import com.brivovia.android.dialogs.Bottle;
import com.brivovia.android.dialogs.Breastfeed;
import com.brivovia.android.dialogs.Nappy;
import com.brivovia.android.dialogs.Pump;
import com.brivovia.android.dialogs.Sleep;
import com.brivovia.android.dialogs.Solids;
import com.brivovia.android.dialogs.Symptoms;
import com.brivovia.android.dialogs.Temp;

import java.util.Random;

public class Notifi extends BroadcastReceiver {
    private SharedPreferences prefs;
    private Bundle extras;
    private SQLiteDatabase database;
    private int icon, color;
    /**
     * title, descr, icon and color are instance fields written during onReceive; descr is assigned
     * only when a BABY row matches, so otherwise it keeps whatever it held before, null on a fresh
     * receiver, and the notification then has no body text.
     */
    private String title, descr;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        extras = intent.getExtras();
        // Each openDatabase here is matched by the closeDatabase call at the end of onReceive.
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        Intent i = null;

        // Extras handed to whichever dialog activity the notification opens; every VID gets the
        // same fixed values.
        Bundle bundle = new Bundle();
        bundle.putBoolean("widget", true);
        bundle.putString("ids", "");
        bundle.putInt("vid", 5);
        bundle.putInt("id", 0);

        // extras.getInt returns 0 when the broadcast has no "id" extra, so such a broadcast looks
        // up id 0; the id is an int, so the concatenated selection holds only digits.
        Cursor c = database.query("MAIN", null, "id=" + extras.getInt("id"), null, null, null, null);
        if (c.moveToFirst()) {
            // Rows marked DEL = 1 produce no notification, but the cursor and database are still
            // closed below.
            if (c.getInt(c.getColumnIndex("DEL")) != 1) {
                String baby_id = c.getString(c.getColumnIndex("BABY_ID"));

                // VID mapping: 10 (Breastfeed), 11 (Bottle) and 12 (Solids) share title not1; 13
                // (Pump) uses not3, 14 (Sleep) not2, 15 (Nappy) not4, 5 (Symptoms) not5 and 6
                // (Temp) not6. Each branch sets the target activity, color resource and icon
                // together.
                if (c.getInt(c.getColumnIndex("VID")) == 10) {
                    title = context.getString(R.string.not1);
                    i = new Intent(context, Breastfeed.class);
                    color = R.color.md_amber_400;
                    icon = R.drawable.ic_stat_breast;
                } else if (c.getInt(c.getColumnIndex("VID")) == 11) {
                    title = context.getString(R.string.not1);
                    i = new Intent(context, Bottle.class);
                    color = R.color.md_light_blue_400;
                    icon = R.drawable.ic_stat_8;
                } else if (c.getInt(c.getColumnIndex("VID")) == 12) {
                    title = context.getString(R.string.not1);
                    i = new Intent(context, Solids.class);
                    color = R.color.md_light_green_400;
                    icon = R.drawable.ic_stat_32;
                } else if (c.getInt(c.getColumnIndex("VID")) == 13) {
                    title = context.getString(R.string.not3);
                    i = new Intent(context, Pump.class);
                    color = R.color.md_amber_400;
                    icon = R.drawable.ic_stat_12;
                } else if (c.getInt(c.getColumnIndex("VID")) == 14) {
                    title = context.getString(R.string.not2);
                    i = new Intent(context, Sleep.class);
                    color = R.color.md_indigo_400;
                    icon = R.drawable.ic_stat_sleep;
                } else if (c.getInt(c.getColumnIndex("VID")) == 15) {
                    title = context.getString(R.string.not4);
                    i = new Intent(context, Nappy.class);
                    color = R.color.md_deep_orange_400;
                    icon = R.drawable.ic_stat_1;
                } else if (c.getInt(c.getColumnIndex("VID")) == 5) {
                    title = context.getString(R.string.not5);
                    i = new Intent(context, Symptoms.class);
                    color = R.color.md_indigo_400;
                    icon = R.drawable.ic_stat_pill;
                } else if (c.getInt(c.getColumnIndex("VID")) == 6) {
                    title = context.getString(R.string.not6);
                    i = new Intent(context, Temp.class);
                    color = R.color.md_deep_orange_400;
                    icon = R.drawable.ic_stat_temp;
                }

                // BABY rows are matched by UNIC_ID against the MAIN row's BABY_ID, and column
                // index 1 of the first match becomes the notification text.
                Cursor c2 = database.query("BABY",
                        null,
                        "UNIC_ID=?",
                        new String[] {baby_id},
                        null,
                        null,
                        null);

                if (c2.moveToFirst()) {
                    descr = c2.getString(1);
                }
                c2.close();

                i.putExtras(bundle);

                // With request code 0, tapping the notification starts the chosen dialog activity
                // carrying the bundle built above.
                PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context)
                                .setColor(ContextCompat.getColor(context, color))
                                .setContentTitle(title)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(pi)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setAutoCancel(true)
                                .setSmallIcon(icon);

                builder.setVibrate(new long[]{500, 500, 500, 500});
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                // On API 26 and above the notification goes to "channel1", which this receiver
                // does not create; ReciverServ.showNotification registers it at low importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("channel1");
                    builder.setOnlyAlertOnce(true);
                }

                Log.e("nnnnvid", "vid=" + bundle.getInt("vid"));
                builder.setContentText(descr).setTicker(title);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The notification id is random in 0 to 999, so each alarm normally adds a new
                // notification, and one that draws the same number as a visible notification
                // replaces it.
                int n3 = new Random().nextInt(1000);
                notificationManager.notify(n3, builder.build());

            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
