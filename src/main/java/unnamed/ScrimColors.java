package unnamed;

/** Translucent navigation bar backgrounds that keep its buttons readable over the page. */
public final class ScrimColors {
    public static final int lightScrim = 0xE6FFFFFF;
    public static final int darkScrim = 0x801B1B1B;
}
