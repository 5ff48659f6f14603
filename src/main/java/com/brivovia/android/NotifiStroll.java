/*
 * Shows or removes the ongoing stroll-timer notification for one baby, and the constructor does
 * all of the work. The baby's BABY row, looked up by UNIC_ID, provides the numeric base for the
 * ids and the content text. When startValue is true it posts a notification with id base×10+3
 * carrying pause/play and stop buttons; when it is false it cancels that id. Both buttons
 * broadcast to BreastfeedActionService with vid 16 and action codes 6 and 7, together with the ids
 * string and the baby id, and the tap intent opens the Stroll screen.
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

import com.brivovia.android.dialogs.Stroll;

import java.util.Calendar;

public class NotifiStroll {
    private final SQLiteDatabase database;
    Context context;
    String contentText;
    /**
     * Taken from column 0 of the BABY row and stays 0 when no row matches, in which case the
     * notification id becomes 3 and the request codes 6 and 7.
     */
    int idBase;
    private DB db;

    public NotifiStroll(final Context context, long startTime, boolean startValue, String ids, int played, String bid) {
        this.context = context;

        NotificationCompat.Builder mBuilder = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Registers the same silent channel1 shared with the breastfeed and sleep notifications;
        // channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("channel1", context.getString(R.string.app_name), importance);
            notificationChannel.setDescription("description");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        DatabaseManager.initializeInstance(new DB((context)));
        database = DatabaseManager.getInstance().openDatabase();

        // The projection is null, so indexes 0 and 1 rely on the table's column order. If no row
        // matches, the content text is null.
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

            // The +3 offset separates this notification from the breastfeed (base×10) and sleep
            // (base×10+2) notifications of the same baby; the cancel branch uses the same value.
            int notificationId = idBase * 10 + 3;

            mBuilder.setSmallIcon(R.drawable.ic_stat_stroll);

            Intent resultIntent = new Intent(context, Stroll.class);
            Bundle bundle = new Bundle();
            bundle.putInt("vid", 16);
            bundle.putString("ids", "");
            resultIntent.putExtras(bundle);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            mBuilder.setContentText(contentText);
            mBuilder.setContentTitle(context.getString(R.string.stroll));
            mBuilder.setAutoCancel(false);

            Intent deleteIntent = new Intent(context, BreastfeedActionService.class);
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle bundlePause = new Bundle();
            bundlePause.putInt("vid", 16);
            bundlePause.putString("ids", ids);
            bundlePause.putInt("action", 6);
            bundlePause.putInt("play", played);
            bundlePause.putString("baby_id", bid);
            deleteIntent.putExtras(bundlePause);

            // Request codes +6 and +7 do not overlap the breastfeed (+1 to +3) or sleep (+4, +5)
            // button codes, so each PendingIntent keeps its own extras under FLAG_UPDATE_CURRENT.
            // For example, base 5 gives 56 and 57.
            PendingIntent pendingIntentPause = android.app.PendingIntent.getBroadcast(context, idBase * 10 + 6, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(played == 1 ? R.drawable.ic_pause_white : R.drawable.ic_play_white,
                    played == 1 ? context.getString(R.string.pause) : context.getString(R.string.play), pendingIntentPause);

            deleteIntent = new Intent(context, BreastfeedActionService.class);
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            bundlePause = new Bundle();
            bundlePause.putInt("vid", 16);
            bundlePause.putString("ids", ids);
            bundlePause.putInt("action", 7);
            bundlePause.putString("baby_id", bid);
            deleteIntent.putExtras(bundlePause);

            pendingIntentPause = android.app.PendingIntent.getBroadcast(context, idBase * 10 + 7, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_stop_white, context.getString(R.string.stop), pendingIntentPause);

            // Public visibility lets the full content appear on the lock screen.
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setOngoing(true);

            mBuilder.setColor(ContextCompat.getColor(context, R.color.md_light_green_400));

            // The chronometer counts from now minus startTime, so startTime 45000 shows 0:45 when
            // posted. startValue is always true inside this branch, and the paused case only hides
            // the time.
            if (played == 1) {
                mBuilder.setShowWhen(true)
                        .setWhen(currentDate.getTimeInMillis() - startTime)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setUsesChronometer(startValue);
            } else
                mBuilder.setShowWhen(false);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("channel1");
                mBuilder.setOnlyAlertOnce(true);
            }

            notificationManager.notify(notificationId, mBuilder.build());
        }
        else {
            // Uses the same base×10+3 id as the posting branch, so the notification shown by an
            // earlier call is the one removed.
            notificationManager.cancel(idBase * 10 + 3);
        }
    }
}
