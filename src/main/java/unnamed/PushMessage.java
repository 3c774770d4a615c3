package unnamed;

import android.os.Bundle;

/** A push message as the push service delivers it: its raw bundle and, when parsed, its notification. */
public final class PushMessage {
    public final Bundle bundle;
    public PushNotification notification;
    private final DataMap data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
        this.data = new DataMap(bundle);
    }

    public final DataMap getData() {
        return data;
    }
}
