/*
 * Registers two database files and the default shared preferences file with the platform key/value
 * backup service, each under its own key, which restore uses to match data back to its helper.
 * requestBackup lets other code, such as MyApp, mark data as changed. onBackup and onRestore log
 * and then delegate to the helper base class, which runs each registered helper.
 */
package com.brivovia.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper {

    public MyBackupAgent() {
        super();
    }

    public static void requestBackup(Context c){
        Log.e("req","req_backup");
        // dataChanged only flags the package. The backup service decides when onBackup actually
        // runs.
        BackupManager m = new BackupManager(c);
        m.dataChanged();
    }
    @Override
    public void onBackup (ParcelFileDescriptor oldState,
                          BackupDataOutput data,
                          ParcelFileDescriptor newState)
            throws IOException{
        Log.e("backup","backup");
        super.onBackup(oldState,data,newState);
    }
    @Override
    public void onCreate () {
        Log.e("onCreate","onCreate");
        String dbname = "brivovia.db";
        // FileBackupHelper paths are relative to the app's files directory, so "../databases/"
        // reaches the sibling databases directory where the database files live.
        addHelper ("brivovia.db", new FileBackupHelper(this,
                "../databases/"+dbname));
        String dbname2 = "bookmarks.db";
        addHelper ("bookmarks.db", new FileBackupHelper(this,
                "../databases/"+dbname2));
        PreferenceManager.getDefaultSharedPreferences(this);
        // The package name plus "_preferences" is the file name the default SharedPreferences
        // uses, so this backs up the same values that PreferenceManager reads and writes.
        addHelper ("prefs",new SharedPreferencesBackupHelper(this
                , getPackageName()+"_preferences"));
    }
    @Override
    public void onRestore(BackupDataInput data,
                          int appVersionCode,
                          ParcelFileDescriptor newState)
            throws IOException{
        Log.e("restore","restore");
        // The base class routes each restored entity to the helper registered under the same key
        // in onCreate.
        super.onRestore(data,appVersionCode, newState);

    }
}
