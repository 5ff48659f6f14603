/*
 * Handles the server's reply to a remove-user request. On response true it reloads the rules,
 * deletes that email's rows from the local SYNC table, moves the stored device database date back
 * one day and refreshes the fragment's adapter. On response false it shows the reply's text in a
 * dialog. Unparseable JSON is only logged.
 */
package com.brivovia.android;

import android.content.DialogInterface;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

class RemoveUserListener implements VolleyCallback2 {
    final String email;
    final SettingsFragment fragment;

    RemoveUserListener(SettingsFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    public void onSuccess(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            if (obj.getBoolean("response")) {
                // Unlike the add path, loadRules runs here before the local row is deleted.
                this.fragment.loadRules();
                DatabaseManager.initializeInstance(new DB(this.fragment.getActivity()));
                this.fragment.database = DatabaseManager.getInstance().openDatabase();
                // Deletes every SYNC row with this email, whatever its OWNER value.
                this.fragment.database.delete("SYNC", "EMAIL=?", new String[]{this.email});
                // Same one-day step back as on add, so 172800000 becomes 86400000.
                this.fragment.sp.edit().putLong("device_db_date", this.fragment.sp.getLong("device_db_date", 0) - 86400000L).commit();
                if (this.fragment.isDeviceOnline() && this.fragment.sp.getBoolean("sync", false) && this.fragment.sp.getBoolean("sync", false) && (this.fragment.sp.getBoolean("premium", false) || this.fragment.sp.getBoolean("access", false))) {
                    int sdkInt = Build.VERSION.SDK_INT;
                }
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
        }
    }
}
