// Stand-in for Firebase's FirebaseApp: keeps the application context for the other Firebase stand-ins (no Firebase here).
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static volatile Context applicationContext;

    private FirebaseApp() {
    }

    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    // For the FirebaseInstanceId stand-in; null until initializeApp has run.
    public static Context applicationContext() {
        return applicationContext;
    }
}
