package unnamed;

import vn.ixretor.vivoo.app.CallNotify;
import vn.ixretor.vivoo.app.IncomingCallActivity;

/** 21: the call screen rang out; the call becomes missed and the screen closes. */
public final class IndexedTask implements Runnable {
    public final int index;
    public final IncomingCallActivity activity;

    public IndexedTask(int index, IncomingCallActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        CallNotify.Call call = activity.currentCall;
        if (call != null) CallNotify.showMissedCall(activity, call);
        activity.finish();
    }
}
