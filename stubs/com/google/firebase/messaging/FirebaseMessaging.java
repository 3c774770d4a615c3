package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Cloud Messaging's client (it needs Google's servers). Its executor
 * {@code tokenExecutor} runs token work off the main thread; the token is made on this device from
 * random bytes, once per process, with no network.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public final Executor tokenExecutor = Executors.newSingleThreadExecutor();
    private String token;

    public static FirebaseMessaging getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    public synchronized String blockingGetToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder("dev:");
            for (byte b : bytes) sb.append(String.format("%02x", b));
            token = sb.toString();
        }
        return token;
    }
}
