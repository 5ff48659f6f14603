// Stand-in for Firebase Cloud Messaging's topic API (the served SDK needs AndroidX): the device's
// topic subscriptions kept in this process; no push server is reached.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** The name may carry the "/topics/" prefix, as the app writes it; it is kept without it. */
    private static String name(String topic) {
        return topic.startsWith("/topics/") ? topic.substring(8) : topic;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(name(topic));
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(name(topic));
        return Tasks.forResult(null);
    }
}
