package unnamed;

import android.os.Bundle;

/** The notification keys of a message bundle ("gcm.n.title", "gcm.n.body"). */
public final class PushParams {
    public static final String PREFIX = "gcm.n.";

    public final Bundle bundle;

    public PushParams(Bundle bundle) {
        this.bundle = bundle;
    }

    public static boolean isNotification(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith(PREFIX)) return true;
        }
        return false;
    }

    public final String getString(String name) {
        return bundle.getString(PREFIX + name);
    }
}
