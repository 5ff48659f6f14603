/*
 * Plays one looping background sound as a foreground service while holding a partial wake lock,
 * with the sound, volume and timer read from default SharedPreferences. onCreate sets up the
 * notification channel, an initial foreground notification and the wake lock. onStartCommand
 * handles two actions. The play action restarts a PerfectLoopMediaPlayer, shows a chronometer
 * notification, records the start time and schedules a ReciverZvuki alarm. The stop-foreground
 * action tears that down. A PhoneStateListener pauses and resumes the player around incoming
 * calls, guarded by the static isServiceRunning flag, and bound clients reach the instance through
 * LocalBinder.
 */
package com.brivovia.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivovia.android.notifi.ReciverZvuki;

import java.util.Calendar;

public class NotificationService3 extends Service {
    /**
     * The current loop player. A play intent releases and replaces it, and the stop-foreground
     * action releases it and sets it to null.
     */
    PerfectLoopMediaPlayer mediaPlayer;
    /**
     * The flags are static, so they are shared across instances and outlive one service object.
     * Play sets both true and stop-foreground sets both false.
     */
    public static boolean isServiceRunning = false;
    private static boolean isMusicPlaying = false;
    private final String logTag = "myLogs";
    private NotificationManager notificationManager;
    // Pauses the sound while the phone rings and resumes it once the call state is idle again
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only RINGING and IDLE are handled. OFFHOOK changes nothing, so an answered call
            // stays paused until hang-up reports IDLE again.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                pauseStream();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                resumeStream();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    private SharedPreferences sp;

    /**
     * Sleep-timer lengths in milliseconds, picked by the min_pos preference. Index 3 is 30 * 60 *
     * 1000 = 1,800,000 ms, and the largest, 720 minutes, is 43,200,000 ms, well inside int range.
     */
    int[] timerIntervalsMillis = new int[]{
            5 * (60 * 1000),
            10 * (60 * 1000),
            15 * (60 * 1000),
            30 * (60 * 1000),
            45 * (60 * 1000),
            60 * (60 * 1000),
            120 * (60 * 1000),
            180 * (60 * 1000),
            240 * (60 * 1000),
            360 * (60 * 1000),
            720 * (60 * 1000),
    };

    /**
     * The detailed notification, alarm and call listener in onStartCommand are set up only while
     * this is false.
     */
    boolean foregroundShown = false;
    public boolean stop = false;

    private PowerManager.WakeLock wakelock;
    /**
     * Indexed by the zvuki_pos preference, the same index that picks the notification text from
     * R.array.white_noise, so both lists have to stay in the same order. An index past the end
     * throws ArrayIndexOutOfBoundsException.
     */
    int[] soundResIds = new int[]{R.raw.vacuum, R.raw.fen, R.raw.song_2, R.raw.fan, R.raw.washing, R.raw.train, R.raw.car, R.raw.shh1,
            R.raw.heart, R.raw.embro, R.raw.shhh2, R.raw.fireplace, R.raw.song_2, R.raw.stream, R.raw.sea};
    public boolean action = true;
    /**
     * Builds the same ongoing chronometer notification as the play path, with white_noise[x] as
     * its text and a tap that opens MainActivity with action white_noise, then puts the service in
     * the foreground with it. x has to be a valid index into that string array.
     */
    private void someTask(int x) {

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("white_noise");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
        String[] white_noise = getResources().getStringArray(R.array.white_noise);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.white_noise)) .setContentText(white_noise[x]);
            ;
            builder.setContentIntent(pendingIntent);
            builder.setColor(ContextCompat.getColor(this, R.color.md_indigo_400)).
                    setSmallIcon(R.drawable.ic_stat_white_noise)
                    .setShowWhen(true)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setUsesChronometer(true);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("channel1");
                builder.setOnlyAlertOnce(true);
            }
            Notification notification = builder.build();

            // Every startForeground call uses id 44444, so each one replaces the single
            // notification rather than adding another.
            startForeground(44444, notification);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a LocalBinder, whose getService hands the caller this instance directly.
        return iBinder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist before any notification tagged channel1 is posted on API 26+.
        // Low importance and a null sound keep it silent.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            channel.setDescription("description");
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }
        // On API 26+ the service goes foreground at once with a bare notification, which the play
        // action later replaces under the same id.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder
                    builder
                    = new NotificationCompat.Builder(this);
            builder.setChannelId("channel1");
                    builder.setOnlyAlertOnce(true);
            builder.setColor(ContextCompat.getColor(this, R.color.md_indigo_400)).
                    setSmallIcon(R.drawable.ic_stat_white_noise);
            Notification notification = builder.build();
            startForeground(44444, notification);
        }

        PowerManager powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is held from creation
        // until onDestroy.
        this.wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.getClass().getCanonicalName());
        this.wakelock.acquire();

    }

    @Override
    public void onDestroy() {
        Log.e("destroy", "destroy");
        // Unregisters the call listener. Any exception here is ignored, so teardown still reaches
        // the wake lock.
        try{
            TelephonyManager telephonyManager=((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            if(telephonyManager !=null)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        catch(Exception e){}

        // Releasing a wake lock that is not held throws, which the isHeld check avoids.
        if (wakelock != null && wakelock.isHeld())
            wakelock.release();
        super.onDestroy();


    }
    int selectedSoundPos = 0;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(logTag, "onStartCommand");

sp = PreferenceManager
        .getDefaultSharedPreferences(this);
        // zvuki_pos picks the sound and defaults to 0 when unset.
        selectedSoundPos = sp.getInt("zvuki_pos", 0);
        if (intent != null) {
            // Every non-null intent first stops NotificationService2, whatever action it carries.
            stopService(new Intent(this, NotificationService2.class));
            if (intent.getAction().equals("com.com.brivovia.action.play")) {
                // The old player is released before a new one is made, so repeated play requests
                // do not leave two loops running.
                if (mediaPlayer != null)
                    mediaPlayer.release();

                mediaPlayer = PerfectLoopMediaPlayer.create(this, soundResIds[sp.getInt("zvuki_pos", 0)]);
                // Maps progress onto a logarithmic gain. Progress 90 gives 1 - log(10)/log(100) =
                // 0.5, the default 50 gives about 0.15, 0 gives 0 and 99 gives 1.
                final float volume = (float) (1 - (Math.log(100 - sp.getInt("progress", 50)) / Math.log(100)));
                mediaPlayer.setVolume(volume, volume);
                stop = false;

                if(foregroundShown==false){
                  int x =  sp.getInt("zvuki_pos", 0);
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.setAction("white_noise");
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            notificationIntent, 0);
                    String[] white_noise = getResources().getStringArray(R.array.white_noise);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.white_noise)) .setContentText(white_noise[x]);
                    ;
                    builder.setContentIntent(pendingIntent);
                    builder.setColor(ContextCompat.getColor(this, R.color.md_indigo_400)).
                            setSmallIcon(R.drawable.ic_stat_white_noise)
                            .setShowWhen(true)
                            .setWhen(Calendar.getInstance().getTimeInMillis())
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setUsesChronometer(true);
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        builder.setChannelId("channel1");
                        builder.setOnlyAlertOnce(true);
                    }
                    Notification notification = builder.build();

                    startForeground(44444, notification);

                    AlarmManager alarmManager = (AlarmManager) this.getSystemService(this.ALARM_SERVICE);
                    Intent intent2 = new Intent(this, ReciverZvuki.class);
                    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 66666666, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                    Calendar calendar = Calendar.getInstance();

                    final SharedPreferences.Editor ed = sp.edit();

                    // commit writes synchronously, so start_zv is stored before the alarm is
                    // scheduled.
                    ed.putLong("start_zv", calendar.getTimeInMillis());
                    ed.commit();

                    sp = PreferenceManager
                            .getDefaultSharedPreferences(this);

                    // RTC_WAKEUP fires even while the device sleeps, and with min_pos 3 it goes
                    // off 1,800,000 ms from now. The fixed request code plus FLAG_UPDATE_CURRENT
                    // yield one PendingIntent, so a later schedule replaces the earlier alarm.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + timerIntervalsMillis[sp.getInt("min_pos", 0)], pendingIntent2);

                    action = true;
                    // Call-state tracking starts with playback and is undone in onDestroy.
                    TelephonyManager telephonyManager=((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                    if(telephonyManager !=null)
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
                    // These are set on every play intent, even when the notification block above
                    // was skipped.
                    isMusicPlaying = true;
                    isServiceRunning = true;

            }  else if(intent.getAction().equals("com.com.brivovia.action.stopforeground")){

                // The player is stopped, released and cleared, so the next play builds a fresh
                // one.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                stop = true;
                sp.edit().putBoolean("zvuki", false).commit();
                stopSelf();
                // The true argument also removes the ongoing notification.
                stopForeground(true);

                isMusicPlaying = false;
                isServiceRunning = false;

            }

        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so its action runs again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Acts only while isServiceRunning is true, and any exception, such as from a null player, is
     * caught, so nothing propagates to the listener callback.
     */
    public void pauseStream() {
        try{
            if(isServiceRunning==true)
                mediaPlayer.pause();
        }
        catch(Exception e){}
    }

    /**
     * Same guard and exception handling as pauseStream, restarting the current player.
     */
    public void resumeStream() {
        try{
            if(isServiceRunning==true)
                mediaPlayer.start();
        }
        catch(Exception e){}
    }
    // Создаем свойство класса для хранения полученной реализации
    private final IBinder iBinder = new LocalBinder();
    /**
     * Set by setCallbacks, and each call replaces the previous callback.
     */
    private Zvuki serviceCallbacks;
    // Создаем геттер для доступа ко всем public-методам Service
    public class LocalBinder extends Binder {
        /**
         * Returns the running service object itself, so a bound client in the same process can
         * call its public methods.
         */
        public NotificationService3 getService() {
            return NotificationService3.this;
        }
    }

    // Устанавливаем для Activity компонент-обработчик/callback для получения данных
    public void setCallbacks(Zvuki callbacks) {
        serviceCallbacks = callbacks;
    }

}
