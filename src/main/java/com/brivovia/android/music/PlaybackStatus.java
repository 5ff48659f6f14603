/*
 * Two playback states: playing or paused.
 */
package com.brivovia.android.music;

public enum PlaybackStatus {
    PLAYING, PAUSED
}
