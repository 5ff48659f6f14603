/*
 * Opens the separate bookmarks.db, whose onCreate makes LIKE_MUSIC, LIKE_POEM and LIKE_FORUM, each
 * in its own try block that ignores errors.
 */
package com.brivovia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbBookmark extends SQLiteOpenHelper {
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "bookmarks.db";

    Context context;

    public DbBookmark(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
        this.context=c;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        String query;
        try {
       query = "CREATE TABLE LIKE_MUSIC (id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, SUBTITLE TEXT, LINK TEXT);";
       db.execSQL(query);
        } catch (Exception e) {
        }
        try {
            query = "CREATE TABLE LIKE_POEM (id INTEGER PRIMARY KEY AUTOINCREMENT, KAT TEXT, POS INTEGER, DAT REAL, TITLE TEXT, CONTENT TEXT, LINK TEXT);";
            db.execSQL(query);
        } catch (Exception e) {
        }

    try {
        query = "CREATE TABLE LIKE_FORUM (id INTEGER PRIMARY KEY AUTOINCREMENT, KAT INTEGER, VID INTEGER, ID_POST INTEGER);";
        db.execSQL(query);
      } catch (Exception e) {
      }
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Turns off write-ahead logging each time a connection is opened.
        db.disableWriteAheadLogging();
    }
    /**
     * Empty, so a version change adds nothing; the three tables appear only when the database file
     * is first created.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
