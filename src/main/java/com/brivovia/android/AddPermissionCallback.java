/*
 * Handles the result of one Drive permission insert inside a batch. On success it stores new
 * add-user success and error listeners on the settings fragment. It then queues an add-user
 * request carrying the invitee, the fragment's write level, the stored folder id and the id of the
 * permission Drive just created. On failure it only prints the error message.
 */
package com.brivovia.android;

import com.android.volley.toolbox.StringRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.model.Permission;

class AddPermissionCallback extends JsonBatchCallback<Permission> {
    /**
     * Supplies the fragment, its shared preferences and the write level that onSuccess reads.
     */
    final SettingsFragment.SetPermission setPermission;
    final String user;

    AddPermissionCallback(SettingsFragment.SetPermission setPermission, String user) {
        this.setPermission = setPermission;
        this.user = user;
    }

    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
        System.err.println(e.getMessage());
    }

    public void onSuccess(Permission permission, HttpHeaders responseHeaders) {
        System.out.println("Permission ID: " + permission.getId());
        SettingsFragment settingsFragment = this.setPermission.fragment;
        String owner = this.setPermission.sp.getString("drive", "");
        String folder = this.setPermission.sp.getString("id_key", "");
        int perm = this.setPermission.write;
        // The permission id returned by Drive is passed to AddUserRequest, which sends it as the
        // perm parameter.
        String id = permission.getId();
        // The listeners are stored on the fragment first because the Volley wrappers built on the
        // next line are given those same fields.
        this.setPermission.fragment.callbackSuccess = new AddUserListener(this.setPermission.fragment, this.user);
        this.setPermission.fragment.callbackError = new AddUserErrorListener(this.setPermission.fragment);
        StringRequest strReq = new AddUserRequest(this.setPermission.fragment, "http://server.example/add_user.php", new Utils.SListener2(this.setPermission.fragment.getActivity(), this.setPermission.fragment.callbackSuccess), new Utils.SListenerError(this.setPermission.fragment.getActivity(), this.setPermission.fragment.callbackError), this.user, perm, folder, id);
        Utils.requestQueue(this.setPermission.fragment.getActivity()).add(strReq);
    }
}
