package unnamed;

import android.content.Context;

import vn.ixretor.vivoo.app.CallNotify;

/** 3: the call was not answered in time and becomes a missed call. */
public final class ContextCallTask implements Runnable {
    public final int index;
    public final Context context;
    public final CallNotify.Call call;

    public ContextCallTask(int index, Context context, CallNotify.Call call) {
        this.index = index;
        this.context = context;
        this.call = call;
    }

    @Override
    public final void run() {
        CallNotify.showMissedCall(context, call);
    }
}
