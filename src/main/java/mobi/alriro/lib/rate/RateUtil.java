package mobi.alriro.lib.rate;

import android.content.Context;

import mobi.alriro.lib.launcher.AppLauncher;

/**
 * Sends the user to this app's store page to rate it.
 */
public class RateUtil {

    public static void rate(Context context) {
        AppLauncher.openStorePage(context, context.getPackageName());
    }
}
