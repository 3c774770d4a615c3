package vn.ixretor.vivoo.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/** Answers the web view's requests through the Rust core and keeps the URL the page started on. */
public final class RustWebViewClient extends WebViewClient {
    public final RustWebView webView;
    public volatile String currentUrl = "about:blank";

    public RustWebViewClient(RustWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = Rust.handleRequest(webView.getWebViewId(), request);
        Map<String, String> headers = request.getRequestHeaders();
        String range = headers != null ? headers.get("Range") : null;
        // The web view skips the range's start itself on a 206 body that already begins there;
        // the wrapper lets that skip eat no real bytes.
        if (response != null && range != null && response.getStatusCode() == 206
                && RustWebViewClientKt.rangePattern.nativePattern.matcher(range).matches()) {
            long start = Long.parseLong(range.substring(6, range.indexOf('-')));
            response.setData(new SkippedPrefixInputStream(start, response.getData()));
        }
        return response;
    }
}
