/*
 * Rebuilds forumMessage's parallel tags and tagIds lists from a JSON array, prefixing each name
 * with "#", then refreshes mAdapter.
 */
package com.brivovia.android.forum;

import com.brivovia.android.VolleyCallback;

import org.json.JSONArray;
import org.json.JSONObject;

class PostTagsCallback implements VolleyCallback {
    final ForumMessage forumMessage;

    PostTagsCallback(ForumMessage forumMessage) {
        this.forumMessage = forumMessage;
    }

    @Override
    public void onSuccess(JSONArray result) {
        try {
            // An empty array keeps the previous tags, but the adapter is still notified.
            if (result.length() > 0) {
                forumMessage.tags.clear();
                forumMessage.tagIds.clear();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jsonObject = result.getJSONObject(i);
                    if (!jsonObject.isNull("name")) {
                        forumMessage.tags.add("#" + jsonObject.getString("name"));
                        // optInt yields 0 when "id_tag" is absent, so tagIds stays the same length
                        // as tags.
                        forumMessage.tagIds.add(jsonObject.optInt("id_tag"));
                    }
                }
            }
            forumMessage.mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailed(String result) {

    }
}
