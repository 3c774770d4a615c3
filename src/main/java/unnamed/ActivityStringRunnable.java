package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** 0: open the link in another app; 1: ask for the permission given. */
public final class ActivityStringRunnable implements Runnable {
    public final Activity activity;
    public final String value;
    public final int index;

    public ActivityStringRunnable(Activity activity, String value, int index) {
        this.activity = activity;
        this.value = value;
        this.index = index;
    }

    @Override
    public final void run() {
        if (index == 0) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            } catch (ActivityNotFoundException ignored) {
                // không có ứng dụng mở được liên kết
            }
        } else {
            activity.requestPermissions(new String[] {value}, 2);
        }
    }
}
