package unnamed;

/** Something with a lifecycle whose events LifecycleCallbacks receive: the app's web view activity. */
public interface LifecycleSource {
}
