package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {
    /** GET_PERMISSIONS in the typed flags that API 33 takes. */
    public static PackageManager.PackageInfoFlags requestedPermissionsFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
