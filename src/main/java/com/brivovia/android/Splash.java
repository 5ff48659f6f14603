/*
 * Starts MainActivity and then finishes itself, so pressing Back on the main screen does not
 * return here.
 */
package com.brivovia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Splash extends Activity {
    private final int SPLASH_DISPLAY_LENGTH = 1000;

    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (intent.getData() != null) {
                intent.getData().toString().split("\\/share\\/");
            }
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
