/*
 * Handles incoming Firebase data messages in two ways, chosen by the "vid" field. A vid of "3" is
 * a sync signal and leads to an immediate SyncBroad broadcast through AlarmManager. That happens
 * only when the signal comes from another device, arrives at least 3 s after the previous one, the
 * device is online, sync is on, and premium or access is set. Any other vid shows a notification
 * unless the message's "email" equals the stored "drive" preference. sendNotification also records
 * the body as "last_mess".
 */
package com.brivovia.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.brivovia.android.sync.SyncBroad;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Both fields are reassigned on every sync message that passes all checks, so they only hold
     * the most recent alarm's objects.
     */
    private PendingIntent pendingIntent;
    private AlarmManager am;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages with an empty data map are not handled at all.
        if (remoteMessage.getData().size() > 0) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);

            if (remoteMessage.getData().get("vid").equals("3")) {
                String androidId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // A sync signal whose "device" equals this device's ANDROID_ID is skipped, so a
                // device does not react to its own change.
                if (!androidId.equals(remoteMessage.getData().get("device"))) {
                    // Example: with "sync_serv" at 10,000 ms, a message at 12,000 ms fails (13,000
                    // > 12,000) and one at 13,000 ms passes. The timestamp is written before the
                    // online and sync checks, so a signal rejected by those checks still starts a
                    // new 3 s window.
                    if (SP.getLong("sync_serv", 0) + 3000L <= Calendar.getInstance().getTimeInMillis()) {
                        SP.edit().putLong("sync_serv", Calendar.getInstance().getTimeInMillis()).commit();
                        if ((isDeviceOnline()) && SP.getBoolean("sync", false)) {
                            if (SP.getBoolean("premium", false) || SP.getBoolean("access", false)) {
                                am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(MyFirebaseMessagingService.this, SyncBroad.class);
                                // A fixed request code with FLAG_UPDATE_CURRENT reuses the same
                                // PendingIntent instead of creating a new one for each message.
                                // Setting the alarm at the current time with RTC_WAKEUP makes it
                                // fire right away and wake the device if needed.
                                pendingIntent = PendingIntent.getBroadcast(MyFirebaseMessagingService.this, 8888888, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                            }
                        }
                    }
                }
            } else {

                // A missing "drive" preference reads as "", so messages are suppressed only when
                // their "email" equals the stored value.
                if (!SP.getString("drive", "").equals(remoteMessage.getData().get("email"))) {

                    if (remoteMessage.getData() != null) {

                        sendNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"),
                                remoteMessage.getData().get("vid"), remoteMessage.getData().get("id_post"));
                    }

                }


            }

        }



    }


    /**
     * Does nothing when body is null. Otherwise it saves the body under "last_mess" and posts a
     * notification whose tap opens MainActivity with action "post" and the post id as an extra.
     */
    private void sendNotification(String body, String title, String vid, String idPost) {

        if (body != null) {
            PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this).edit().putString("last_mess", body).commit();
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK makes a tap replace any existing task with a fresh
            // MainActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("post");
            Bundle bundle = new Bundle();
            bundle.putString("id_post", idPost);
            intent.putExtras(bundle);
            Random randomGenerator = new Random();
            int index = randomGenerator.nextInt(100000);
            index = 787878;
            // With a constant request code and FLAG_UPDATE_CURRENT, each new notification
            // overwrites the extras of the previous PendingIntent, so only the latest id_post is
            // delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, index, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder;

            // From API 26 the notification is bound to channel "channel1". setOnlyAlertOnce keeps
            // updates to the same notification from sounding again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setContentTitle(title)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setContentText(Html.fromHtml(body))
                                .setStyle(new NotificationCompat.BigTextStyle().
                                        bigText(Html.fromHtml(body)))
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setChannelId("channel1")
                                .setOnlyAlertOnce(true);

            } else {
                notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setContentTitle(title)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setContentText(Html.fromHtml(body))
                                .setStyle(new NotificationCompat.BigTextStyle().
                                        bigText(Html.fromHtml(body)))
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent);
            }
            // vid "1" gets a green color and the question-answer icon. Every other vid gets amber
            // and the comment icon.
            if (vid.equals("1")) {
                notificationBuilder.setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.md_green_400)).setSmallIcon(R.drawable.ic_stat_ic_question_answer);
            } else {
                notificationBuilder.setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.md_amber_400)).setSmallIcon(R.drawable.ic_stat_comment);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Because the id is constant, each new notification replaces the one already shown
            // instead of stacking.
            notificationManager.notify(787878, notificationBuilder.build());

        }

    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }

    }


}
