/*
 * Callback that SListener hands a JSON array response to; it also declares onFailed.
 */
package com.brivovia.android;

import org.json.JSONArray;

public interface VolleyCallback {
        void onSuccess(JSONArray response);
        void onFailed(String error);
    }
