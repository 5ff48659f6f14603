// Stand-in for Firebase Authentication (a sign-in service, not rebuilt): it keeps the signed-in user
// on this device only, in a preferences file of its own, so that a restart finds it signed in, as
// with the SDK. A Google ID token signs in as a user whose uid is derived from the token's "sub"
// claim (the Google account's id: one account, one uid on every device), or from the whole token
// when it has none; no token, no sign-in. The user's e-mail is the token's "email" claim. There is
// no Firebase server behind it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences store = store();
        String uid = store.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, store.getString("email", null));
    }

    /** A preferences file of its own in the app, where the SDK too keeps its user. */
    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null) {
            return Tasks.forException(new IllegalArgumentException("no Google ID token"));
        }
        JSONObject claims = claimsOf(credential.idToken);
        String uid = UUID.nameUUIDFromBytes(claims.optString("sub", credential.idToken).getBytes()).toString().replace("-", "");
        FirebaseUser user = new FirebaseUser(uid, claims.optString("email", null));
        setUser(user);
        return Tasks.forResult(new AuthResult(user));
    }

    /** The claims of a Google ID token (a JWT: header.payload.signature); none if it is no JWT. */
    private static JSONObject claimsOf(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) return new JSONObject();
        try {
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void signOut() {
        setUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setUser(FirebaseUser user) {
        SharedPreferences.Editor store = store().edit().clear();
        if (user != null) store.putString("uid", user.getUid()).putString("email", user.getEmail());
        store.commit();
        for (AuthStateListener listener : new ArrayList<>(listeners)) listener.onAuthStateChanged(this);
    }
}
