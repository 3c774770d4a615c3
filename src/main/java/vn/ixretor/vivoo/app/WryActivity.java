package vn.ixretor.vivoo.app;

import android.app.Activity;
import android.os.Bundle;

import unnamed.LifecycleSource;

/**
 * Hosts the app's web view: creates it with its client and the IPC bridge, lets the subclass add
 * its own bridges in setUpWebView, shows it and loads the start page.
 */
public abstract class WryActivity extends Activity implements LifecycleSource {
    public static final String APP_HOST = "tauri.localhost";
    public static final String START_URL = "http://" + APP_HOST + "/";

    /** Only the first activity of the process runs the Rust first-activity hooks. */
    public static boolean firstActivityCreated;

    public RustWebView webView;

    /** Whether the back key first goes back in the web view's history. */
    public abstract boolean isEnabled();

    /** Whether the back key closes the activity when the web view has no history left. */
    public abstract boolean isBaseBehaviorEnabled();

    public abstract void setUpWebView(RustWebView webView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!firstActivityCreated) {
            firstActivityCreated = true;
            WryLifecycleObserver.INSTANCE.onCreate(this);
        }
        RustWebView view = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient(view);
        view.setWebViewClient(client);
        new Ipc(view, client);
        setUpWebView(view);
        webView = view;
        setContentView(view);
        view.loadUrl(START_URL);
    }

    @Override
    public void onBackPressed() {
        RustWebView view = webView;
        if (isEnabled() && view != null && view.canGoBack()) {
            view.goBack();
        } else if (isBaseBehaviorEnabled()) {
            super.onBackPressed();
        }
    }
}
