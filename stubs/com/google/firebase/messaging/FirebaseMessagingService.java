// Stand-in for Firebase Cloud Messaging's receiving service (the served SDK needs AndroidX): a plain
// Service whose onMessageReceived the app overrides; with no push server nothing delivers to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
