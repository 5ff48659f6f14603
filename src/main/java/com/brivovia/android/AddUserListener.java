/*
 * Handles the server's reply to an add-user request. A JSON reply whose response is true records
 * the owner and email pair in the local SYNC table, moves the stored device database date back one
 * day, reloads the rules and refreshes the fragment's adapter. A reply whose response is false
 * shows its text field in a dialog. Unparseable JSON shows the generic server error dialog.
 */
package com.brivovia.android;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

class AddUserListener implements VolleyCallback2 {
    final String email;
    final SettingsFragment fragment;

    AddUserListener(SettingsFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    public void onSuccess(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // getBoolean throws JSONException when the key is missing or not a boolean, which
            // leads to the server error dialog below.
            if (obj.getBoolean("response")) {
                ContentValues content = new ContentValues();
                content.put("OWNER", this.fragment.sp.getString("drive", ""));
                content.put("EMAIL", this.email);
                // The manager is initialised before getInstance so that openDatabase has a helper
                // to work with, and the opened database is kept on the fragment.
                DatabaseManager.initializeInstance(new DB(this.fragment.getActivity()));
                this.fragment.database = DatabaseManager.getInstance().openDatabase();
                this.fragment.database.insert("SYNC", null, content);
                // 86400000 ms is one day, so a stored value of 1000000000000 becomes 999913600000,
                // and a missing key starts at 0 and becomes -86400000.
                this.fragment.sp.edit().putLong("device_db_date", this.fragment.sp.getLong("device_db_date", 0) - 86400000L).commit();
                if (this.fragment.isDeviceOnline() && this.fragment.sp.getBoolean("sync", false) && this.fragment.sp.getBoolean("sync", false) && (this.fragment.sp.getBoolean("premium", false) || this.fragment.sp.getBoolean("access", false))) {
                    int sdkInt = Build.VERSION.SDK_INT;
                }
                this.fragment.loadRules();
                // Relies on the adapter that InvitationListener assigns to the fragment when it
                // builds the user list.
                this.fragment.adapter.notifyDataSetChanged();
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.fragment.getActivity());
            builder.setMessage(obj.getString("text"));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        } catch (JSONException e1) {
            e1.printStackTrace();
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.fragment.getActivity());
            builder.setMessage(R.string.server_err);
            builder.setPositiveButton("Ok", null);
            builder.create().show();
        }
    }
}
