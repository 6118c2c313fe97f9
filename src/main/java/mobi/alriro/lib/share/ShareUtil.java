/*
 * Shares a media file to one chosen app. When that app's package is missing, it opens the store
 * page for the package instead and sends nothing. Otherwise it wraps the file in a content URI and
 * starts a send intent aimed only at that package.
 */
package mobi.alriro.lib.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import mobi.alriro.lib.apputil.AppInstallChecker;
import mobi.alriro.lib.launcher.AppLauncher;
import mobi.alriro.lib.platform.SharePlatform;

/**
 * Sends a saved file to an app, or to the app's store page when it is not installed.
 */
public class ShareUtil {

    public static void share(Activity activity, SharePlatform platform, String subject, String text, String filePath) {
        if (!AppInstallChecker.isInstalled(activity, platform.packageName)) {
            AppLauncher.openStorePage(activity, platform.packageName);
            return;
        }
        // The authority passed is this app's package name, so a FileProvider must be declared with
        // exactly that authority and must cover the file's folder, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), new File(filePath));
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only a path ending in ".mp3" is sent as audio; any other path is typed as video.
        intent.setType(filePath.endsWith(".mp3") ? "audio/*" : "video/*");
        intent.setPackage(platform.packageName);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Without this grant the target app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
