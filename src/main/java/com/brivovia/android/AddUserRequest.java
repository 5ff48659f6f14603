/*
 * A POST request (method 1) whose form parameters ask the server to add a user to a shared folder.
 * Besides the invitee, rule level, folder id and permission id, it sends the caller's stored user
 * id, Drive email and device id. It also sends an MD5 token built from the email, a fixed string
 * and the user id.
 */
package com.brivovia.android;

import android.provider.Settings.Secure;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Hashtable;
import java.util.Map;

class AddUserRequest extends StringRequest {
    final SettingsFragment fragment;
    final int invitation;
    final String user;
    final int rule;
    final String folder;
    final String perm;

    AddUserRequest(SettingsFragment fragment, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String user, int rule, String folder, String perm) {
        super(1, url, listener, errorListener);
        this.fragment = fragment;
        this.invitation = 0;
        this.user = user;
        this.rule = rule;
        this.folder = folder;
        this.perm = perm;
    }

    /**
     * Volley calls this when it encodes the body, so preferences are read at send time rather than
     * when the request is built.
     */
    public final Map<String, String> getParams() {
        String android_id = Secure.getString(this.fragment.getActivity().getContentResolver(), "android_id");
        Map<String, String> params = new Hashtable();
        params.put("id_user", "" + this.fragment.sp.getInt("user_id", 0));
        params.put("invitation", "" + this.invitation);
        // Surrounding whitespace is removed from the entered address before it is sent.
        params.put("user", this.user.trim());
        params.put("rule", "" + this.rule);
        params.put("folder", this.folder);
        params.put("perm", this.perm);
        // The token is the MD5 of the email, the fixed string and the user id joined in that
        // order, and a missing user_id contributes 0.
        params.put("secure", Constants.md5(this.fragment.sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + this.fragment.sp.getInt("user_id", 0)));
        params.put("email", this.fragment.sp.getString("drive", ""));
        params.put("device_id", android_id);
        return params;
    }
}
