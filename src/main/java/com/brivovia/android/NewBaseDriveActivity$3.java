/*
 * Dialog button listener that sets the "no_later" preference to true in the activity's shared
 * preferences, written at once with commit().
 */
package com.brivovia.android;

import android.content.DialogInterface;

class NewBaseDriveActivity$3 implements DialogInterface.OnClickListener {
    NewBaseDriveActivity activity;

    NewBaseDriveActivity$3(NewBaseDriveActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        ((NewBaseDriveActivity) activity).sp.edit().putBoolean("no_later", true).commit();

    }

}
