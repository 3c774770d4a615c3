package unnamed;

/** The notification part of a push message. */
public final class PushNotification {
    public final String title;
    public final String body;

    public PushNotification(PushParams params) {
        this.title = params.getString("title");
        this.body = params.getString("body");
    }
}
