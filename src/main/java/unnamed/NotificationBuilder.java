package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** Collects a notification's parts, then builds the platform Notification carrying them all. */
public final class NotificationBuilder {
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public String category;
    public int priority;
    public int visibility;
    public boolean showWhen = true;
    public long timeoutAfter;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    public Object style;
    public final List<Notification.Action> actions = new ArrayList<>();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public final void setFlag(int mask, boolean value) {
        notification.flags = value ? notification.flags | mask : notification.flags & ~mask;
    }

    public final void setStyle(Object style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    public final void addAction(int icon, CharSequence title, PendingIntent intent) {
        actions.add(new Notification.Action(icon, title, intent));
    }

    /** Throws IllegalArgumentException where the call style can't be built. */
    @SuppressWarnings("deprecation")
    public final Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(category)
                .setPriority(priority)
                .setVisibility(visibility)
                .setWhen(notification.when)
                .setShowWhen(showWhen)
                .setTimeoutAfter(timeoutAfter)
                .setContentIntent(contentIntent);
        if (fullScreenIntent != null) {
            builder.setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        }
        if (notification.sound != null) builder.setSound(notification.sound, notification.audioAttributes);
        if (notification.vibrate != null) builder.setVibrate(notification.vibrate);
        for (Notification.Action action : actions) builder.addAction(action);
        if (style instanceof ExpandedTextStyle) {
            builder.setStyle(new Notification.BigTextStyle().bigText(((ExpandedTextStyle) style).bigText));
        } else if (style instanceof CallNotificationStyle) {
            CallNotificationStyle call = (CallNotificationStyle) style;
            if (Build.VERSION.SDK_INT < 31 || call.caller == null) {
                throw new IllegalArgumentException("call style needs API 31 and a caller");
            }
            Caller caller = call.caller;
            Person person = new Person.Builder().setName(caller.name).setIcon(caller.icon).setUri(caller.uri)
                    .setKey(caller.key).setBot(caller.bot).setImportant(caller.important).build();
            builder.setStyle(Notification.CallStyle.forIncomingCall(person, call.declineIntent, call.answerIntent));
        }
        Notification built = builder.build();
        built.flags |= notification.flags;
        built.audioStreamType = notification.audioStreamType;
        return built;
    }
}
