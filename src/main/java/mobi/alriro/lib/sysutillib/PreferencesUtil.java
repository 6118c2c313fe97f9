package mobi.alriro.lib.sysutillib;

import android.content.Context;

/**
 * Values kept in the named shared preferences file.
 */
public class PreferencesUtil {

    /**
     * Returns null when the key was never written.
     */
    public static String getString(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String prefsName, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * 0 when the key was never written.
     */
    public static int getIntValue(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putIntValue(Context context, String prefsName, String key, int value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
