package unnamed;

/** 9 and 10: a fetched push token goes to its TokenHandler; a failed fetch is dropped. */
public final class CompletionListener {
    public final int index;
    public final TokenHandler handler;

    public CompletionListener(int index, TokenHandler handler) {
        this.index = index;
        this.handler = handler;
    }

    public final void onComplete(PendingTask task) {
        if (task.exception == null && task.result instanceof String) {
            handler.onToken((String) task.result);
        }
    }
}
