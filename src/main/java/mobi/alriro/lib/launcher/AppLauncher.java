package mobi.alriro.lib.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import mobi.alriro.lib.apputil.AppInstallChecker;

/**
 * Opens another app, or its store page when it is not installed.
 */
public class AppLauncher {

    public static void openApp(Context context, String packageName, String activityName) {
        if (!AppInstallChecker.isInstalled(context, packageName)) {
            openStorePage(context, packageName);
            return;
        }
        Intent intent = new Intent().setClassName(packageName, activityName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openStorePage(context, packageName);
        }
    }

    /**
     * The store app's page of the package, or the same page on the web when no store app is there.
     */
    public static void openStorePage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}
