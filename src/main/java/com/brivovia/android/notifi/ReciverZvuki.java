/*
 * Relays the broadcast to NotificationService3 with the "stopforeground" action and the saved
 * "pos" preference (0 when unset) as the "pos" extra.
 */
package com.brivovia.android.notifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brivovia.android.NotificationService3;

public class ReciverZvuki extends BroadcastReceiver {
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Intent intent1 = new Intent(context, NotificationService3.class);
        Bundle bundle = new Bundle();
        bundle.putInt("pos", prefs.getInt("pos", 0));
        intent1.putExtras(bundle);
        intent1.setAction("com.com.brivovia.action.stopforeground");
        // On API 26 and above the service is started through startForegroundService, which
        // requires it to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent1);
        } else
            context.startService(intent1);

    }
}
