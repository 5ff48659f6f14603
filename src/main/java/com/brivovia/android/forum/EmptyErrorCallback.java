/*
 * Volley error callback bound to a ForumMessage; its onSuccess discards the error it receives and
 * takes no further action.
 */
package com.brivovia.android.forum;

import com.android.volley.VolleyError;
import com.brivovia.android.VolleyCallbackError;

class EmptyErrorCallback implements VolleyCallbackError {
    final ForumMessage forumMessage;

    EmptyErrorCallback(ForumMessage forumMessage) {

        this.forumMessage = forumMessage;
    }

    @Override
    public void onSuccess(VolleyError error) {
        return;
    }
}
