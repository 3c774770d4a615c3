package unnamed;

public final class StringHelpers {
    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static CharSequence trim(String text) {
        return text.strip();
    }
}
