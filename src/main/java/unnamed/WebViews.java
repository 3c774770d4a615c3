package unnamed;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * The installed WebView's support-library glue, looked up once. Where the WebView has none (as
 * under Robolectric), no feature is supported.
 */
public final class WebViews {
    private static Glue glue;
    private static Set<String> features;

    /** The glue's provider factory; its calls are answered by name. */
    interface Glue {
        String[] getSupportedFeatures();

        InvocationHandler createWebView(WebView webView);
    }

    static synchronized Set<String> supportedFeatures() {
        if (features == null) {
            try {
                Class<?> util = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                        WebView.getWebViewClassLoader());
                InvocationHandler factory = (InvocationHandler) util.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
                glue = (Glue) Proxy.newProxyInstance(WebViews.class.getClassLoader(), new Class<?>[] {Glue.class}, factory);
                features = new HashSet<>(Arrays.asList(glue.getSupportedFeatures()));
            } catch (Throwable absent) {
                features = Collections.emptySet();
            }
        }
        return features;
    }

    public static WebViewProvider getProvider(WebView webView) {
        if (supportedFeatures().isEmpty()) throw new UnsupportedOperationException("no WebView support library glue");
        InvocationHandler provider = glue.createWebView(webView);
        return new WebViewProvider((WebViewProviderBoundaryInterface) Proxy.newProxyInstance(WebViews.class.getClassLoader(),
                new Class<?>[] {WebViewProviderBoundaryInterface.class}, provider));
    }
}
