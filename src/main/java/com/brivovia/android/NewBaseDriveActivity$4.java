/*
 * Dialog button listener that checks for a connected network first. When online, it sets the
 * "no_later" preference and opens GoogleDrive with a "recover" extra of false. When offline, it
 * only shows a long toast and leaves the preference unchanged.
 */
package com.brivovia.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

class NewBaseDriveActivity$4 implements DialogInterface.OnClickListener {

    NewBaseDriveActivity activity;

    NewBaseDriveActivity$4(NewBaseDriveActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.isDeviceOnline()) {
            ((NewBaseDriveActivity) activity).sp.edit().putBoolean("no_later", true).commit();
            Bundle args = new Bundle();
            Intent newIntent = new Intent(activity, GoogleDrive.class);
            args.putBoolean("recover", false);
            newIntent.putExtras(args);
            activity.startActivity(newIntent);
        } else {
            Toast.makeText(activity, "No network connection available.", Toast.LENGTH_LONG).show();
        }
    }

}
