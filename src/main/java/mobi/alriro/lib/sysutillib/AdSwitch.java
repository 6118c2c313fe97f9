package mobi.alriro.lib.sysutillib;

import android.content.Context;

/**
 * Whether ads are shown.
 */
public class AdSwitch {

    /**
     * The app sells no ad removal, so ads are never removed.
     */
    public static boolean isAdRemoved(Context context) {
        return false;
    }

    public static boolean isAdAllowed(Context context) {
        return true;
    }
}
