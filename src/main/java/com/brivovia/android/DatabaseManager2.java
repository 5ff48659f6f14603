/*
 * Keeps a second singleton apart from DatabaseManager's own, with its own static instance and
 * typed factory methods; the open/close counting is inherited, so each openDatabase() call still
 * needs a matching closeDatabase() call.
 */
package com.brivovia.android;

/**
 * The shared connection to the bookmarks database (bookmarks.db), kept like {@link DatabaseManager}.
 */
public class DatabaseManager2 extends DatabaseManager {
    private static DatabaseManager2 instance;

    private DatabaseManager2(DbBookmark helper) {
        super(helper);
    }

    public static synchronized void initializeInstance(DbBookmark helper) {
        if (instance == null) instance = new DatabaseManager2(helper);
    }

    public static synchronized DatabaseManager2 getInstance() {
        if (instance == null) throw new IllegalStateException("call initializeInstance() first");
        return instance;
    }
}
