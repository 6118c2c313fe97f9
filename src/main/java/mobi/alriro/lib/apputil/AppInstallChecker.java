/*
 * Checks whether a package is installed by asking the package manager for its info, with shortcuts
 * for two fixed package names.
 */
package mobi.alriro.lib.apputil;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether an app is installed on the device.
 */
public class AppInstallChecker {

    public static boolean isInstagramInstalled(Context context) {
        return isInstalled(context, "com.instagram.android");
    }

    public static boolean isYoutubeInstalled(Context context) {
        return isInstalled(context, "com.google.android.youtube");
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not present, and that is
     * turned into false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
