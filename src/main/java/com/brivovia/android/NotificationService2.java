/*
 * Plays a list of audio URLs in a foreground service and mirrors the current track in a custom
 * notification whose buttons send prev, play, next and stop actions back to this same service. A
 * startforeground intent takes the track arrays from ReadStory's static fields, then
 * setupMediaPlayer creates or resets the shared static MediaPlayer. showNotification then loads
 * the URL at the index stored under "song_sk" in the default SharedPreferences, calls prepareAsync
 * and reposts the notification; playback begins in the prepared listener. prev and action_next
 * move that stored index with wrap-around, skipping empty URLs, and tell a bound client through
 * ServiceCallbacks.doSomething(0). When a track ends, the completion listener sends an autonext
 * intent back through onStartCommand.
 */
package com.brivovia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;

public class NotificationService2 extends Service {


    /**
     * Static, so it outlives any one service instance; the stop action and onDestroy release it
     * and set it to null, and setupMediaPlayer recreates it on demand.
     */
    public static MediaPlayer mediaPlayer = null;

    /**
     * Gates the write of the buffering percentage to ReadStory.buffer in the buffering listener.
     */
    static boolean logEnabled = true;
    static boolean debugFlag;

    /**
     * Stream URLs indexed by the song_sk preference; entries equal to "" are skipped by prev and
     * action_next.
     */
    public static String[] songsList;
    /**
     * Indexed in parallel with songsList, so both arrays must be at least as long as the largest
     * song_sk value.
     */
    public static String[] title;
    /**
     * Indexed by kat, not by track, so every track shows the same second line.
     */
    public static String[] subtitle;
    public static int kat;
    /**
     * When true, an autonext replays the current index instead of advancing it.
     */
    public static boolean isRepeat;
    private SharedPreferences sPref;
    public static boolean isClick;

    private final IBinder binder = new LocalBinder();
    /**
     * Set through setCallbacks and may be null; every call site checks it first.
     */
    private ServiceCallbacks serviceCallbacks;

    /**
     * The notification, both views and contentIntent are rebuilt by showNotification; the play
     * action only edits and reposts them, so before any showNotification the null access lands in
     * the surrounding catch and nothing is posted.
     */
    Notification notification;
    RemoteViews collapsedView;
    RemoteViews expandedView;
    PendingIntent contentIntent;
    private NotificationManager notificationManager;

    private final String LOG_TAG = "NotificationService";
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy only if still held.
     */
    private PowerManager.WakeLock wakelock;
    /**
     * Registered lazily on the first buffering update and unregistered in onDestroy.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Takes a wake lock so playback continues with the screen off, and on API 26 and later posts a
     * placeholder foreground notification at once, because a service started with
     * startForegroundService must call startForeground promptly. Id 33333 is used by every
     * startForeground call here, so later calls replace this placeholder.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakelock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
        wakelock.acquire();

        notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance and a null sound keep every repost of the notification silent.
            NotificationChannel channel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            channel.setDescription("description");
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.support.v4.app.NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
            notification.setChannelId("channel1");
            notification.setOnlyAlertOnce(true);
            notification.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_400));
            notification.setSmallIcon(R.drawable.ic_audio);
            startForeground(33333, notification.build());
        }


    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Dispatches on the intent action; every path returns START_REDELIVER_INTENT. Only the
     * startforeground, next and show actions reach the shared showNotification call at the end.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String ACTION_PLAY = "com.com.brivovia.action.play";
        final String ACTION_PREV = "com.com.brivovia.action.prev";
        final String ACTION_NEXT = "com.com.brivovia.action.next";
        final String ACTION_STOP = "com.com.brivovia.action.stopforeground";

        // Creating a channel whose id already exists does not duplicate it, so repeating this on
        // every command is harmless.
        notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            channel.setDescription("description");
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }

        if (intent != null) {
            sPref = PreferenceManager.getDefaultSharedPreferences(this);

            // Stops both sibling services before any action is handled, so only this service is
            // left running them down.
            this.stopService(new Intent(this, NotificationService.class));
            this.stopService(new Intent(this, NotificationService3.class));

            if (intent.getAction().equals("com.com.brivovia.action.startforeground")) {

                // These are references to ReadStory's arrays, not copies, so later changes there
                // are seen here.
                songsList = ReadStory.songslist;
                title = ReadStory.title;
                subtitle = ReadStory.author;
                kat = ReadStory.kat;

                // No early return, so control continues to showNotification, which loads and
                // prepares the current track.
                setupMediaPlayer();

            } else if (intent.getAction().equals(ACTION_PREV)) {

                Log.i(LOG_TAG, "Clicked Previous");
                // Stops and resets the player before prev moves the index; prev calls
                // showNotification itself, which is why this branch returns early.
                setupMediaPlayer();

                prev();
                if (this.serviceCallbacks != null) {
                    this.serviceCallbacks.doSomething(0);
                }

                return Service.START_REDELIVER_INTENT;
            } else if (intent.getAction().equals(ACTION_PLAY)) {
                // Toggles play and pause without changing the data source, then swaps the icon and
                // label to match the new state and reposts the existing views.
                try {

                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        collapsedView.setImageViewResource(R.id.status_bar_play,
                                R.drawable.ic_pause_black_24dp);

                        expandedView.setImageViewResource(R.id.status_bar_play,
                                R.drawable.ic_pause_black_24dp);
                        collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.pause));
                        expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.pause));

                    } else {
                        mediaPlayer.pause();
                        collapsedView.setImageViewResource(R.id.status_bar_play,
                                R.drawable.ic_play_arrow_black_24dp);

                        expandedView.setImageViewResource(R.id.status_bar_play,
                                R.drawable.ic_play_arrow_black_24dp);
                        collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
                        expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));

                    }

                    // Only below API 21 are the icons tinted white and the texts recolored; newer
                    // versions keep the layout's own colors.
                    if (Build.VERSION.SDK_INT < 21) {
                        collapsedView.setInt(R.id.status_bar_play, "setColorFilter", Color.WHITE);
                        expandedView.setInt(R.id.status_bar_play, "setColorFilter", Color.WHITE);

                        collapsedView.setInt(R.id.status_bar_next, "setColorFilter", Color.WHITE);
                        expandedView.setInt(R.id.status_bar_next, "setColorFilter", Color.WHITE);

                        collapsedView.setInt(R.id.status_bar_prev, "setColorFilter", Color.WHITE);
                        expandedView.setInt(R.id.status_bar_prev, "setColorFilter", Color.WHITE);

                        collapsedView.setTextColor(R.id.status_bar_track_name, Color.WHITE);
                        expandedView.setTextColor(R.id.status_bar_track_name, Color.WHITE);

                        collapsedView.setTextColor(R.id.status_bar_artist_name, Color.parseColor("#BDBDBD"));
                        expandedView.setTextColor(R.id.status_bar_artist_name, Color.parseColor("#BDBDBD"));
                    }

                    NotificationCompat.Builder b = new NotificationCompat.Builder(this);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        b.setChannelId("channel1");
                        b.setOnlyAlertOnce(true);
                    }

                    notification = b.setCustomContentView(collapsedView)
                            .setCustomBigContentView(expandedView)
                            .setSmallIcon(R.drawable.ic_audio)
                            .setContentIntent(contentIntent).build();

                    // Assignment replaces every flag the builder set with only the ongoing flag,
                    // so the notification cannot be swiped away.
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    notification.icon = R.drawable.ic_audio;

                    startForeground(33333, notification);

                } catch (Exception ignored) {
                }
                return Service.START_REDELIVER_INTENT;
            } else if (intent.getAction().equals("com.com.brivovia.action.autonext")) {

                // Sent by the completion listener; passing true lets action_next honor isRepeat.
                setupMediaPlayer();

                action_next(true);

                return Service.START_REDELIVER_INTENT;
            } else if (intent.getAction().equals(ACTION_NEXT)) {

                // Passing false always advances; this branch then falls through to the
                // showNotification call below, after action_next has already called it once.
                setupMediaPlayer();

                action_next(false);
            } else if (intent.getAction().equals(ACTION_STOP)) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");

                // stopSelf only requests the stop and onDestroy runs later, so the player is
                // released here first; onDestroy then finds it null and skips its own release.
                stopForeground(true);
                stopSelf();

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;

                    // commit writes synchronously, so the stored index is already updated when the
                    // callback below reads it.
                    sPref.edit().putInt("song_sk", -1).commit();

                    if (this.serviceCallbacks != null) {
                        this.serviceCallbacks.doSomething(0);
                    }
                }
                return Service.START_REDELIVER_INTENT;
            } else if (intent.getAction().equals("com.com.brivovia.action.show")) {
                // only rebuilds the notification below
            } else if (intent.getAction().equals("com.com.brivovia.action.hide")) {

                // Removes the notification and stops the service but leaves the player alone;
                // onDestroy releases it afterwards.
                stopForeground(true);
                stopSelf();

                return Service.START_REDELIVER_INTENT;
            } else {
                // Any other action is ignored.
                return Service.START_REDELIVER_INTENT;
            }

            showNotification();

        }

        return Service.START_REDELIVER_INTENT;
    }


    /**
     * Releases the player, resets song_sk, unregisters the phone listener and drops the wake lock,
     * so nothing keeps running once the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            sPref.edit().putInt("song_sk", -1).commit();
        }

        if (phoneStateListener != null) {
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                // LISTEN_NONE removes the listener from the telephony service.
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneStateListener = null;
        }

        if (wakelock != null && wakelock.isHeld()) {
            wakelock.release();
        }

    }

    /**
     * Advances song_sk by one with wrap-around; for example, with three tracks index 0 becomes 1,
     * and index 2 fails the check against length - 1 = 2 and becomes 0. An autonext with isRepeat
     * set only calls showNotification, which reloads the same URL and so restarts the track.
     */
    private void action_next(boolean autonext) {

        if (autonext) {
            if (isRepeat) {
                showNotification();

                return;
            }
        }

        if (sPref.getInt("song_sk", 0) < (songsList.length - 1)) {

            // Each put is committed on its own and the index is read back afterwards, so the title
            // lookup below uses the updated value.
            sPref.edit().putInt("song_sk", sPref.getInt("song_sk", 0) + 1).commit();

            sPref.edit().putString("title_song_sk", title[sPref.getInt("song_sk", 0)]).commit();
            sPref.edit().putString("subtitle_song_sk", subtitle[kat]).commit();
        } else {

            sPref.edit().putInt("song_sk", 0).commit();

            sPref.edit().putString("title_song_sk", title[sPref.getInt("song_sk", 0)]).commit();
            sPref.edit().putString("subtitle_song_sk", subtitle[kat]).commit();
        }

        // Empty URLs are skipped by recursing with false, so isRepeat is not checked again while
        // skipping.
        if (songsList[sPref.getInt("song_sk", 0)].equals("")) {
            action_next(false);
        } else {
            showNotification();
        }

        // Tells a bound client that the track changed, after the index and titles have been
        // stored.
        if (this.serviceCallbacks != null) {
            this.serviceCallbacks.doSomething(0);
        }

    }

    /**
     * Performs the same play and pause toggle and repost as the play branch of onStartCommand,
     * using the views left by the last showNotification; any exception is swallowed.
     */
    private void play_stop() {
        try {

            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                collapsedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_pause_black_24dp);

                expandedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_pause_black_24dp);
                collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.pause));
                expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.pause));

            } else {
                mediaPlayer.pause();
                collapsedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_play_arrow_black_24dp);

                expandedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_play_arrow_black_24dp);
                collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
                expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));

            }

            if (Build.VERSION.SDK_INT < 21) {
                collapsedView.setInt(R.id.status_bar_play, "setColorFilter", Color.WHITE);
                expandedView.setInt(R.id.status_bar_play, "setColorFilter", Color.WHITE);

                collapsedView.setInt(R.id.status_bar_next, "setColorFilter", Color.WHITE);
                expandedView.setInt(R.id.status_bar_next, "setColorFilter", Color.WHITE);

                collapsedView.setInt(R.id.status_bar_prev, "setColorFilter", Color.WHITE);
                expandedView.setInt(R.id.status_bar_prev, "setColorFilter", Color.WHITE);

                collapsedView.setTextColor(R.id.status_bar_track_name, Color.WHITE);
                expandedView.setTextColor(R.id.status_bar_track_name, Color.WHITE);

                collapsedView.setTextColor(R.id.status_bar_artist_name, Color.parseColor("#BDBDBD"));
                expandedView.setTextColor(R.id.status_bar_artist_name, Color.parseColor("#BDBDBD"));
            }

            NotificationCompat.Builder b = new NotificationCompat.Builder(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b.setChannelId("channel1");
                b.setOnlyAlertOnce(true);
            }

            notification = b.setCustomContentView(collapsedView)
                    .setCustomBigContentView(expandedView)
                    .setSmallIcon(R.drawable.ic_audio)
                    .setContentIntent(contentIntent).build();

            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.drawable.ic_audio;

            startForeground(33333, notification);

        } catch (Exception ignored) {
        }
    }

    /**
     * Steps song_sk back by one and wraps from 0 to the last index, repeating while the URL there
     * is empty; for example, with four tracks and index 0 it stores title[3] and index 3, and if
     * songsList[3] is "" the loop moves on to 2.
     */
    private void prev() {

        do {
            if (sPref.getInt("song_sk", 0) > 0) {

                sPref.edit().putInt("song_sk", sPref.getInt("song_sk", 0) - 1).commit();
                sPref.edit().putString("title_song_sk", title[sPref.getInt("song_sk", 0)]).commit();
                sPref.edit().putString("subtitle_song_sk", subtitle[kat]).commit();

            } else {

                // The wrap branch writes the title before the index, reading it directly from
                // length - 1 instead of from the stored preference.
                sPref.edit().putString("title_song_sk", title[songsList.length - 1]).commit();
                sPref.edit().putString("subtitle_song_sk", subtitle[kat]).commit();

                sPref.edit().putInt("song_sk", songsList.length - 1).commit();
            }
        } while (songsList[sPref.getInt("song_sk", 0)].equals(""));

        showNotification();
    }

    /**
     * Builds fresh collapsed and expanded views, wires their buttons, loads and prepares the URL
     * at song_sk when online, and reposts the notification under id 33333. It expects a player
     * from setupMediaPlayer; if mediaPlayer is null, the null access is caught in the try blocks.
     */
    private void showNotification() {

        final String ACTION_PLAY = "com.com.brivovia.action.play";
        final String ACTION_PREV = "com.com.brivovia.action.prev";
        final String ACTION_NEXT = "com.com.brivovia.action.next";
        final String ACTION_STOP = "com.com.brivovia.action.stopforeground";

        collapsedView = new RemoteViews(getPackageName(),
                R.layout.status_bar);

        expandedView = new RemoteViews(getPackageName(),
                R.layout.status_bar_expanded);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        expandedView.setImageViewBitmap(R.id.status_bar_album_art,
                Constants
                        .getDefaultAlbumArt(this));

        collapsedView.setImageViewBitmap(R.id.status_bar_album_art,
                Constants
                        .getDefaultAlbumArt(this));

        // Create notification default intent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.com.brivovia.action.story");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is shared by every PendingIntent here; the four service intents still
        // stay distinct because their actions differ, and the action is part of Intent equality
        // for PendingIntent matching.
        contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Create notification buttons intents
        Intent prevIntent = new Intent(this, NotificationService2.class);
        prevIntent.setAction(ACTION_PREV);
        PendingIntent pendingPrevIntent = PendingIntent.getService(this, 0,
                prevIntent, 0);

        Intent playIntent = new Intent(this, NotificationService2.class);
        playIntent.setAction(ACTION_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, NotificationService2.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent pendingNextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent stopIntent = new Intent(this, NotificationService2.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_play,
                pendingPlayIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_play,
                pendingPlayIntent);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_next,
                pendingNextIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_next,
                pendingNextIntent);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_prev,
                pendingPrevIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_prev,
                pendingPrevIntent);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_collapse,
                pendingStopIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_collapse,
                pendingStopIntent);

        collapsedView.setImageViewResource(R.id.status_bar_play,
                R.drawable.ic_pause_black_24dp);

        // Offline, the player is not reset and keeps its current source and state; only a toast is
        // shown.
        if (isOnline()) {
            try {
                // reset returns the player to idle so a new data source can be set; playback
                // starts later in the prepared listener.
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(songsList[settings.getInt("song_sk", 0)]);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
        }

        expandedView.setImageViewResource(R.id.status_bar_play,
                R.drawable.ic_pause_black_24dp);

        try {
            // Right after reset and prepareAsync the player is not playing, so the pause icon is
            // shown in advance of onPrepared starting it. The play icon appears only when the
            // offline path left a playing player untouched, for example a show action while
            // offline.
            if (!mediaPlayer.isPlaying()) {
                collapsedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_pause_black_24dp);
                expandedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_pause_black_24dp);
            } else {

                collapsedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_play_arrow_black_24dp);
                expandedView.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_play_arrow_black_24dp);
                collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
                expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
            }
        } catch (Exception ignored) {
        }

        // Track name comes from title at the stored index; the second line always comes from
        // subtitle[kat].
        collapsedView.setTextViewText(R.id.status_bar_track_name,
                title[settings.getInt("song_sk", 0)]);
        expandedView.setTextViewText(R.id.status_bar_track_name,
                title[settings.getInt("song_sk", 0)]);
        collapsedView.setTextViewText(R.id.status_bar_artist_name,
                subtitle[kat]);
        expandedView.setTextViewText(R.id.status_bar_artist_name,
                subtitle[kat]);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setChannelId("channel1");
            b.setOnlyAlertOnce(true);
        }

        notification = b.setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setSmallIcon(R.drawable.ic_audio)
                .setContentIntent(contentIntent).build();

        // Overwrites the builder's flags with the ongoing flag alone and sets contentIntent again
        // directly on the built notification.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = contentIntent;

        // Reusing id 33333 updates the existing foreground notification instead of adding a second
        // one.
        startForeground(33333, notification);

    }

    /**
     * Returned from onBind; gives clients in the same process the service itself.
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a client in the same process reach this instance, for example to call setCallbacks.
         */
        public NotificationService2 getService() {
            return NotificationService2.this;
        }
    }


    /**
     * Setup MediaPlayer to handle audio
     */
    final void setupMediaPlayer() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    // Starts as soon as preparation finishes and publishes the duration in
                    // milliseconds to ReadStory.
                    mp.start();

                    // gets the song length in milliseconds from URL
                    ReadStory.mediaFileLengthInMilliseconds = mp
                            .getDuration();

                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    // A server-died error only resets the player, leaving it idle with no source;
                    // an unknown error rebuilds the player and reloads the current index.
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        mp.reset();

                    } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        mp.reset();
                        mp.release();
                        mediaPlayer = null;

                        // mediaPlayer is null at this point, so setupMediaPlayer builds a new
                        // player with its listeners.
                        setupMediaPlayer();

                        try {
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(
                                    songsList[sPref.getInt("song_sk", 0)]);
                            mediaPlayer.prepareAsync();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    // Returning false marks the error as unhandled, which MediaPlayer follows by
                    // calling the completion listener, so an autonext may also be sent.
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // Routes the next track through onStartCommand instead of calling action_next
                    // directly, so the sibling services are stopped and the player is reset first.
                    Intent service = new Intent(NotificationService2.this, NotificationService2.class);
                    service.setAction("com.com.brivovia.action.autonext");

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        // On API 26 and later a foreground-service start is needed;
                        // showNotification then calls startForeground again.
                        startForegroundService(service);
                    } else {
                        startService(service);
                    }

                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    try {
                        // Only written when logEnabled is set; any exception from the write is
                        // ignored.
                        if (logEnabled) ReadStory.buffer = percent;
                    } catch (Exception ignored) {
                    }

                    // The null check registers the listener only once, on the first buffering
                    // update; onDestroy unregisters it.
                    if (phoneStateListener == null) {
                        phoneStateListener = new PhoneStateListener() {
                            @Override
                            public void onCallStateChanged(int state, String incomingNumber) {
                                super.onCallStateChanged(state, incomingNumber);
                            }
                        };

                        TelephonyManager mgr = (TelephonyManager) getSystemService((Context.TELEPHONY_SERVICE));
                        if (mgr != null) {
                            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        }
                    }
                }
            });

        } else {
            // Stopping first and then resetting brings the player to idle from either the playing
            // or the paused state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();

        }

    }

    /**
     * Returns true when an active network is connected or connecting; no active network gives null
     * and so false.
     */
    public boolean isOnline() {
        ConnectivityManager
                cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Passing null stops further doSomething calls, since every call site checks for null.
     */
    public void setCallbacks(ServiceCallbacks callbacks) {
        this.serviceCallbacks = callbacks;
    }

}
