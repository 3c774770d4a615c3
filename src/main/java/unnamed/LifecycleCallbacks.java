package unnamed;

/** Lifecycle events of a LifecycleSource. */
public interface LifecycleCallbacks {
    void onCreate(LifecycleSource owner);

    void onDestroy(LifecycleSource owner);

    void onPause(LifecycleSource owner);

    void onResume(LifecycleSource owner);

    void onStart(LifecycleSource owner);

    void onStop(LifecycleSource owner);
}
