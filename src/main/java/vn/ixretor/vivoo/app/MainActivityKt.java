/*
 * Holds the filename pattern that savePhoto uses to accept JPEG names.
 */
package vn.ixretor.vivoo.app;

import unnamed.TextRegex;

public final class MainActivityKt {
    public static final TextRegex JPG_NAME_PATTERN = new TextRegex("^[A-Za-z0-9_.-]{1,96}\\.jpg$");
}
