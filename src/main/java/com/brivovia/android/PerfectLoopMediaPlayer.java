/*
 * Loops one audio source without a gap by keeping two MediaPlayer instances. The current one plays
 * while the next is prepared on the same source and chained with setNextMediaPlayer, so the
 * platform starts it the moment the current one ends. On completion the listener promotes the next
 * player, builds a fresh follower and releases the finished one. The source is either a raw
 * resource or a file path, and a non-null mPath selects the path variants. Volume is read from the
 * progress preference whenever a player is created or promoted.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

public class PerfectLoopMediaPlayer {

    private Context mContext = null;
    private int mResId = 0;
    /**
     * Only one source is set per instance. mPath stays null for raw resources, which is what
     * onCompletion checks.
     */
    private String mPath = null;



    /**
     * mCurrentPlayer is the audible player, and mNextPlayer is prepared and queued behind it.
     */
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
private SharedPreferences prefs;
    private static final String TAG =
            PerfectLoopMediaPlayer.class.getCanonicalName();

    /**
     * Starts the first player as soon as asynchronous preparation ends, then prepares its
     * follower. On IOException the trace is printed and the object is still returned, possibly
     * without playback.
     */
    private PerfectLoopMediaPlayer(Context context, int resId) {


        mContext = context;
        mResId = resId;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            AssetFileDescriptor afd;
            afd = mContext.getResources().openRawResourceFd(mResId);
            mCurrentPlayer = new MediaPlayer();
            // Same curve as the service, so progress 90 gives a gain of 0.5.
            final float volume = (float) (1 - (Math.log(100 - prefs.getInt("progress", 50)) / Math.log(100)));
            mCurrentPlayer.setVolume(volume, volume);
            mCurrentPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
            );
            // The descriptor may be closed once setDataSource returns, because the player keeps
            // its own reference.
            afd.close();

            mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mCurrentPlayer.start();
                }
            });
            // prepareAsync returns at once, and playback begins in onPrepared.
            mCurrentPlayer.prepareAsync();

            createNextMediaPlayerRaw();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path-based counterpart of the raw-resource constructor, with the same
     * start-then-prepare-follower order.
     */
    private PerfectLoopMediaPlayer(Context context, String path) {

        mContext = context;
        mPath = path;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        try {
            mCurrentPlayer = new MediaPlayer();
            final float volume = (float) (1 - (Math.log(100 - prefs.getInt("progress", 50)) / Math.log(100)));
            mCurrentPlayer.setVolume(volume, volume);
            mCurrentPlayer.setDataSource(mPath);
            mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mCurrentPlayer.start();
                }
            });
            mCurrentPlayer.prepareAsync();


            createNextMediaPlayerPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static PerfectLoopMediaPlayer create(Context context, int resId) {

        return new PerfectLoopMediaPlayer(context, resId);
    }

    public static PerfectLoopMediaPlayer create(Context context, String path) {

        return new PerfectLoopMediaPlayer(context, path);
    }

    /**
     * Prepares a follower for the path asynchronously. When it is ready it is rewound, queued
     * behind the current player, and the completion listener is attached.
     */
    private void createNextMediaPlayerPath() {

        mNextPlayer = new MediaPlayer();
        try {

            mNextPlayer.setDataSource(mPath);
            final float volume = (float) (1 - (Math.log(100 - prefs.getInt("progress", 50)) / Math.log(100)));
            mNextPlayer.setVolume(volume, volume);
            mNextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mNextPlayer.seekTo(0);
                    // The completion listener is attached only here, so the swap in onCompletion
                    // happens only after a follower has been queued.
                    mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
                    mCurrentPlayer.setOnCompletionListener(onCompletionListener);
                }
            });
            mNextPlayer.prepareAsync();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new descriptor each time because the previous one was closed after use.
     */
    private void createNextMediaPlayerRaw() {

        AssetFileDescriptor afd;
        afd = mContext.getResources().openRawResourceFd(mResId);


        mNextPlayer = new MediaPlayer();
        try {


            mNextPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
            );
            afd.close();

            final float volume = (float) (1 - (Math.log(100 - prefs.getInt("progress", 50)) / Math.log(100)));
            mNextPlayer.setVolume(volume, volume);

            mNextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mNextPlayer.seekTo(0);
                    mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
                    mCurrentPlayer.setOnCompletionListener(onCompletionListener);

                }
            });
            mNextPlayer.prepareAsync();



        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports false when no current player exists.
     */
    public boolean isPlaying() {

        if(mCurrentPlayer != null)
            return mCurrentPlayer.isPlaying();

        return false;
    }

    // Swaps in the prepared next player and prepares a new one, so playback loops without a gap
    private final MediaPlayer.OnCompletionListener onCompletionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The order is: promote the follower, apply the current volume, queue a new follower,
            // and only then release the finished player passed in, which is the old current one.
            mCurrentPlayer = mNextPlayer;
            final float volume = (float) (1 - (Math.log(100 - prefs.getInt("progress", 50)) / Math.log(100)));
            mCurrentPlayer.setVolume(volume, volume);
            if (mPath != null) {
                createNextMediaPlayerPath();
            } else {
                createNextMediaPlayerRaw();
            }
            mediaPlayer.release();
        }
    };

    /**
     * Pauses only a playing current player; otherwise it just logs.
     */
    public void pause() {

        if(mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
            Log.d(TAG, "pause()");
            mCurrentPlayer.pause();
        } else {
            Log.d(TAG, "pause() | mCurrentPlayer is NULL or not playing");
        }
    }

    /**
     * Releases both players but leaves the fields pointing at them.
     */
    public void release() {

        Log.d(TAG, "release()");

        if(mCurrentPlayer != null) {
            mCurrentPlayer.release();
        }

        if(mNextPlayer != null) {
            mNextPlayer.release();
        }
    }

    /**
     * Resets only the current player; the queued follower is untouched.
     */
    public void reset() {

        if(mCurrentPlayer != null) {
            Log.d(TAG, "reset()");
            mCurrentPlayer.reset();
        } else {
            Log.d(TAG, "reset() | mCurrentPlayer is NULL");
        }
    }

    public void setAudioStreamType(int streamtype) {

        if(mCurrentPlayer != null) {
            mCurrentPlayer.setAudioStreamType(streamtype);
        } else {
            Log.d(TAG, "setAudioStreamType() | mCurrentPlayer is NULL");
        }
    }

    /**
     * Affects only the current player. The follower and any promoted player take their gain from
     * the progress preference instead.
     */
    public void setVolume(float leftVolume, float rightVolume) {

        if(mCurrentPlayer != null) {
            mCurrentPlayer.setVolume(leftVolume, rightVolume);
        } else {
            Log.d(TAG, "setVolume()");
        }
    }

    public void setWakeMode(Context context, int mode) {

        if(mCurrentPlayer != null) {
            mCurrentPlayer.setWakeMode(context, mode);
            Log.d(TAG, "setWakeMode() | ");
        } else {
            Log.d(TAG, "setWakeMode() | mCurrentPlayer is NULL");
        }
    }

    public void start() {

        if(mCurrentPlayer != null) {
            Log.d(TAG, "start()");
            mCurrentPlayer.start();
        } else {
            Log.d(TAG, "start() | mCurrentPlayer is NULL");
        }
    }

    /**
     * Stops only a playing current player; otherwise it just logs.
     */
    public void stop() {

        if(mCurrentPlayer != null && mCurrentPlayer.isPlaying()) {
            Log.d(TAG, "stop()");
            mCurrentPlayer.stop();
        } else {
            Log.d(TAG, "stop() | mCurrentPlayer is NULL or not playing");
        }
    }

}
