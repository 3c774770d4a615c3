package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** One web view's side of the support-library glue. */
public final class WebViewProvider {
    public final WebViewProviderBoundaryInterface boundary;

    public WebViewProvider(WebViewProviderBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
