package unnamed;

import android.os.Build;

public final class ChannelSetup {
    /** Guard before a NotificationChannel is made: channels exist from API 26. */
    public static void prepare() {
        if (Build.VERSION.SDK_INT < 26) throw new UnsupportedOperationException("notification channels need API 26");
    }
}
