/*
 * Dialog cancel listener that calls finish() on the activity it was given whenever the dialog is
 * cancelled.
 */
package com.brivovia.android;

import android.content.DialogInterface;

class NewBaseDriveActivity$1 implements DialogInterface.OnCancelListener {
    NewBaseDriveActivity activity;

    NewBaseDriveActivity$1(NewBaseDriveActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

}
