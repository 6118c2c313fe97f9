/*
 * Reaches SettingActivity the way a user does, through home's settings button, and checks what its
 * rows do. The hashtag switch flips a "y"/"n" value in the "sysconfig" preferences that a fresh
 * Settings reads back. Each link row starts its own intent, and SysConfig.useFacebookAds hides
 * some rows. openFromHome builds a new SettingActivity on every call, so the hashtag test checks
 * persistence by opening Settings twice.
 */
package mobi.alriro.mymovietext.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mobi.alriro.mymovietext.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Opens Settings the way a user does: from home's entry.
     */
    private static SettingActivity openFromHome() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.btn_home_setting).performClick();
        // The button starts Settings by intent. Home is torn down, and that same intent starts the
        // new activity.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static String storedHashtag() {
        // Null means the key was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sysconfig", Context.MODE_PRIVATE)
                .getString("hashtag", null);
    }

    @Test
    public void hashtagSwitchFlipsAndStaysFlipped() {
        SettingActivity settings = openFromHome();
        View hashtag = settings.findViewById(R.id.btn_hashtag_ll);
        // The switch starts on, and "y" is already stored before any tap.
        assertTrue(hashtag.isSelected());
        assertEquals("y", storedHashtag());

        hashtag.performClick();
        assertFalse(hashtag.isSelected());
        assertEquals("n", storedHashtag());

        // A second Settings, built afresh, must read the stored "n" instead of the default.
        assertFalse(openFromHome().findViewById(R.id.btn_hashtag_ll).isSelected());
    }

    /**
     * Clicks the view and returns the intent it started, or null when it started none.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachLinkSendsItsIntent() {
        // With the Instagram package installed, the Instagram row is expected to target that app
        // by package.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        SettingActivity settings = openFromHome();

        Intent rate = click(settings, R.id.btn_rate_ll);
        // Rate opens the store page for the app's own id through a market: URI.
        assertEquals("market://details?id=mobi.alriro.mymovietext", rate.getDataString());
        Intent youtube = click(settings, R.id.btn_youtube_ll);
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertTrue(youtube.getDataString().startsWith("https://www.youtube.com/channel/"));
        // YouTube names no package, so any app that handles the https link may open it.
        assertNull(youtube.getPackage());
        assertEquals("com.instagram.android", click(settings, R.id.btn_instagram_ll).getPackage());
        // Feedback is wrapped in a chooser. The send intent inside it, in EXTRA_INTENT, is a
        // message/rfc822 email that may carry several attachments.
        Intent chooser = click(settings, R.id.btn_feedback_ll);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, feedback.getAction());
        assertEquals("message/rfc822", feedback.getType());
        assertEquals("Feedback to Movie Editor", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent localization = click(settings, R.id.btn_localization_ll).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", localization.getType());
        assertEquals("Localization to Movie Editor", localization.getStringExtra(Intent.EXTRA_SUBJECT));

        // The save folder shown is "Movie Editor" at the root of external storage.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movie Editor",
                ((TextView) settings.findViewById(R.id.txt_path)).getText().toString());
        // The version text joins the app name and the version with no space.
        assertEquals("Movie Editor1.0", ((TextView) settings.findViewById(R.id.txt_version)).getText().toString());
    }

    @Test
    public void facebookAdsSettingHidesTheSections() {
        // The flag is static, so finally resets it even when an assertion fails and keeps it out
        // of other tests.
        SysConfig.useFacebookAds = true;
        try {
            SettingActivity settings = openFromHome();
            assertEquals(View.GONE, settings.findViewById(R.id.btn_hashtag_ll).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.btn_youtube_ll).getVisibility());
            // Rate stays visible while the hashtag and YouTube rows are gone.
            assertTrue(settings.findViewById(R.id.btn_rate_ll).isShown());
        } finally {
            SysConfig.useFacebookAds = false;
        }
    }
}
