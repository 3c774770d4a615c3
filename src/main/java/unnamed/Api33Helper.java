package unnamed;

import android.content.Intent;

public final class Api33Helper {
    /** The typed form of getParcelableExtra(EXTRA_INTENT) that API 33 brings. */
    public static Intent getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
