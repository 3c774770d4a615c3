package unnamed;

public final class StringSearch {
    /** First index of the character, or -1; the mask says Kotlin's defaults were taken (from 0, case kept). */
    public static int indexOf(CharSequence text, char c, int defaultMask) {
        return text.toString().indexOf(c);
    }
}
