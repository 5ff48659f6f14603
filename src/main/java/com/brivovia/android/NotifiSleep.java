/*
 * Shows or removes the ongoing sleep-timer notification for one baby, and the constructor does all
 * of the work. The baby's BABY row, found by UNIC_ID, supplies the numeric base for the ids and
 * the content text. When startValue is true it posts a notification with id base×10+2 carrying
 * pause/play and stop buttons; when it is false it cancels that id. Both buttons broadcast to
 * BreastfeedActionService with vid 14 and action codes 4 and 5, together with the ids string and
 * the baby id.
 */
package com.brivovia.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.brivovia.android.dialogs.Sleep;

import java.util.Calendar;

public class NotifiSleep {
    private final SQLiteDatabase database;
    Context context;
    String contentText;
    /**
     * Stays 0 if no BABY row matches bid, which makes the notification id 2 and the button request
     * codes 4 and 5.
     */
    int idBase;
    private DB db;

    public NotifiSleep(final Context context, long startTime, boolean startValue, String ids, int played, String bid) {
        this.context = context;

        NotificationCompat.Builder mBuilder = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Registers the same silent channel1 used by the breastfeed and stroll notifications;
        // channels are available only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("channel1", context.getString(R.string.app_name), importance);
            mChannel.setDescription("description");
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }

        DatabaseManager.initializeInstance(new DB((context)));
        database = DatabaseManager.getInstance().openDatabase();

        // The projection is null, so columns 0 and 1 follow the table's column order.
        Cursor cursor = database.query("BABY", null, "UNIC_ID=? ",
                new String[]{bid}, null, null, null, null);

        if (cursor.moveToFirst()) {
            idBase = cursor.getInt(0);
            contentText = cursor.getString(1);
        }
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();

        if (startValue) {
            Calendar currentDate = Calendar.getInstance();

            mBuilder = new NotificationCompat.Builder(context);

            // The +2 offset keeps this notification apart from the breastfeed one (base×10) and
            // the stroll one (base×10+3) for the same baby; the cancel branch repeats this value.
            int notificationId = idBase * 10 + 2;

            mBuilder.setSmallIcon(R.drawable.ic_stat_sleep);

            Intent resultIntent = new Intent(context, Sleep.class);
            Bundle bundle = new Bundle();
            bundle.putInt("vid", 10);
            bundle.putString("ids", "");
            resultIntent.putExtras(bundle);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            mBuilder.setContentText(contentText);
            mBuilder.setContentTitle(context.getString(R.string.sleep));
            mBuilder.setAutoCancel(false);

            Intent deleteIntent = new Intent(context, BreastfeedActionService.class);
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle bundlePause = new Bundle();
            bundlePause.putInt("vid", 14);
            bundlePause.putString("ids", ids);
            bundlePause.putInt("action", 4);
            bundlePause.putInt("play", played);
            bundlePause.putString("baby_id", bid);
            deleteIntent.putExtras(bundlePause);

            // Request codes +4 and +5 stay clear of the breastfeed buttons (+1 to +3) and the
            // stroll buttons (+6, +7), so FLAG_UPDATE_CURRENT never overwrites another button's
            // extras. For example, base 3 gives 34 and 35.
            PendingIntent pendingIntentPause = android.app.PendingIntent.getBroadcast(context, idBase * 10 + 4, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(played == 1 ? R.drawable.ic_pause_white : R.drawable.ic_play_white,
                    played == 1 ? context.getString(R.string.pause) : context.getString(R.string.play), pendingIntentPause);

            deleteIntent = new Intent(context, BreastfeedActionService.class);
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            bundlePause = new Bundle();
            bundlePause.putInt("vid", 14);
            bundlePause.putString("ids", ids);
            bundlePause.putInt("action", 5);
            bundlePause.putString("baby_id", bid);
            deleteIntent.putExtras(bundlePause);

            pendingIntentPause = android.app.PendingIntent.getBroadcast(context, idBase * 10 + 5, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_stop_white, context.getString(R.string.stop), pendingIntentPause);

            mBuilder.setOngoing(true);

            mBuilder.setColor(ContextCompat.getColor(context, R.color.md_indigo_400));

            // While running, the chronometer starts from now minus startTime, so startTime 600000
            // shows 10:00. While paused, the time is hidden and setUsesChronometer is never
            // called.
            if (played == 1)
                mBuilder.setShowWhen(true)
                        .setWhen(currentDate.getTimeInMillis() - startTime)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setUsesChronometer(startValue);
            else
                mBuilder.setShowWhen(false);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("channel1");
                mBuilder.setOnlyAlertOnce(true);
            }

            notificationManager.notify(notificationId, mBuilder.build());
        }
        else {
            // Must equal the notificationId used when the notification was posted.
            notificationManager.cancel(idBase * 10 + 2);
        }
    }
}
