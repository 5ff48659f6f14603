package com.brivovia.android.music;

import java.io.Serializable;

/**
 * One track of the lullaby player: its stream address (data), title and the category it belongs
 * to (album), as MusicFragment builds them from the music_N / music_N_url arrays.
 */
public class Audio implements Serializable {

    private String data;
    private String title;
    private String album;

    public Audio(String data, String title, String album) {
        this.data = data;
        this.title = title;
        this.album = album;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }
}
