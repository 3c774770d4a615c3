package vn.ixretor.vivoo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** The app's web view, named by an id that the Rust core knows it by. */
@SuppressLint("SetJavaScriptEnabled")
public final class RustWebView extends WebView {
    private final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public final String getWebViewId() {
        return webViewId;
    }
}
