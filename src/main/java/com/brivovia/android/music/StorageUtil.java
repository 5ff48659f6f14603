/*
 * Keeps the playlist as Gson JSON and the track index in a private preferences file, so two
 * components can share them without holding references to each other.
 */
package com.brivovia.android.music;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The playlist and the index of the track to play, handed from MusicFragment to
 * MediaPlayerService through preferences of their own.
 */
public class StorageUtil {

    private final String STORAGE = "com.brivovia.android.audioplayer.STORAGE";
    private SharedPreferences preferences;

    public StorageUtil(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeAudio(ArrayList<Audio> arrayList) {
        // apply updates the in-memory preferences at once, so a load in the same process sees the
        // new list before the disk write finishes.
        preferences.edit().putString("audioArrayList", new Gson().toJson(arrayList)).apply();
    }

    public ArrayList<Audio> loadAudio() {
        String json = preferences.getString("audioArrayList", null);
        // With nothing stored, an empty list is returned, and the service then plays nothing.
        if (json == null) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<Audio>>() {
        }.getType());
    }

    public void storeAudioIndex(int index) {
        preferences.edit().putInt("audioIndex", index).apply();
    }

    public int loadAudioIndex() {
        // -1 when no index has been stored, which play() treats as no track.
        return preferences.getInt("audioIndex", -1);
    }
}
