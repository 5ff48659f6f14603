/*
 * Shows a long toast when the invitation request fails, using the error's message or, when that is
 * null, its toString. Any exception raised while the toast is built or shown is ignored.
 */
package com.brivovia.android;

import android.widget.Toast;

import com.android.volley.VolleyError;

class InvitationErrorListener implements VolleyCallbackError {
    final SettingsFragment fragment;

    InvitationErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void onSuccess(VolleyError result) {
        try {
            Toast.makeText(this.fragment.getActivity(), result.getMessage() != null ? result.getMessage() : result.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e2) {
        }
    }
}
