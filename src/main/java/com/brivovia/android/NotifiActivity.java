/*
 * Builds or removes the ongoing notification for one baby's timed activity, all inside the
 * constructor. It looks up the baby's numeric id and name in the BABY table by unique id. When run
 * is true, it posts a notification whose play/pause and stop actions broadcast to
 * BreastfeedActionService; when run is false, it cancels that notification. The numeric id sets
 * the notification id and the action request codes, so each baby gets its own notification.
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

import com.brivovia.android.dialogs.OtherActiv;

import java.util.Calendar;

public class NotifiActivity {
    Context context;
    private DB db;
    private final SQLiteDatabase database;
    int babyId;
    String babyName;
    /**
     * Notification titles indexed by type, so type must be a valid index into the other_activ
     * array.
     */
    private final String[] arr_other;
    public NotifiActivity(Context mContext, long time, boolean run, String id, int play,String baby_unic,int type ) {
        context=mContext;
        arr_other = context.getResources().getStringArray(R.array.other_activ);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating an existing channel again does not change
        // its importance or sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("channel1", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("description");
            mChannel.setSound(null,null);
            notificationManager.createNotificationChannel(mChannel);
        }
        DatabaseManager.initializeInstance(new DB(context));
        database = DatabaseManager.getInstance().openDatabase();
        Cursor cr = database.query("BABY", null, "UNIC_ID=? ", new String[]{baby_unic}, null, null, null, null);
        // Reads the first two columns of BABY. If no row matches, babyId stays 0 and babyName
        // null, so the ids below become 4, 8 and 9.
        if (cr.moveToFirst()) {
            babyId = cr.getInt(0);
            babyName = cr.getString(1);
        }
        cr.close();
        // Closed before the notification is built, since only babyId and babyName are needed from
        // the database.
        DatabaseManager.getInstance().closeDatabase();
        if(run) {
            Calendar c = Calendar.getInstance();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.ic_stat_other);
            Intent resultIntent = new Intent(context, OtherActiv.class);
            Bundle args = new Bundle();
            args.putInt("vid", 18);
            args.putString("ids", "");
            resultIntent.putExtras(args);
            // Tapping opens OtherActiv with vid 18; FLAG_CANCEL_CURRENT replaces any earlier
            // pending intent with request code 0 for that intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                    resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setContentText(babyName);
            mBuilder.setContentTitle(arr_other[type]);
            mBuilder.setAutoCancel(false);
            Intent bs = new Intent(context, BreastfeedActionService.class);
            bs.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle b = new Bundle();
            b.putInt("vid", 18);
            b.putInt("vids", type);
            b.putString("ids", id);
            b.putInt("action", 8);
            b.putInt("play", play);
            b.putString("baby_id", baby_unic);
            bs.putExtras(b);
            // Request code babyId*10+8 keeps each baby's play/pause broadcast separate, e.g. 38
            // for baby 3; FLAG_UPDATE_CURRENT applies the new extras such as play.
            PendingIntent basketactiv = PendingIntent.getBroadcast(context, babyId * 10 + 8, bs,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Shows pause while play is 1 and play otherwise; the extras carry action 8.
            mBuilder.addAction((play == 1?R.drawable.ic_pause_white:R.drawable.ic_play_white), context.getString((play == 1?R.string.pause:R.string.play)),  basketactiv);
            Intent sa = new Intent(context, BreastfeedActionService.class);
            sa.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle sb = new Bundle();
            sb.putInt("vid", 18);
            sb.putInt("vids", type);
            sb.putString("ids", id);
            sb.putInt("action", 9);
            sb.putString("baby_id", baby_unic);
            sa.putExtras(sb);
            // The stop action uses babyId*10+9, e.g. 39 for baby 3, and carries action 9.
            PendingIntent stopactiv = PendingIntent.getBroadcast(context, babyId * 10 + 9, sa,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_stop_white, context.getString(R.string.stop), stopactiv);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setOngoing(true);
            mBuilder.setColor(ContextCompat.getColor(context, R.color.md_indigo_400));
            // While playing, the chronometer starts from now minus time, so time = 90000 ms
            // displays 1:30 and counts up; when paused, no time is shown.
            if(play==1) {
                mBuilder.setShowWhen(true).setWhen(c.getTimeInMillis() - time).setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX).setUsesChronometer(run);
            }else{
                mBuilder.setShowWhen(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("channel1");
                mBuilder.setOnlyAlertOnce(true);
            }
            // Id babyId*10+4, e.g. 34, matches the cancel below, so a later call with run false
            // removes this notification.
            notificationManager.notify(babyId * 10 + 4, mBuilder.build());
        }else {
            notificationManager.cancel(babyId * 10 + 4);
        }
    }
}
