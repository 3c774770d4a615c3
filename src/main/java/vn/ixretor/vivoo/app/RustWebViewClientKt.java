package vn.ixretor.vivoo.app;

import unnamed.CompiledRegex;

public final class RustWebViewClientKt {
   /**
    * Matches a Range header value with a start offset and an optional end, e.g. "bytes=100-" or
    * "bytes=0-499".
    */
   public static final CompiledRegex rangePattern = new CompiledRegex("bytes=\\d+-\\d*");
}
