/*
 * Handles the result broadcast of a package-install session and moves the shared AppUpdater state
 * to match. The status extra picks the branch and falls back to STATUS_FAILURE when absent, and
 * each branch writes a log line through appendLog. A pending confirmation is stored for later
 * rather than launched here.
 */
package vn.ixretor.vivoo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import unnamed.Api33Helper;

/** Nhận kết quả phiên cài đặt: thành công, chờ người dùng bấm, bị từ chối,
 *  và các trạng thái khác. */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        );
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        // The confirmation intent is read for every status, though only the pending-user-action
        // branch stores it; API 33 and above read it through the helper.
        Intent confirmIntent =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Api33Helper.getIntentExtra(intent)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);

        AppUpdater updater = AppUpdater.INSTANCE;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                updater.appendLog(ctx, "installed");
                break;

            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // Có hộp thoại chờ bấm: lưu nó lại.
                AppUpdater.pendingConfirmIntent = confirmIntent;
                updater.appendLog(ctx, "installer needs a tap, shown when the app is in front");
                // The activity may be null when no screen is attached, and then only the log line
                // records the wait; runOnUiThread keeps the toast on the UI thread.
                Activity activity = AppUpdater.activity;
                if (activity != null) {
                    activity.runOnUiThread(() -> Toast.makeText(
                        activity,
                        "Xác nhận cài trên máy để cập nhật.",
                        Toast.LENGTH_LONG
                    ).show());
                }
                break;
            }

            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // Người dùng bấm Huỷ
                AppUpdater.readyApk = null;
                AppUpdater.installing = false;
                AppUpdater.status = "idle";
                updater.appendLog(ctx, "user declined the update");
                break;

            default:
                // Any other status, a missing one included, keeps readyApk and marks the update
                // "ready" again, unlike the cancel branch, which drops it and returns to "idle".
                AppUpdater.installing = false;
                AppUpdater.status = "ready";
                updater.appendLog(ctx, "install status " + status + ": " + msg);
                break;
        }
    }
}
