/*
 * View click handler that first closes its AlertDialog. It then starts Google sign-in if
 * GET_ACCOUNTS is already granted, or otherwise asks for that permission through EasyPermissions
 * with the request code from Constants.
 */
package com.brivovia.android;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.view.View;

import pub.devrel.easypermissions.EasyPermissions;

class NewBaseDriveActivity$5 implements View.OnClickListener {
    AlertDialog dialog;
    NewBaseDriveActivity activity;

    NewBaseDriveActivity$5(NewBaseDriveActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // Dismissed first, so the dialog is gone whether sign-in starts or the permission prompt
        // appears.
        dialog.dismiss();
        if (EasyPermissions.hasPermissions(
                activity, Manifest.permission.GET_ACCOUNTS)) {
            activity.signIn();
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    activity,
                    "This app needs to access your Google account (via Contacts).",
                    Constants.REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

}
