package unnamed;

/** A notification style that shows its whole text when expanded. */
public final class ExpandedTextStyle {
    public CharSequence bigText;
}
