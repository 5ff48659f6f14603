package com.brivovia.android;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared connection to the app's database (brivovia.db): every caller opens and closes it, and
 * the connection is closed when the last caller has closed it.
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private final SQLiteOpenHelper helper;
    private int openCounter;
    private SQLiteDatabase database;

    DatabaseManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) instance = new DatabaseManager(helper);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) throw new IllegalStateException("call initializeInstance() first");
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (++openCounter == 1) database = helper.getWritableDatabase();
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCounter > 0 && --openCounter == 0) database.close();
    }
}
