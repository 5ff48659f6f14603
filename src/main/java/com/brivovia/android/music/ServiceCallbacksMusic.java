/*
 * Callback that MusicFragment implements and registers with MediaPlayerService.
 */
package com.brivovia.android.music;

public interface ServiceCallbacksMusic {
    void doSomethingMusic();
}
