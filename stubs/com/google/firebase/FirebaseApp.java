package com.google.firebase;

/**
 * Stand-in for Firebase's app handle (Google's SDK is not served here): the one default app that
 * FirebaseMessaging.getInstance takes.
 */
public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
