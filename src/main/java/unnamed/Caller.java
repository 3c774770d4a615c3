package unnamed;

import android.graphics.drawable.Icon;

/** Who is calling, as a call notification shows it. */
public final class Caller {
    public CharSequence name;
    public Icon icon;
    public String uri;
    public String key;
    public boolean bot;
    public boolean important;
}
