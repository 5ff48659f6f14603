/*
 * Plays the stored playlist one track at a time through a single MediaPlayer. Each play request,
 * from onStartCommand or from the broadcast, reloads both the list and the index from StorageUtil,
 * so callers must store them before they trigger playback. play() resets the player and prepares
 * it asynchronously, and onPrepared starts it. onCompletion picks the next index, stores it back
 * and plays again, so the stored index always follows the playing track. A bound client registered
 * with setCallbacks is told each time a track is chosen and again when it starts.
 */
package com.brivovia.android.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivovia.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Streams the playlist that MusicFragment stored with StorageUtil. Starting the service plays the
 * stored index; the broadcast com.brivovia.android.audioplayer.PlayNewAudio plays the index stored
 * since. At the end of a track it repeats it (isRepeat), picks a random one (isShuffle) or goes on
 * to the next, and keeps the preferences song, title_song and subtitle_song on the playing track.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The receiver reads the index from storage rather than from the intent, so a sender stores it
     * with StorageUtil before it broadcasts.
     */
    public static final String ACTION_PLAY_NEW_AUDIO = "com.brivovia.android.audioplayer.PlayNewAudio";

    private final IBinder iBinder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    /**
     * False from each reset until onPrepared, so getDuration never asks an unprepared player for
     * its length.
     */
    private boolean prepared = false;
    private ArrayList<Audio> audioList = new ArrayList<>();
    /**
     * -1 means no track, and play() then does nothing.
     */
    private int audioIndex = -1;
    private ServiceCallbacksMusic serviceCallbacks;

    public boolean isShuffle = false;
    public boolean isRepeat = false;
    /** Index in R.array.music_title of the category of the track playing. */
    public int categoryIndex = 0;

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playStored();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Registered here and unregistered in onDestroy, so the two stay paired for the service's
        // life.
        registerReceiver(playNewAudio, new IntentFilter(ACTION_PLAY_NEW_AUDIO));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playStored();
        // The system does not restart the service after it kills it; playback resumes only on a
        // new start or broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public void setCallbacks(ServiceCallbacksMusic callbacks) {
        serviceCallbacks = callbacks;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /** Length of the prepared track in ms, 0 while none is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Both values are read fresh on every call, so a list changed in MusicFragment takes effect on
     * the next request.
     */
    private void playStored() {
        StorageUtil storage = new StorageUtil(this);
        audioList = storage.loadAudio();
        audioIndex = storage.loadAudioIndex();
        play();
    }

    private void play() {
        // Also covers the -1 default and an empty list; the player is left as it was.
        if (audioIndex < 0 || audioIndex >= audioList.size()) return;
        Audio audio = audioList.get(audioIndex);
        // indexOf gives -1 when the album is not one of the titles, and Math.max turns that into
        // category 0.
        categoryIndex = Math.max(0, Arrays.asList(getResources().getStringArray(R.array.music_title)).indexOf(audio.getAlbum()));
        // commit writes synchronously, so a callback that reads these preferences right afterwards
        // sees the new track.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("song", audioIndex)
                .putString("title_song", audio.getTitle()).putString("subtitle_song", audio.getAlbum()).commit();
        prepared = false;
        // setDataSource is only valid on an idle player, so the reset must come first.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(audio.getData());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // The error is logged, prepared stays false, and the callback below still runs.
            Log.e("MediaPlayerService", "cannot play " + audio.getData(), e);
        }
        // Runs before preparation ends; onPrepared notifies a second time once the track actually
        // starts.
        if (serviceCallbacks != null) serviceCallbacks.doSomethingMusic();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        if (serviceCallbacks != null) serviceCallbacks.doSomethingMusic();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Prevents a zero bound for nextInt and a modulo by zero.
        if (audioList.isEmpty()) return;
        // Shuffle takes precedence over repeat; repeat alone keeps the index; otherwise the index
        // wraps, e.g. index 4 of 5 tracks becomes (4 + 1) % 5 = 0.
        if (isShuffle) {
            audioIndex = new Random().nextInt(audioList.size());
        } else if (!isRepeat) {
            audioIndex = (audioIndex + 1) % audioList.size();
        }
        new StorageUtil(this).storeAudioIndex(audioIndex);
        play();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MediaPlayerService", "error " + what + "/" + extra);
        prepared = false;
        mp.reset();
        // Returning true marks the error as handled, so onCompletion is not called and playback
        // stops instead of moving on.
        return true;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(playNewAudio);
        mediaPlayer.release();
        super.onDestroy();
    }
}
