/*
 * Callback that SListener2 hands a successful string response to.
 */
package com.brivovia.android;

public interface VolleyCallback2 {
        void onSuccess(String response);
    }
