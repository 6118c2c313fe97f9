/*
 * Reads screen size and density from the context's current display metrics, so the sizes are in
 * pixels and can differ after a configuration change such as rotation.
 */
package mobi.alriro.lib.sysutillib;

import android.content.Context;

/**
 * Screen measures.
 */
public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, rounded
     * to 5.
     */
    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Whether the screen has a navigation bar that the system draws.
     */
    public static boolean hasNavigationBar(Context context) {
        // Looks up the framework's boolean by name; an id of 0 means the resource is absent, which
        // counts as no bar.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && context.getResources().getBoolean(id);
    }
}
