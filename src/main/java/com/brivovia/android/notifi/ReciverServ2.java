/*
 * Turns a schedule alarm into a reminder notification for one SCHEDULE row. onReceive opens the
 * shared database, loads the row whose id comes as the int extra "id", and skips it when DEL is 1.
 * The name, color and icon come from the row itself when VID is 2, and otherwise from the LABEL
 * row it references. The start time comes from FROM_H and FROM_M, the H1 and H2 flags choose
 * vibration and sound, and a tap opens Splash.
 */
package com.brivovia.android.notifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import android.text.format.DateFormat;

import com.brivovia.android.DB;
import com.brivovia.android.DatabaseManager;
import com.brivovia.android.Helper;
import com.brivovia.android.R;
import com.brivovia.android.Splash;

import java.util.Calendar;
import java.util.Random;

public class ReciverServ2 extends BroadcastReceiver {
    private SharedPreferences prefs;
    private Bundle extras;
    private SQLiteDatabase database;
    private String time, time_format;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        extras = intent.getExtras();
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();

        // A broadcast without the "id" extra queries id 0, since getInt defaults to 0.
        Cursor c = database.query("SCHEDULE", null, "id=" + extras.getInt("id"), null, null, null, null);
        if (c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex("DEL")) != 1) {

                String label = "";
                int color = 0;
                int icon = 0;

                // The format follows the device's 12/24-hour setting, e.g. 19:05 shows as 19:05 or
                // as 07:05 PM.
                if (DateFormat.is24HourFormat(context))
                    time_format = "kk:mm";
                else
                    time_format = "hh:mm a";

                // VID 2 rows carry their own label text, color and icon; other rows store in LABEL
                // the UNIC_ID of a LABEL-table row that supplies NAME, COLOR and ICON.
                if (c.getInt(c.getColumnIndex("VID")) == 2) {
                    label = c.getString(c.getColumnIndex("LABEL"));
                    color = c.getInt(c.getColumnIndex("COLOR"));
                    icon = c.getInt(c.getColumnIndex("ICON"));
                } else {

                    Cursor c2 = database.query("LABEL",
                            null,
                            "UNIC_ID=?",
                            new String[]{c.getString(c.getColumnIndex("LABEL"))},
                            null,
                            null,
                            null);

                    // With no matching LABEL row, label stays blank and color and icon stay 0,
                    // which then select the first entries of Helper.color and Helper.icons_notifi.
                    if (c2.moveToFirst()) {
                        label = c2.getString(c2.getColumnIndex("NAME"));
                        color = c2.getInt(c2.getColumnIndex("COLOR"));
                        icon = c2.getInt(c2.getColumnIndex("ICON"));
                    }
                    c2.close();
                }

                // Only hour and minute are set on today's calendar, and only those two reach the
                // text.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("FROM_H")));
                calendar.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("FROM_M")));
                time = DateFormat.format(time_format, calendar).toString();

                int h1, h2;
                h1 = c.getInt(c.getColumnIndex("H1"));
                h2 = c.getInt(c.getColumnIndex("H2"));
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // On API 26 and above the channel decides alerting, not PRIORITY_HIGH. The silent
                // "channel1" is shared with the timers and an existing channel's importance can't
                // be raised, so each vibration/sound choice gets a channel of its own.
                String CHANNEL_ID = "schedule_" + h1 + h2;
                if (Build.VERSION.SDK_INT >= 26) {
                    CharSequence name = context.getString(R.string.reminders);
                    String description = "description";
                    // The channel id joins both flags, e.g. H1 = 1 and H2 = 0 give "schedule_10"
                    // at high importance with vibration on and sound removed, while 0 and 0 give
                    // "schedule_00" at low importance.
                    int importance = h1 == 1 || h2 == 1 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setDescription(description);
                    if (h2 != 1) mChannel.setSound(null, null);
                    mChannel.enableVibration(h1 == 1);
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                Intent intent2 = new Intent(context, Splash.class);
                intent2.setAction("data");
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent2, 0);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context)
                                .setColor(ContextCompat.getColor(context, Helper.color[color]))
                                .setContentTitle(label)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(pi)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setAutoCancel(true)
                                .setSmallIcon(Helper.icons_notifi[icon]);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(CHANNEL_ID);
                    builder.setOnlyAlertOnce(true);
                }

                // These builder settings govern alerting below API 26; from API 26 on, the channel
                // settings above do.
                if (h1 == 1) {
                    builder.setVibrate(new long[]{500, 500, 500, 500});
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
                if (h2 == 1) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }

                // The body is the start string followed by the formatted time; DESCR is used only
                // as the ticker.
                builder.setContentText(context.getString(R.string.start) + ": " + time).setTicker(c.getString(c.getColumnIndex("DESCR")));
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                int number = new Random().nextInt(1000);
                notificationManager.notify(number, builder.build());
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
