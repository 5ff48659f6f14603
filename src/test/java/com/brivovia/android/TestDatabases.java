package com.brivovia.android;

import java.lang.reflect.Field;

/** DatabaseManager(2) keep the first helper for good: each test starts them anew on its own database. */
public final class TestDatabases {
    private TestDatabases() {
    }

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, DatabaseManager2.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
