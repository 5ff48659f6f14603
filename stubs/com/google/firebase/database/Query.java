// Stand-in for the Firebase Realtime Database client: a read of one location of the tree kept on
// this device, optionally only the children whose given child equals a value.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final Object equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String childKey) {
        return new Query(database, path, childKey, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value);
    }

    /** Reads the data once and hands it to the listener on the main thread, as the client does. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), select());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private Object select() {
        synchronized (database) {
            Object value = DataSnapshot.copy(database.get(path));
            if (orderByChild == null || !(value instanceof Map)) return value;
            Map<String, Object> matches = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderByChild) : null;
                if (equalTo == null || (child != null && equalTo.toString().equals(child.toString()))) {
                    matches.put((String) e.getKey(), e.getValue());
                }
            }
            return matches.isEmpty() ? null : matches;
        }
    }
}
