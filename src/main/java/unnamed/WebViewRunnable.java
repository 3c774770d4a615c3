package unnamed;

import android.webkit.WebView;

/** 23: tells the page that VivooPush.takeOpenUrl() has a link waiting. */
public final class WebViewRunnable implements Runnable {
    public static final String OPEN_URL_EVENT = "window.dispatchEvent(new Event('vivoo:open-url'))";

    public final int index;
    public final WebView webView;

    public WebViewRunnable(int index, WebView webView) {
        this.index = index;
        this.webView = webView;
    }

    @Override
    public final void run() {
        webView.evaluateJavascript(OPEN_URL_EVENT, null);
    }
}
