/*
 * Shows a long toast when the remove-user request fails, using the error's message or the generic
 * server error text when the message is null. Any exception raised while the toast is built or
 * shown is ignored.
 */
package com.brivovia.android;

import android.widget.Toast;

import com.android.volley.VolleyError;

class RemoveUserErrorListener implements VolleyCallbackError {
    final SettingsFragment fragment;

    RemoveUserErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void onSuccess(VolleyError result) {
        try {
            Toast.makeText(this.fragment.getActivity(), result.getMessage() != null ? result.getMessage() : this.fragment.getString(R.string.server_err), Toast.LENGTH_LONG).show();
        } catch (Exception e2) {
        }
    }
}
