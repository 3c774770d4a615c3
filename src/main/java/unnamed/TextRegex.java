package unnamed;

import java.util.regex.Pattern;

/** A compiled regular expression; callers match with {@link #nativePattern}. */
public final class TextRegex {
    public final Pattern nativePattern;

    public TextRegex(String pattern) {
        this.nativePattern = Pattern.compile(pattern);
    }
}
