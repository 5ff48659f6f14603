/*
 * Shows or removes the ongoing breastfeeding-timer notification for one baby, and the constructor
 * does all of the work. It first looks the baby up in the BABY table by UNIC_ID to get a numeric
 * base and the notification text. When startValue is true it posts a notification with id base×10
 * carrying pause/play, stop and switch-side buttons; when it is false it cancels that same id.
 * Each button is a broadcast PendingIntent to BreastfeedActionService whose extras carry action
 * code 1, 2 or 3, together with the ids string, the baby id and, where relevant, the play state
 * and side.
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

import com.brivovia.android.dialogs.Breastfeed;

import java.util.Calendar;

public class NotifiBreastfeed
{
    /**
     * Handle from the shared DatabaseManager, used only for the single BABY lookup; the manager
     * closes it again before any notification work starts.
     */
    private final SQLiteDatabase database;
    String contentText;
    /**
     * First column of the matching BABY row, and every notification id and request code here is
     * built from it as base×10 plus an offset. It stays 0 if no row matches, so the ids then fall
     * in 0–3.
     */
    int idBase;
    Context context;
    private DB db;

    public NotifiBreastfeed(final Context context, long startTime, boolean startValue, int sid, String ids, int played, String bid)
    {
        int icon = R.drawable.ic_stat_breast;
        NotificationCompat.Builder mBuilder = null;

        this.context = context;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; the silent, low-importance channel1 is shared
        // with the sleep and stroll notifications and is registered again on every construction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("channel1", context.getString(R.string.app_name), importance);
            notificationChannel.setDescription("yadda yadda");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        DatabaseManager.initializeInstance(new DB((context)));
        database = DatabaseManager.getInstance().openDatabase();

        // With a null projection the columns come back in table order, so indexes 0 and 1 depend
        // on that layout. If no row matches, contentText stays null and idBase stays 0.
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

            // Breastfeeding uses base×10 itself, sleep uses base×10+2 and stroll uses base×10+3,
            // so the three can be shown at once; the cancel branch below must use the same value.
            int notificationId = idBase * 10;

            mBuilder.setSmallIcon(icon);

            Intent resultIntent = new Intent(context, Breastfeed.class);
            Bundle bundle = new Bundle();
            bundle.putInt("vid", 10);
            bundle.putString("ids", "");
            resultIntent.putExtras(bundle);
            resultIntent.setAction("breast");

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            mBuilder.setContentText(contentText);

            mBuilder.setContentTitle(sid == 1 ? context.getString(R.string.left) : context.getString(R.string.right));
            mBuilder.setAutoCancel(false);

            Intent deleteIntent = new Intent(context, BreastfeedActionService.class);
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle bundlePause = new Bundle();
            bundlePause.putInt("vid", 10);
            bundlePause.putString("ids", ids);
            bundlePause.putString("baby_id", bid);
            bundlePause.putInt("action", 1);
            bundlePause.putInt("play", played);
            bundlePause.putInt("side", sid);
            deleteIntent.putExtras(bundlePause);

            // Each button gets its own request code (base 7 gives 71, 72 and 73) because intents
            // that differ only in extras count as equal, and a shared code would let
            // FLAG_UPDATE_CURRENT merge all the buttons into one PendingIntent carrying the last
            // extras.
            PendingIntent pendingIntentPause = android.app.PendingIntent.getBroadcast(context, idBase * 10 + 1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A played value of 1 is shown as running, so the button offers pause; any other value
            // offers play.
            mBuilder.addAction(played == 1 ? R.drawable.ic_pause_white : R.drawable.ic_play_white,
                    played == 1 ? context.getString(R.string.pause) : context.getString(R.string.play), pendingIntentPause);

            deleteIntent = new Intent(context, BreastfeedActionService.class);
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            bundlePause = new Bundle();
            bundlePause.putInt("vid", 10);
            bundlePause.putString("ids", ids);
            bundlePause.putInt("action", 2);
            bundlePause.putString("baby_id", bid);
            deleteIntent.putExtras(bundlePause);

            pendingIntentPause = android.app.PendingIntent.getBroadcast(context, idBase * 10 + 2, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_stop_white, context.getString(R.string.stop), pendingIntentPause);

            deleteIntent = new Intent(context, BreastfeedActionService.class);
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            bundlePause = new Bundle();
            bundlePause.putInt("vid", 10);
            bundlePause.putString("ids", ids);
            bundlePause.putInt("action", 3);
            bundlePause.putInt("side", sid);
            bundlePause.putString("baby_id", bid);
            deleteIntent.putExtras(bundlePause);

            pendingIntentPause = android.app.PendingIntent.getBroadcast(context, idBase * 10 + 3, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The switch button names the opposite side. Side 1 shows a left title with a right
            // button, and any other value shows the reverse.
            mBuilder.addAction(sid == 1 ? R.drawable.ic_right : R.drawable.ic_left, sid == 1 ? context.getString(R.string.right)
                    : context.getString(R.string.left), pendingIntentPause);

            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            mBuilder.setOngoing(true);

            mBuilder.setColor(ContextCompat.getColor(context, R.color.md_amber_400));

            // setWhen is set to now minus startTime, so the chronometer counts from a moment
            // startTime ms in the past; for example, startTime 90000 appears as 1:30. startValue
            // is always true inside this branch.
            if (played == 1) {
                mBuilder.setShowWhen(true)
                        .setWhen(currentDate.getTimeInMillis() - startTime)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setUsesChronometer(startValue);
            } else
                mBuilder.setShowWhen(false).setUsesChronometer(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("channel1");
                mBuilder.setOnlyAlertOnce(true);
            }

            notificationManager.notify(notificationId, mBuilder.build());
        } else {
            // Removes the notification posted under the same base×10 id.
            notificationManager.cancel(idBase * 10);
        }
    }
}
