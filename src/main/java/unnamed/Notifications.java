package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts notifications; throws SecurityException where the app may not post them. */
public final class Notifications {
    public final NotificationManager manager;

    public Notifications(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }

    public final void post(int id, Notification notification) {
        manager.notify(null, id, notification);
    }
}
