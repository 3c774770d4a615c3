package unnamed;

import org.json.JSONObject;

import vn.ixretor.vivoo.app.MainActivity;
import vn.ixretor.vivoo.app.RustWebView;
import vn.ixretor.vivoo.app.VivooMessagingServiceKt;

/** 0: saves the push token; 1: saves it and tells the page, which then reads VivooPush.token(). */
public final class TokenHandler {
    public final MainActivity activity;
    public final int index;

    public TokenHandler(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    public final void onToken(String token) {
        VivooMessagingServiceKt.saveToken(activity, token);
        RustWebView webView = activity.rustWebView;
        if (index == 1 && webView != null) {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vivoo:push-token', {detail: "
                    + JSONObject.quote(token) + "}))", null);
        }
    }
}
