/*
 * Provides static permission checks against the app's manifest and against runtime grants.
 * declaresPermission looks up the package's requested permission list and reports whether a given
 * name appears in it. areAllGranted checks each name's runtime grant in turn.
 */
package vn.ixretor.vivoo.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import unnamed.ListUtils;
import unnamed.PackageFlags;
import unnamed.PermissionCompat;

public final class PermissionHelper {

    /**
     * Returns false when the lookup throws, when the list is missing or empty, or when the name is
     * absent. Matching is exact string equality, so a name that differs only in case counts as
     * absent.
     */
    public static boolean declaresPermission(Context context, String permission) {
        context.getClass();
        String[] requestedPermissions;
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions.
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= 33 ? packageManager.getPackageInfo(context.getPackageName(), PackageFlags.requestedPermissionsFlags()) : packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;
        } catch (Exception unused) {
            requestedPermissions = null;
        }
        if ((requestedPermissions == null || requestedPermissions.length == 0) || !ListUtils.asList(requestedPermissions).contains(permission)) {
            return false;
        }
        return true;
    }

    /**
     * An empty array gives true. The check stops at the first permission that is missing.
     */
    public static boolean areAllGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (PermissionCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
