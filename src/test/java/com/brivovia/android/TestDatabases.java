package com.brivovia.android;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * DatabaseManager(2) keep the first helper for good, and FileProvider the first test's storage root:
 * each test starts them anew on its own database and storage.
 */
public final class TestDatabases {
    private TestDatabases() {
    }

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, DatabaseManager2.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
