/*
 * Volley success listener that forwards a JSON array to a callback only while both the activity
 * and the callback are still reachable. Weak references keep a pending request from holding the
 * activity alive.
 */
package com.brivovia.android.volley_util;

import android.app.Activity;

import com.android.volley.Response;
import com.brivovia.android.VolleyCallback;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public class SListener implements Response.Listener<JSONArray> {
    private final WeakReference<Activity> activityWeakReference;
    private final WeakReference<VolleyCallback> callbackWeakReference;

    public SListener(Activity activity, VolleyCallback callback){
        activityWeakReference = new WeakReference<>(activity);
        callbackWeakReference = new WeakReference<>(callback);
    }

    @Override
    public void onResponse(JSONArray response) {
        Activity activity = activityWeakReference.get();
        VolleyCallback callback = callbackWeakReference.get();
        // The response is silently dropped if either was collected, so the caller must hold its
        // own strong reference to the callback.
        if (activity == null || callback == null){
            return;
        }
        callback.onSuccess(response);
    }
}
