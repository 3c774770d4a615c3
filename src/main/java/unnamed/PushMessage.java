package unnamed;

import android.os.Bundle;

/** A push message as the push service delivers it: its raw bundle and, when parsed, its notification. */
public final class PushMessage {
    public final Bundle bundle;
    public PushNotification notification;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public final DataMap getData() {
        return new DataMap(bundle);
    }
}
