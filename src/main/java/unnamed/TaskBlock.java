package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import vn.ixretor.vivoo.app.AppUpdater;
import vn.ixretor.vivoo.app.UpdateReceiver;

/** 0: writes the staged APK into a PackageInstaller session and commits it; UpdateReceiver gets the result. */
public final class TaskBlock implements Runnable {
    public final int index;
    public final Context context;
    public final File apk;

    public TaskBlock(int index, Context context, File apk) {
        this.index = index;
        this.context = context;
        this.apk = apk;
    }

    @Override
    public final void run() {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("vivoo.apk", 0, apk.length())) {
                    StreamCopy.copy(in, out);
                    session.fsync(out);
                }
                // Mutable, so the installer can add its status to the intent.
                PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                        new Intent(context, UpdateReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(result.getIntentSender());
            }
            AppUpdater.INSTANCE.appendLog(context, "install session " + sessionId + " committed");
        } catch (Exception e) {
            AppUpdater.installing = false;
            AppUpdater.status = "ready";
            AppUpdater.INSTANCE.appendLog(context, "install failed: " + e);
        }
    }
}
