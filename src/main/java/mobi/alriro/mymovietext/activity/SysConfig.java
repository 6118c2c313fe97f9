/*
 * Holds app-wide settings: the ad switch read by SpeedActivity, and directories under external
 * storage named by PlayerConfig.appName, null when no storage directory exists.
 */
package mobi.alriro.mymovietext.activity;

import android.os.Environment;

import java.io.File;

import mobi.alriro.ffplayerlib.player.PlayerConfig;

public class SysConfig {

    public static boolean useFacebookAds = false;

    public static String getMusicDir() {
        return getAppDir() + "/.music/";
    }

    public static String getAppDir() {
        File sdDir = Environment.getExternalStorageDirectory();
        return (sdDir != null ? sdDir.getAbsolutePath() + "/" + PlayerConfig.appName : null);
    }

}
