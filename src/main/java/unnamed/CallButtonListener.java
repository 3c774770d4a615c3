package unnamed;

import android.view.View;

import vn.ixretor.vivoo.app.CallNotify;
import vn.ixretor.vivoo.app.IncomingCallActivity;

/** 0: answer; 1: decline. */
public final class CallButtonListener implements View.OnClickListener {
    public final IncomingCallActivity activity;
    public final int index;

    public CallButtonListener(IncomingCallActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        if (index == 0) {
            activity.answer();
            return;
        }
        CallNotify.Call call = activity.currentCall;
        if (call != null) CallNotify.dismissCall(activity, call);
        activity.finish();
    }
}
