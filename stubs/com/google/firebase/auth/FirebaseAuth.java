// Stand-in for Firebase Authentication (a sign-in service, not rebuilt): it keeps the signed-in user
// on this device only. A Google ID token signs in as a user whose uid is derived from that token;
// no token, no sign-in. The user's e-mail is the token's "email" claim. There is no Firebase
// server behind it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null) {
            return Tasks.forException(new IllegalArgumentException("no Google ID token"));
        }
        String uid = UUID.nameUUIDFromBytes(credential.idToken.getBytes()).toString().replace("-", "");
        setUser(new FirebaseUser(uid, emailOf(credential.idToken)));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** The "email" claim of a Google ID token (a JWT: header.payload.signature), if it has one. */
    private static String emailOf(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) return null;
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
            return new JSONObject(payload).optString("email", null);
        } catch (Exception e) {
            return null;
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
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) listener.onAuthStateChanged(this);
    }
}
