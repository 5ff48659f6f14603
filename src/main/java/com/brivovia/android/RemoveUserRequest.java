/*
 * A POST request asking the server to remove a user from sharing. It sends the trimmed user
 * address plus the same identity fields as the other requests: the stored user id, the Drive
 * email, the device id and the MD5 token. Parameters are built when Volley encodes the body.
 */
package com.brivovia.android;

import android.provider.Settings.Secure;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Hashtable;
import java.util.Map;

class RemoveUserRequest extends StringRequest {
    final SettingsFragment fragment;
    final String user;

    RemoveUserRequest(SettingsFragment fragment, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String user) {
        super(1, url, listener, errorListener);
        this.fragment = fragment;
        this.user = user;
    }

    public final Map<String, String> getParams() {
        String android_id = Secure.getString(this.fragment.getActivity().getContentResolver(), "android_id");
        Map<String, String> params = new Hashtable();
        params.put("id_user", "" + this.fragment.sp.getInt("user_id", 0));
        params.put("user", this.user.trim());
        // Uses the same token formula as AddUserRequest and UsersRequest, so changing it in only
        // one of them would make the three disagree.
        params.put("secure", Constants.md5(this.fragment.sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + this.fragment.sp.getInt("user_id", 0)));
        params.put("email", this.fragment.sp.getString("drive", ""));
        params.put("device_id", android_id);
        return params;
    }
}
