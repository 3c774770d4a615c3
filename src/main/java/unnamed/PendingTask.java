package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Work that completes once; each listener is called on its executor after completion. */
public final class PendingTask {
    public Object result;
    public Exception exception;
    private boolean complete;
    private final List<Runnable> listeners = new ArrayList<>();

    public final void addListener(Executor executor, CompletionListener listener) {
        Runnable call = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            if (!complete) {
                listeners.add(call);
                return;
            }
        }
        call.run();
    }

    final void complete(Object result, Exception exception) {
        List<Runnable> waiting;
        synchronized (this) {
            if (complete) throw new IllegalStateException("task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable call : waiting) call.run();
    }
}
