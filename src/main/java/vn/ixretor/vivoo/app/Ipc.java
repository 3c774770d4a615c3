/*
 * Carries messages from page scripts in a RustWebView to Rust.ipc under the script name "ipc".
 * When the WebView supports web message listeners, a listener for every origin is registered
 * through the support-library boundary; otherwise this object itself is exposed as a JavaScript
 * interface. postMessage forwards each non-null message with the WebView id and the client's
 * current URL.
 */
package vn.ixretor.vivoo.app;

import android.webkit.JavascriptInterface;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import unnamed.IndexedCallback;
import unnamed.InvocationWrapper;
import unnamed.MessageListenerBridge;
import unnamed.SetFactory;
import unnamed.WebFeatures;
import unnamed.WebViewProvider;
import unnamed.WebViews;

public final class Ipc {
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;

    if (WebFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
      // "*" lets any origin post to the listener.
      Set<String> rules = SetFactory.of("*");
      IndexedCallback listener = new IndexedCallback(7, this);
      // Throws when the support library reports the feature but the installed WebView cannot
      // provide it.
      if (!WebFeatures.webMessageListener.isSupportedByWebView()) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
      }
      WebViewProvider provider = WebViews.getProvider(webView);
      String[] origins = rules.toArray(new String[0]);
      WebViewProviderBoundaryInterface boundary = provider.boundary;
      MessageListenerBridge bridge = new MessageListenerBridge(0, listener);
      // Registered under the same "ipc" name as the fallback, so page scripts use one name either
      // way.
      boundary.addWebMessageListener("ipc", origins, new InvocationWrapper(bridge));
    } else {
      webView.addJavascriptInterface(this, "ipc");
    }
  }

  @JavascriptInterface
  public final void postMessage(String msg) {
    if (msg != null) {
      Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, msg);
    }
  }

  public static final class Companion {
  }
}
