package unnamed;

import android.content.Context;

import vn.ixretor.vivoo.app.AppUpdater;

/** 0: the update thread: checks the feed, then waits on AppUpdater.lock for the next check. */
public final class UpdateRunner implements Runnable {
    /** Without a wake-up, the feed is checked again after six hours. */
    public static final long RECHECK_MS = 6L * 60 * 60 * 1000;

    public final int index;
    public final Context context;

    public UpdateRunner(int index, Context context) {
        this.index = index;
        this.context = context;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                AppUpdater.INSTANCE.checkForUpdate(context);
            } catch (Exception e) {
                AppUpdater.lastError = e.toString();
                AppUpdater.INSTANCE.appendLog(context, "check failed: " + e);
            }
            synchronized (AppUpdater.lock) {
                try {
                    AppUpdater.lock.wait(RECHECK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
