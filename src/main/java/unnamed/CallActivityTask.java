package unnamed;

import android.content.Intent;

import vn.ixretor.vivoo.app.CallNotify;
import vn.ixretor.vivoo.app.IncomingCallActivity;
import vn.ixretor.vivoo.app.MainActivity;

/** 0: closes the call screen if it shows this call; any other index answers the call. */
public final class CallActivityTask implements Runnable {
    public final IncomingCallActivity activity;
    public final CallNotify.Call call;
    public final int index;

    public CallActivityTask(IncomingCallActivity activity, CallNotify.Call call, int index) {
        this.activity = activity;
        this.call = call;
        this.index = index;
    }

    @Override
    public final void run() {
        if (index == 0) {
            if (call.equals(activity.currentCall)) activity.finish();
            return;
        }
        // MainActivity ends the call when it reads the call extras, then opens the url.
        Intent open = CallNotify.putCallExtras(new Intent(activity, MainActivity.class), call)
                .putExtra("url", CallNotify.appendAnswerParam(call.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(open);
        activity.finish();
    }
}
