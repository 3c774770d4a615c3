package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** 0: ask for POST_NOTIFICATIONS; 1: lock to sensor landscape; 2: lift the orientation lock. */
public final class ActivityRunnable implements Runnable {
    public final Activity activity;
    public final int index;

    public ActivityRunnable(Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
                break;
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
