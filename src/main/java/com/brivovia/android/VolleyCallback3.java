/*
 * Callback that SListener3 hands a successful JSON object response to.
 */
package com.brivovia.android;

import org.json.JSONObject;

public interface VolleyCallback3 {
        void onSuccess(JSONObject response);
    }
