/*
 * Routes broadcasts from the call notification to CallNotify, where the action picks either
 * missed-call display or dismissal.
 */
package vn.ixretor.vivoo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Decline and missed-call actions from the call notification land here. */
public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intents without a parseable call or an action are dropped, and unknown actions fall
        // through the switch unhandled.
        CallNotify.Call call = CallNotify.parseCall(intent);
        if (call == null) return;
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case "vn.ixretor.vivoo.app.CALL_MISSED": CallNotify.showMissedCall(context, call); break;
            case "vn.ixretor.vivoo.app.CALL_DECLINE": CallNotify.dismissCall(context, call); break;
        }
    }
}
