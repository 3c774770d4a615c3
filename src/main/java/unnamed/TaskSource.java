package unnamed;

/** The side of a PendingTask that completes it. */
public final class TaskSource {
    public final PendingTask task = new PendingTask();

    public final void setResult(Object result) {
        task.complete(result, null);
    }

    public final void setException(Exception exception) {
        task.complete(null, exception);
    }
}
