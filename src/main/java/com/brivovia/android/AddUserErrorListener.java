/*
 * Error callback for the add-user request that receives the Volley error and leaves it unhandled.
 */
package com.brivovia.android;

import com.android.volley.VolleyError;

class AddUserErrorListener implements VolleyCallbackError {
    final SettingsFragment fragment;

    AddUserErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void onSuccess(VolleyError result) {
    }
}
