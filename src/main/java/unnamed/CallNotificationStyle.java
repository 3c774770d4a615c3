package unnamed;

import android.app.PendingIntent;

/** The call notification style: callType 1 is an incoming call with answer and decline. */
public final class CallNotificationStyle {
    public int callType;
    public Caller caller;
    public PendingIntent answerIntent;
    public PendingIntent declineIntent;
}
