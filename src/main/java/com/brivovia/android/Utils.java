/*
 * App-wide helpers: a shared Volley queue built on first use, listener wrappers that pass Volley
 * results to a callback, a StringRequest that sends a given parameter map, and a reflective clear
 * of the platform TextLine cache. The listeners hold their activity and callback through
 * WeakReferences, so a pending request does not keep either alive. When either one has been
 * collected by the time the result arrives, the result is logged and dropped. The TextLine field
 * is looked up once in the static initializer; if that lookup fails it stays null and
 * clearTextLineCache does nothing.
 */
package com.brivovia.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Created inside the synchronized requestQueue method, so two threads calling it first at the
     * same time still share one queue.
     */
    private static RequestQueue requestQueue;

    /**
     * One Volley queue on the application context, for requests that may outlive the screen or
     * receiver that sends them. It is made on first use and never stopped.
     */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Null when the reflective lookup below fails; clearTextLineCache checks this before using it.
     */
    private static final Field TEXT_LINE_CACHED;

    static {
        Field field = null;

        try {
            Class<?> textLineClass = Class.forName("android.text.TextLine");
            field = textLineClass.getDeclaredField("sCached");
            field.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TEXT_LINE_CACHED = field;
    }

    /**
     * Only static members are used, so no instance is made.
     */
    private Utils() {
        //no instance
    }

    /**
     * Forwards a string response to VolleyCallback2.onSuccess. The callback is held only weakly,
     * so the caller must keep a strong reference to it elsewhere, or it may be collected and the
     * response dropped.
     */
    public static class SListener2 implements Response.Listener<String> {

        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<VolleyCallback2> callbackWeakReference;


        public SListener2(Activity activity, VolleyCallback2 callback) {

            activityWeakReference = new WeakReference<Activity>(activity);
            callbackWeakReference = new WeakReference<VolleyCallback2>(callback);

        }
        @Override
        public void onResponse(String response) {

            Activity activity = activityWeakReference.get();
            VolleyCallback2 callback = callbackWeakReference.get();
            // If either referent is gone, the result is only logged and the callback is not
            // called.
            if (activity == null || callback == null) {
                Log.e("else","else");
            } else {
                callback.onSuccess(response);
            }

        }
    }

    /**
     * Same weak-reference rule as SListener2, but for JSONObject responses sent to
     * VolleyCallback3.
     */
    public static class SListener3 implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<VolleyCallback3> callbackWeakReference;


        public SListener3(Activity activity, VolleyCallback3 callback) {

            activityWeakReference = new WeakReference<Activity>(activity);
            callbackWeakReference = new WeakReference<VolleyCallback3>(callback);

        }
        @Override
        public void onResponse(JSONObject response) {

            Activity activity = activityWeakReference.get();
            VolleyCallback3 callback = callbackWeakReference.get();
            if (activity == null || callback == null) {
                Log.e("else","else");
            } else {
                callback.onSuccess(response);
            }

        }
    }

    /**
     * Passes the VolleyError to VolleyCallbackError.onSuccess, the only method that interface
     * declares, under the same weak-reference rule.
     */
    public static class SListenerError implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<VolleyCallbackError> callbackWeakReference;


        public SListenerError(Activity activity, VolleyCallbackError callback) {

            activityWeakReference = new WeakReference<Activity>(activity);
            callbackWeakReference = new WeakReference<VolleyCallbackError>(callback);

        }
        @Override
        public void onErrorResponse(VolleyError error) {

            Activity activity = activityWeakReference.get();
            VolleyCallbackError callback = callbackWeakReference.get();
            if (activity == null || callback == null) {
                Log.e("else","else");
            } else {
                callback.onSuccess(error);
            }

        }
    }

    /**
     * Forwards a JSONArray to VolleyCallback.onSuccess under the same weak-reference rule;
     * onFailed is not called from here.
     */
    public static class SListener implements Response.Listener<JSONArray> {

        private final WeakReference<Activity> activityWeakReference;
        private final WeakReference<VolleyCallback> callbackWeakReference;


        public SListener(Activity activity, VolleyCallback callback) {

            activityWeakReference = new WeakReference<Activity>(activity);
            callbackWeakReference = new WeakReference<VolleyCallback>(callback);

        }
        @Override
        public void onResponse(JSONArray response) {

            Activity activity = activityWeakReference.get();
            VolleyCallback callback = callbackWeakReference.get();
            if (activity == null || callback == null) {
                Log.e("else","else");
            } else {
                callback.onSuccess(response);
            }

        }
    }

    /**
     * A StringRequest wired to the weakly held listener wrappers, with the form parameters given
     * at construction that Volley sends as the body of POST and PUT requests.
     */
    public static class SStringRequest extends StringRequest {

        Map<String, String> params;

        public SStringRequest(int method, String url, SListener2 listener, SListenerError errorListener, Map<String, String> params) {
            super(method, url, listener, errorListener);
            this.params = params;

        }

        /**
         * Marked final, so subclasses cannot swap in other parameters.
         */
        @Override
        public final Map<String, String> getParams() {
            return params;
        }
    }

    /**
     * Clears the {@link android.text.TextLine} cache by setting every entry of its
     * {@code sCached} array to null via reflection.
     */
    public static void clearTextLineCache() {
        // The field lookup failed in the static initializer, so there is nothing to clear.
        if (TEXT_LINE_CACHED == null) {
            return;
        }

        Object textLineCached = null;
        try {
            // The field is static, so it is read with a null receiver; a failed read leaves
            // textLineCached null and the loop below is skipped.
            textLineCached = TEXT_LINE_CACHED.get(null);
        } catch (Exception ignored) {
        }

        if (textLineCached != null) {
            // Array.getLength and Array.set work on the array without knowing its element type.
            // Each slot is set to null whatever the length.
            int length = Array.getLength(textLineCached);
            for (int i = 0; i < length; i++) {
                Array.set(textLineCached, i, null);
            }
        }
    }
}
