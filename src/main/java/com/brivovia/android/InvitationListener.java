/*
 * Handles the server's reply to an invitation check. A reply whose response is true shows a dialog
 * offering the owner's invitation, where Ok calls updateUser with 0 and Cancel calls it with 1 for
 * that folder and rule. Any other reply builds the shared-access dialog, a RecyclerView list bound
 * to a new UsersAdapter over the fragment's users and filled by loadRules. That dialog has a
 * Cancel button and an add-user button.
 */
package com.brivovia.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class InvitationListener implements VolleyCallback2 {
    final SettingsFragment fragment;

    /**
     * Closes the shared-access dialog from its Cancel button.
     */
    class DismissListener implements DialogInterface.OnClickListener {
        DismissListener() {
        }

        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    class AddUserButtonListener implements View.OnClickListener {
        AddUserButtonListener() {
        }

        /**
         * Premium users who hold both storage and accounts permissions go straight to add_rule
         * with empty values. Premium users missing either permission are asked for both, and the
         * result arrives under REQUEST_PERMISSION_GET_ACCOUNTS. Non-premium users are sent to the
         * Premium activity.
         */
        public void onClick(View v) {
            if (InvitationListener.this.fragment.sp.getBoolean("premium", false)) {
                // A result of 0 is PackageManager.PERMISSION_GRANTED, and both checks must pass.
                if (ContextCompat.checkSelfPermission(InvitationListener.this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0 && ContextCompat.checkSelfPermission(InvitationListener.this.fragment.getActivity(), "android.permission.GET_ACCOUNTS") == 0) {
                    InvitationListener.this.fragment.add_rule("", false, 0, "");
                    return;
                } else {
                    ActivityCompat.requestPermissions(InvitationListener.this.fragment.getActivity(), new String[]{"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE"}, Constants.REQUEST_PERMISSION_GET_ACCOUNTS);
                    return;
                }
            }
            InvitationListener.this.fragment.startActivity(new Intent(InvitationListener.this.fragment.getActivity(), Premium.class));
        }
    }

    InvitationListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void onSuccess(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // Declared final so the two dialog button callbacks can capture it.
            final String owner;
            if (obj.getBoolean("response")) {
                final String folder = obj.getString("folder");
                final int rule = obj.getInt("rule");
                owner = obj.getString("owner");
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.fragment.getActivity());
                // msg_accept is a format string whose placeholder receives the owner.
                builder.setMessage(String.format(this.fragment.getString(R.string.msg_accept), new Object[]{owner}));
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InvitationListener.this.fragment.updateUser(owner, 0, folder, rule);
                    }
                });
                builder.setNegativeButton(this.fragment.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InvitationListener.this.fragment.updateUser(owner, 1, folder, rule);
                    }
                });
                builder.create().show();
                return;
            }
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this.fragment.getActivity());
            LayoutInflater inflater = (LayoutInflater) this.fragment.getActivity().getSystemService("layout_inflater");
            // The inflated view is kept on the fragment so the list inside it can be reached from
            // there.
            this.fragment.layout_list = inflater.inflate(R.layout.dialog_list_baby, null);
            alert.setTitle(this.fragment.getString(R.string.shared_access));
            alert.setView(this.fragment.layout_list);
            RecyclerView list = (RecyclerView) this.fragment.layout_list.findViewById(R.id.list);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.fragment.getActivity());
            list.setLayoutManager(mLayoutManager);
            // The adapter is stored on the fragment, and AddUserListener and RemoveUserListener
            // call notifyDataSetChanged on that same field to refresh this list.
            this.fragment.adapter = this.fragment.new UsersAdapter(this.fragment.getActivity(), this.fragment.users);
            list.setAdapter(this.fragment.adapter);
            // Called only after the adapter is attached to the list.
            this.fragment.loadRules();
            list.setHasFixedSize(true);
            alert.setNegativeButton(this.fragment.getString(R.string.cancel), new DismissListener());
            // The listener is null here and set after show below, which keeps a tap on the button
            // from dismissing the dialog, as AlertDialog buttons with a builder listener would.
            alert.setNeutralButton(this.fragment.getString(R.string.add_user), null);
            AlertDialog alertDialog = alert.show();
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new AddUserButtonListener());
        } catch (JSONException e) {
            // A malformed reply is only logged, and no dialog appears.
            e.printStackTrace();
        }
    }
}
