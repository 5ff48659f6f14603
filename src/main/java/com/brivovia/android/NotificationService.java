/*
 * Plays a list of audio URLs from an Android service that stays in the foreground with an ongoing
 * notification holding previous, play/pause, next and close buttons. Start intents drive it:
 * onStartCommand branches on the action string, copies the playlist from the bound Music client on
 * start-foreground, moves the "song" index in default SharedPreferences for prev and next, then
 * rebuilds the notification through showNotification, which also loads and asynchronously prepares
 * that track. The player's prepared listener starts playback and begins call-state listening, and
 * its completion listener sends an autonext intent back into onStartCommand. Every use of the
 * bound Music object, set through setCallbacks, is guarded by a null check. initMediaPlayer has to
 * run before showNotification, because showNotification resets the player that initMediaPlayer
 * creates.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NotificationService extends Service {
    /**
     * Null until initMediaPlayer runs, and set back to null after an unknown error, the
     * stop-foreground action or onDestroy release it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Set true the first time a track finishes preparing; pauseStream, resumeStream and the call
     * listener do nothing until then.
     */
    private boolean isServiceRunning = false;
    private final String LOG_TAG = "NotificationService";
    /**
     * The bound client whose play button, label, card, seek bar and adapter this service updates
     * directly.
     */
    private Music serviceCallbacks;
    private boolean isMusicPlaying=false;
    /**
     * Records that ringing paused playback, so that the idle state resumes only playback this
     * service itself paused.
     */
    private boolean pausedByCall = false;
    private final IBinder iBinder = new LocalBinder();
    Notification notification;
    boolean isPrepared=false;
    /**
     * Assigned in onStartCommand only when a non-null intent arrives; action_next, the error
     * listener and onDestroy read it.
     */
    private SharedPreferences sPref;
    public boolean isClick=false;
    public boolean isRepeat =false;
    public boolean isShuffle=false;
    public int kat =0;
    /**
     * Parallel lists indexed by the "song" preference; title and subtitle must be at least as long
     * as songsList for the lookups below to succeed.
     */
    public ArrayList<String> songsList = new ArrayList<>();
    public List<String> title = new ArrayList<>();
    public List<String> subtitle = new ArrayList<>();
    private PowerManager.WakeLock wakelock;
    private NotificationManager notificationManager;
    /**
     * Built by showNotification and reused by play_stop, which only changes the play button and
     * label on them.
     */
    RemoteViews collapsedView;
    RemoteViews expandedView;
    PendingIntent contentIntent;


    /**
     * Registered in onPrepared and unregistered in onDestroy.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Recorded only when playback is actually running, so a call that arrives while
                // paused does not cause a resume afterwards.
                pausedByCall = isServiceRunning && mediaPlayer != null && mediaPlayer.isPlaying();
                if (pausedByCall) play_stop();
            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                // play_stop toggles, so calling it while the player is stopped resumes playback.
                if (pausedByCall && mediaPlayer != null && !mediaPlayer.isPlaying()) play_stop();
                pausedByCall = false;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Toggles the player between playing and paused, mirrors the new state on both notification
     * layouts and the client's controls, then posts a rebuilt notification. Any exception, such as
     * a null player or views not yet built by showNotification, is swallowed and leaves the state
     * unchanged.
     */
    private void play_stop(){
        try{
            if(!mediaPlayer.isPlaying()){
                mediaPlayer.start();

                collapsedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_black_24dp);
                expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_black_24dp);
                collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.pause));
                expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.pause));

                if (serviceCallbacks != null) {
                    // Restarts the client's seek-bar updates, since they must run again once
                    // playback resumes.
                    serviceCallbacks.primarySeekBarProgressUpdater();
                    serviceCallbacks.play.setImageResource(R.drawable.ic_pause_black_24dp);
                    serviceCallbacks.playText.setText(R.string.pause);
                }
            } else{
                mediaPlayer.pause();
                collapsedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_black_24dp);
                expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_black_24dp);
                collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
                expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
                if (serviceCallbacks != null) {
                    serviceCallbacks.play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    serviceCallbacks.playText.setText(R.string.play);
                }
            }

            // Changes to the RemoteViews only reach the status bar when a notification is posted
            // again; startForeground with the same ID replaces the shown one.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setCustomContentView(collapsedView)

                    .setCustomBigContentView(expandedView)
                    .setSmallIcon(R.drawable.ic_audio)
                    .setContentIntent(contentIntent);

            // "channel1" is the channel created in onCreate and onStartCommand; setOnlyAlertOnce
            // keeps each toggle from alerting again.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                notificationBuilder.setChannelId("channel1");
                notificationBuilder.setOnlyAlertOnce(true);
            }
            notification = notificationBuilder.build();
            // Plain assignment replaces whatever flags the builder set, leaving only the ongoing
            // flag.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);

        }catch (Exception e){}

    }

    /**
     * Returned from onBind so that a client in the same process can call getService and use this
     * instance's fields and methods directly.
     */
    public class LocalBinder extends Binder {

        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    /** method for clients */

    public void pauseStream() {
        // Unlike play_stop, pauses without touching the notification or the client views; the
        // catch covers a null player.
        try {
            if (isServiceRunning && mediaPlayer.isPlaying()) {
                isMusicPlaying = false;
                mediaPlayer.pause();
            }
        }catch (Exception e){}
    }

    /**
     * Counterpart of pauseStream with the same guards and the same lack of view updates.
     */
    public void resumeStream() {
        try {
            if (isServiceRunning && !mediaPlayer.isPlaying()) {
                isMusicPlaying = true;
                mediaPlayer.start();
            }
        }catch (Exception e){}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * The start-foreground action reads the playlist from this object, so it should be set before
     * that intent arrives; passing null detaches the client.
     */
    public void setCallbacks(Music callbacks) {
        serviceCallbacks = callbacks;
    }


    /**
     * Rebuilds both notification layouts from scratch, wires their buttons to service intents,
     * loads and prepares the track at the "song" index, fills in its title and artist, and posts
     * the result as the foreground notification.
     */
    private void showNotification(){
        collapsedView = new RemoteViews(getPackageName(), R.layout.status_bar);
        expandedView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        // Supports below API level 21

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            // Before Lollipop the button icons are tinted white by invoking setColorFilter on the
            // image views through RemoteViews.
            collapsedView.setInt(R.id.status_bar_play, "setColorFilter", ContextCompat.getColor(this, R.color.white));
            collapsedView.setInt(R.id.status_bar_next, "setColorFilter", ContextCompat.getColor(this, R.color.white));
            collapsedView.setInt(R.id.status_bar_prev, "setColorFilter", ContextCompat.getColor(this, R.color.white));
            expandedView.setInt(R.id.status_bar_play, "setColorFilter", ContextCompat.getColor(this, R.color.white));
            expandedView.setInt(R.id.status_bar_next, "setColorFilter", ContextCompat.getColor(this, R.color.white));
            expandedView.setInt(R.id.status_bar_prev, "setColorFilter", ContextCompat.getColor(this, R.color.white));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        expandedView.setImageViewBitmap(R.id.status_bar_album_art, Constants.getDefaultAlbumArt(this));
        collapsedView.setImageViewBitmap(R.id.status_bar_album_art, Constants.getDefaultAlbumArt(this));


        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.com.brivovia.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // All PendingIntents here use request code 0 and no flags; the service ones stay distinct
        // only because their actions differ, since intent matching compares actions.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


        Intent previousIntent = new Intent(this, NotificationService.class);
        previousIntent.setAction("com.com.brivovia.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, NotificationService.class);
        playIntent.setAction("com.com.brivovia.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, NotificationService.class);
        nextIntent.setAction("com.com.brivovia.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.com.brivovia.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        collapsedView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // Each layout starts with the pause icon, which assumes the track about to be prepared
        // will start playing.
        collapsedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_black_24dp);
        // When offline, only a toast is shown and the player stays in whatever state
        // initMediaPlayer left it, yet the notification is still posted.
        if(isOnline()){
            try {
                // reset returns the player to the idle state, the only state in which
                // setDataSource is allowed.
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // For example, with "song" at 2 the third URL is loaded; an index outside the list
                // throws here, and the catch releases the player and leaves the field null.
                mediaPlayer.setDataSource(songsList.get(prefs.getInt("song",0)));

                // Returns at once; playback only begins when onPrepared runs.
                mediaPlayer.prepareAsync();
            }catch (Exception e){
                e.printStackTrace();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer=null;
            }
        }else{
            Toast.makeText(this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
        }
        expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_black_24dp);

        // While a new track is still preparing the player is not playing, so this first branch
        // keeps the pause icon; the play icon and label appear only if the player is already
        // running.
        int playIcon = R.drawable.ic_pause_black_24dp;
        try{
            if (!mediaPlayer.isPlaying()){
                collapsedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_black_24dp);
            } else{
                playIcon = R.drawable.ic_play_arrow_black_24dp;
                collapsedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_black_24dp);
                collapsedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
                expandedView.setTextViewText(R.id.status_bar_play_text, getString(R.string.play));
            }
            expandedView.setImageViewResource(R.id.status_bar_play, playIcon);}
        catch (Exception e){}
        // Each text lookup gets its own try so a missing title does not keep the artist, or the
        // other layout, from being filled.
        try {
            collapsedView.setTextViewText(R.id.status_bar_track_name, title.get(
                    prefs.getInt("song", 0)));
        }catch (Exception e){}
        try {
            expandedView.setTextViewText(R.id.status_bar_track_name, title.get(
                    prefs.getInt("song", 0)));
        }catch (Exception e){}
        try{
            collapsedView.setTextViewText(R.id.status_bar_artist_name, subtitle.get(
                    prefs.getInt("song", 0)));
        }catch (Exception e){}

        try{
            expandedView.setTextViewText(R.id.status_bar_artist_name, subtitle.get(
                    prefs.getInt("song", 0)));}catch (Exception e){}


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);


        notificationBuilder.setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setSmallIcon(R.drawable.ic_audio)
                .setContentIntent(contentIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationBuilder.setChannelId("channel1");
            notificationBuilder.setOnlyAlertOnce(true);
        }
        notification = notificationBuilder.build();
        // As in play_stop, this assignment leaves only the ongoing flag set.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }



    /**
     * Creates the MediaPlayer with its listeners, or stops and resets the existing one.
     */
     final void initMediaPlayer() {

        // Reusing an existing player keeps the listeners attached here; reset puts it back in the
        // idle state ready for a new data source.
        if (mediaPlayer == null) {


            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Call-state listening begins only once a track is ready, since before that
                    // there is no playback to pause.
                    TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (tmgr != null) {
                        tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                    isMusicPlaying =true;
                    isServiceRunning=true;
                    mediaPlayer.start();

                    if (serviceCallbacks != null){
                        serviceCallbacks.play.setImageResource(R.drawable.ic_pause_black_24dp);
                        serviceCallbacks.playText.setText(R.string.pause);
                        // Duration in milliseconds lets the client scale its seek bar to the
                        // track.
                        serviceCallbacks.mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
                    }
                    if(serviceCallbacks!=null){
                        serviceCallbacks.card.setVisibility(View.VISIBLE);
                        serviceCallbacks.primarySeekBarProgressUpdater();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // A server-died error only resets the player, which then stays idle until the
                    // next action; an unknown error replaces the player and prepares the current
                    // "song" again.
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            mp.reset();
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            mp.reset();
                            mp.release();
                            // Clearing the field makes initMediaPlayer build a fresh player with
                            // all four listeners instead of resetting the released one.
                            mediaPlayer=null;
                            initMediaPlayer();
                            try {
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.setDataSource(songsList.get(sPref.getInt("song", 0)));

                                mediaPlayer.prepareAsync();
                            } catch (IOException e){
                                e.printStackTrace();
                            }

                            break;
                    }
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // sends an autonext intent.
                    return false;
                }

            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Advancing goes through onStartCommand, so automatic advance follows the same
                    // path as the next button; on Oreo and later startForegroundService is used to
                    // start it.
                    Intent play = new Intent(NotificationService.this, NotificationService.class);
                    play.setAction("com.com.brivovia.action.autonext");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(play);
                    }else{
                        startService(play);
                    }

                    if(serviceCallbacks!=null)serviceCallbacks.adapter.notifyDataSetChanged();
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // percent is how much of the stream, from 0 to 100, has been buffered.
                    if(serviceCallbacks!=null)serviceCallbacks.seekBarProgress.setSecondaryProgress(percent);
                }
            });

        } else {
            // stop is called only while playing; reset works from the other states.
            if(mediaPlayer.isPlaying())mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

/**
 * Reports true when an active network exists and is connected or still connecting; no active
 * network yields null and so false.
 */
public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
        }


    /**
     * Creates the silent low-importance channel and, on Oreo and later, immediately enters the
     * foreground with a minimal notification, because a service started with
     * startForegroundService must call startForeground promptly; showNotification replaces it
     * later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = "description";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("channel1", name, importance);
            mChannel.setDescription(description);
            mChannel.setSound(null,null);

            notificationManager.createNotificationChannel(mChannel);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

            notificationBuilder.setChannelId("channel1");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_400)).setSmallIcon(R.drawable.ic_audio);

            Notification notification = notificationBuilder.build();
            startForeground(222222, notification);
        }




        // The partial wake lock keeps the CPU running while the screen is off; it is acquired once
        // per service instance and released in onDestroy.
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakelock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
        wakelock.acquire();
    }

    /**
     * Undoes what onCreate and onPrepared set up: stops call listening, releases the wake lock and
     * the player, and stores -1 as the "song" index.
     */
    @Override
        public void onDestroy() {
            Log.e("destroy","destroy");
            TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tmgr != null) tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            if (wakelock != null && wakelock.isHeld()) wakelock.release();
            if (mediaPlayer != null){
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                sPref.edit().putInt("song",-1).commit();
            }

            super.onDestroy();

        }

    /**
     * Picks the next "song" index and its title and subtitle, reloads through showNotification and
     * refreshes the client. auto is true only for track completion, so repeat never holds a button
     * press on the same track. With 5 songs, index 2 becomes 3 and index 4 wraps to 0. Any
     * exception, such as an empty list, is swallowed.
     */
    private void action_next(boolean auto){
        try {
            if (isShuffle) {
                Random rand = new Random();
                // The expression reduces to nextInt(size), a uniform index from 0 to size minus
                // one that can pick the current song again.
                int nxt = rand.nextInt((songsList.size() - 1) - 0 + 1) + 0;
                sPref.edit().putInt("song", nxt).commit();
                sPref.edit().putString("title_song", title.get(nxt)).commit();
                sPref.edit().putString("subtitle_song", subtitle.get(nxt)).commit();
            } else if (auto && isRepeat) {
                // repeat: the current song stays selected
            } else if (sPref.getInt("song", 0) < songsList.size() - 1) {
                // commit writes synchronously, so each following getInt already sees the
                // incremented index.
                sPref.edit().putInt("song",sPref.getInt("song", 0) + 1).commit();
                sPref.edit().putString("title_song", title.get(sPref.getInt("song", 0))).commit();
                sPref.edit().putString("subtitle_song", subtitle.get(sPref.getInt("song", 0))).commit();

            } else {
                sPref.edit().putInt("song",0).commit();
                sPref.edit().putString("title_song", title.get(0)).commit();
                sPref.edit().putString("subtitle_song", subtitle.get(0)).commit();

            }
            // showNotification loads whatever index "song" holds now, so in the repeat case the
            // same track is prepared again from the start.
            showNotification();
            if(serviceCallbacks!=null)serviceCallbacks.adapter.notifyDataSetChanged();
            if(serviceCallbacks!=null)serviceCallbacks.reload_text(sPref.getString("title_song", "title"),
                    sPref.getString("subtitle_song", "subtitle"));

        } catch(Exception  ignore){}

    }
        /**
         * Handles every start request by its action string; sPref is set here before any branch
         * that reads it runs.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {


            notificationManager = (NotificationManager)  getSystemService(NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                String description = "description";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("channel1", name, importance);
                mChannel.setDescription(description);
                mChannel.setSound(null,null);
                notificationManager.createNotificationChannel(mChannel);
            }
        if (intent != null) {
            stopService(new Intent(this, NotificationService2.class));
            sPref = PreferenceManager.getDefaultSharedPreferences(this);


            // The start action does nothing beyond the channel and preference setup above.
            if (intent.getAction().equals("com.com.brivovia.action.start"));
            else if (intent.getAction().equals("com.com.brivovia.action.startforeground")) {
                if (serviceCallbacks != null){
                    // These fields now refer to the client's own list objects rather than copies,
                    // so later changes the client makes are seen here.
                    songsList = serviceCallbacks.songsList;
                    title = serviceCallbacks.title;
                    subtitle = serviceCallbacks.subtitle;
                    kat=serviceCallbacks.kat;
                }

                // The player must exist before showNotification resets and loads it.
                initMediaPlayer();

                showNotification();

            } else if (intent.getAction().equals("com.com.brivovia.action.prev")) {
                initMediaPlayer();
                if (isShuffle) {
                    Random rand = new Random();
                    int nxt = rand.nextInt((songsList.size() - 1) - 0 + 1) + 0;
                    sPref.edit().putInt("song",nxt).commit();
                    sPref.edit().putString("title_song", title.get(nxt)).commit();
                    sPref.edit().putString("subtitle_song", subtitle.get(nxt)).commit();

                } else if (!songsList.isEmpty()) {
                    // Index 0 or below wraps to the last song: with 5 songs, 0 becomes 4, as does
                    // the -1 left by a stop.
                    if (sPref.getInt("song", 0) <= 0) {
                        sPref.edit().putString("title_song", title.get(songsList.size() - 1)).commit();
                        sPref.edit().putString("subtitle_song", subtitle.get(songsList.size() - 1)).commit();
                        sPref.edit().putInt("song",songsList.size() - 1).commit();

                    } else {
                        sPref.edit().putInt("song",sPref.getInt("song", 0) - 1).commit();
                        sPref.edit().putString("title_song", title.get(sPref.getInt("song", 0))).commit();
                        sPref.edit().putString("subtitle_song", subtitle.get(sPref.getInt("song", 0))).commit();

                    }
                }
                showNotification();
                if(serviceCallbacks!=null)serviceCallbacks.adapter.notifyDataSetChanged();
                if(serviceCallbacks!=null)serviceCallbacks.reload_text(sPref.getString("title_song", "title"),
                        sPref.getString("subtitle_song", "subtitle"));
            } else if (intent.getAction().equals("com.com.brivovia.action.play")) {
                // A manual toggle clears pausedByCall, so the end of a call does not toggle
                // playback again.
                pausedByCall = false;
                play_stop();
            }
            else if (intent.getAction().equals("com.com.brivovia.action.autonext")){
                initMediaPlayer();

                action_next(true);
            }
            else if (intent.getAction().equals("com.com.brivovia.action.next")){
                initMediaPlayer();
                action_next(false);
            }
            else if (intent.getAction().equals("com.com.brivovia.action.stopforeground")) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");


                    // stopSelf only requests the stop, so the player is released right here;
                    // onDestroy then finds it null and skips its own release.
                    stopForeground(true);
                    stopSelf();
                if (mediaPlayer != null){
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    sPref.edit().putInt("song",-1).commit();
                }

            }}
        else{
                // A null intent stops the service without touching the player.
                stopForeground(true);
                stopSelf();
            }
            // If the system kills the service, it restarts it and redelivers the last intent.
            return Service.START_REDELIVER_INTENT;
        }



}
