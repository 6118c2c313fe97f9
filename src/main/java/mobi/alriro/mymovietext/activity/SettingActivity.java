/*
 * Settings screen that applies one shared typeface to its labels and shows the export folder and
 * app version. Each row is wired to an action: opening social profiles, rating, composing feedback
 * or localization emails, or toggling the hashtag preference. The hashtag setting lives in the
 * "sysconfig" preferences as "y" or "n"; a missing value is treated as "y" and written back when
 * the screen opens. When SysConfig.useFacebookAds is set, the general, follow and other sections
 * are hidden.
 */
package mobi.alriro.mymovietext.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.rate.RateUtil;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.apputil.AppInstallChecker;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

/**
 * Application settings
 *
 */
public class SettingActivity extends FragmentActivityTemplate {

    /**
     * Kept as a field so its click listener can update the row's selected state after each toggle.
     */
    private View hashtagButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.btn_set_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Every id here gets the shared typeface, so each must exist in activity_setting;
        // otherwise findViewById returns null and applyTypeface fails.
        int[] ids = {R.id.setting_text, R.id.txt_general, R.id.title_txt_hashtag,
                R.id.title_txt_feedback, R.id.title_txt_rate, R.id.title_txt_path,
                R.id.txt_follow_us, R.id.title_txt_youtube, R.id.title_txt_instagram,
                R.id.txt_others, R.id.title_txt_localization, R.id.title_txt_version};
        for (int id : ids) {
            applyTypeface(id);
        }

        // The export folder is the external storage root followed by PlayerConfig.appName.
        TextView pathText = (TextView) findViewById(R.id.txt_path);
        pathText.setText(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + PlayerConfig.appName);

        TextView versionText = (TextView) findViewById(R.id.txt_version);
        versionText.setText(getVersionText());

        // Opens the profile in the Instagram app when it is installed. If that launch throws, it
        // falls back to any handler of the same link; without the app, the link goes straight to a
        // general viewer.
        findViewById(R.id.btn_instagram_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppInstallChecker.isInstagramInstalled(SettingActivity.this)) {
                    try {
                        String uri = "http://instagram.com/_u/sample_account";
                        Intent likeIng = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri)).setData(Uri
                                .parse(uri));
                        likeIng.setPackage("com.instagram.android");
                        startActivity(likeIng);
                    } catch (Exception e) {
                        String uri = "http://instagram.com/_u/sample_account";
                        Intent like = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(like);
                    }
                } else {
                    String uri = "http://instagram.com/_u/sample_account";
                    Intent like = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(like);
                }
            }
        });

        // Same pattern as the Instagram row: YouTube app first, then any viewer if the app launch
        // throws or the app is absent.
        findViewById(R.id.btn_youtube_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppInstallChecker.isYoutubeInstalled(SettingActivity.this)) {
                    try {
                        String uri = "https://www.youtube.com/channel/UC0000000000000000000000/featured?disable_polymer=1";
                        Intent likeIng = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri))
                                .setData(Uri.parse(uri));
                        likeIng.setPackage("com.google.android.youtube");
                        startActivity(likeIng);
                    } catch (Exception e) {
                        String uri = "https://www.youtube.com/channel/UC0000000000000000000000/featured?disable_polymer=1";
                        Intent like = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(like);
                    }
                } else {
                    String url = "https://www.youtube.com/channel/UC0000000000000000000000/featured?disable_polymer=1";
                    Intent like = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(like);
                }
            }
        });


        findViewById(R.id.btn_rate_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUtil.rate(SettingActivity.this);
            }
        });

        findViewById(R.id.btn_feedback_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 sendFeedbackEmail(SettingActivity.this);
            }
        });

        findViewById(R.id.btn_localization_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocalizationEmail();
            }
        });

        hashtagButton = findViewById(R.id.btn_hashtag_ll);
        hashtagButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareHashtag = PreferencesUtil.getString(SettingActivity.this, "sysconfig", "hashtag");

                // Toggle: a missing or "y" value becomes "n" and deselects the row; any other
                // value becomes "y" and selects it.
                if (shareHashtag == null || "y".equals(shareHashtag)) {
                    PreferencesUtil.putString(SettingActivity.this, "sysconfig", "hashtag", "n");
                    hashtagButton.setSelected(false);
                } else {
                    PreferencesUtil.putString(SettingActivity.this, "sysconfig", "hashtag", "y");
                    hashtagButton.setSelected(true);
                }
            }
        });

        // On open, a missing value is stored as "y", so the hashtag option defaults to on.
        String shareHashtag = PreferencesUtil.getString(SettingActivity.this, "sysconfig", "hashtag");
        if (shareHashtag == null || "y".equals(shareHashtag)) {
            PreferencesUtil.putString(SettingActivity.this, "sysconfig", "hashtag", "y");
            hashtagButton.setSelected(true);
        } else {
            hashtagButton.setSelected(false);
        }
        // Hides the section headers, rows and two divider lines.
        if(SysConfig.useFacebookAds){
            findViewById(R.id.txt_general).setVisibility(View.GONE);
            findViewById(R.id.btn_hashtag_ll).setVisibility(View.GONE);
            findViewById(R.id.txt_follow_us).setVisibility(View.GONE);
            findViewById(R.id.btn_youtube_ll).setVisibility(View.GONE);
            findViewById(R.id.btn_instagram_ll).setVisibility(View.GONE);
            findViewById(R.id.txt_others).setVisibility(View.GONE);
            findViewById(R.id.btn_localization_ll).setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
        }
    }

    private void applyTypeface(int id){
        TextView textView = (TextView)findViewById(id);
        textView.setTypeface(MyMovieApplication.gothamTypeface);
    }

    /**
     * Returns appName followed directly by versionName with no separator, or an empty string when
     * the package lookup fails.
     */
    private String getVersionText(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return PlayerConfig.appName+info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

    }

    /**
     * Send to developers feedback
     */
    public static void sendFeedbackEmail(Activity context) {
        // Static so other screens can call it with their own Activity. Any Throwable is printed
        // and swallowed, so the caller keeps running.
        try {
            Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
            String[] emailto = new String[]{"feedback@mail.example"};
            String[] cc = new String[0];
            email.putExtra(Intent.EXTRA_EMAIL, emailto);
            email.putExtra(Intent.EXTRA_CC, cc);
            email.putExtra(Intent.EXTRA_SUBJECT, "Feedback to " + PlayerConfig.appName);
            email.setType("message/rfc822");
            context.startActivity(Intent.createChooser(email, "Choose Email Client"));
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Offer the developers help with localization
     */
    private void sendLocalizationEmail() {

        // Uses the same recipient and empty CC as the feedback email, adds body text asking for
        // the language, and opens a chooser.
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        String[] emailto = new String[]{"feedback@mail.example"};
        String[] cc = new String[0];
        email.putExtra(Intent.EXTRA_EMAIL, emailto);
        email.putExtra(Intent.EXTRA_CC, cc);
        email.putExtra(Intent.EXTRA_TEXT, "I would like to help you translate the My Movie. Please contact me. Language:\n");
        email.putExtra(Intent.EXTRA_SUBJECT, "Localization to " + PlayerConfig.appName);
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Choose Email Client"));
    }
}
