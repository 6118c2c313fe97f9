package mobi.alriro.ffplayerlib.player;

import android.content.Context;

/**
 * Process-wide settings of the player library, set once by the application.
 */
public class PlayerConfig {
    /**
     * The application context.
     */
    public static Context context;
    /**
     * The app's name; its folder on external storage is named after it.
     */
    public static String appName;
}
