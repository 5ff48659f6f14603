/*
 * An activity that only inflates the play_music layout on creation and adds no behaviour of its
 * own.
 */
package com.brivovia.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class PlayMusic extends AppCompatActivity {

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_music);

    }
}
