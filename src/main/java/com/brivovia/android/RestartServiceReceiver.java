/*
 * Turns a broadcast whose extras carry play=true into a play command for NotificationService3,
 * passing along the "pos" index. The service is started as a foreground service on Android 8.0 and
 * later and as a plain service before that.
 */
package com.brivovia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "RestartServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");

        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            // getBoolean yields false when "play" is absent, so such broadcasts are ignored.
            if (bundle.getBoolean("play") == true) {
                Intent playIntent1 = new Intent(context.getApplicationContext(), NotificationService3.class);
                playIntent1.setAction("com.com.brivovia.action.play");

                Bundle bundle1 = new Bundle();

                // A missing "pos" is forwarded as 0.
                bundle1.putInt("pos", bundle.getInt("pos"));
                playIntent1.putExtras(bundle1);

                // From API 26 on, a background receiver may start a service only with
                // startForegroundService, and that service must then call startForeground
                // promptly.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(playIntent1);
                } else {
                    context.startService(playIntent1);
                }
            }
        }
    }
}
