/*
 * Callback that SListenerError hands a failed request's VolleyError to, through onSuccess.
 */
package com.brivovia.android;

import com.android.volley.VolleyError;

public interface VolleyCallbackError {
        void onSuccess(VolleyError response);
    }
