/*
 * Holds one shared pattern that matches range values such as "bytes=0-" or "bytes=10-99".
 */
package vn.ixretor.vivoo.app;

import unnamed.TextRegex;

public final class RustWebViewClientKt {
   public static final TextRegex rangePattern = new TextRegex("bytes=\\d+-\\d*");
}
