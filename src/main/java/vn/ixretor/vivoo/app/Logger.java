/*
 * Joins path segments with "/"; no segments gives "", and ("a","b") gives "a/b".
 */
package vn.ixretor.vivoo.app;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        public static String joinPaths(String... paths) {
            if (paths.length == 0) return "";
            return TextUtils.join("/", paths);
        }
    }

}
