// Stand-in for Firebase's FirebaseInstanceId: issues one random push token per install, kept in SharedPreferences "firebase_iid" (no push server here).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

/**
 * getToken ignores its arguments and returns a locally stored random UUID, unlike Firebase, which
 * gets the token from its servers.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String PREF_NAME = "firebase_iid";
    private static final String KEY_TOKEN = "token";

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        Context context = FirebaseApp.applicationContext();
        if (context == null) {
            throw new IOException("FirebaseApp is not initialized");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
