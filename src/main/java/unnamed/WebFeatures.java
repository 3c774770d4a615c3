package unnamed;

/** A WebView feature that the installed WebView's support-library glue may offer. */
public final class WebFeatures {
    public static final WebFeatures webMessageListener = new WebFeatures("WEB_MESSAGE_LISTENER");

    public final String name;

    public WebFeatures(String name) {
        this.name = name;
    }

    public static boolean isSupported(String feature) {
        return WebViews.supportedFeatures().contains(feature);
    }

    public final boolean isSupportedByWebView() {
        return isSupported(name);
    }
}
