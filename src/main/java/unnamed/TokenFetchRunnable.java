package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

/** 26: fetches the push token and completes the task with it or with the failure. */
public final class TokenFetchRunnable implements Runnable {
    public final int index;
    public final FirebaseMessaging messaging;
    public final TaskSource source;

    public TokenFetchRunnable(int index, FirebaseMessaging messaging, TaskSource source) {
        this.index = index;
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public final void run() {
        try {
            source.setResult(messaging.blockingGetToken());
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
