/*
 * Holds the home buttons and routes each one to a screen. Editing opens the gallery in multi-pick
 * mode and forwards every pick to VideoActivity. The sound, speed and reverse tools open the
 * gallery in single mode, store the one pick as JSON in preferences, and then open the tool.
 * Storage permissions are requested when PermissionsHelper reports runtime support, and once they
 * are granted the bundled tracks are copied into the music folder. Back asks for confirmation
 * before closing.
 */
package mobi.alriro.mymovietext.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;

import mobi.alriro.ffplayerlib.core.VideoInfo;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.utils.FileUtils;
import mobi.alriro.mymovietext.utils.PermissionsHelper;
import mobi.alriro.mymovietext.widgets.HomeInsDialog;
import mobi.alriro.mymovietext.widgets.RecommendDialog;

/**
 * The launcher: one entry per screen.
 */
public class HomeActivity extends FragmentActivityTemplate implements PermissionsHelper.PermissionsListener {

    /**
     * Where the bundled tracks are copied to, ending in "/"; MusicManager reads them there.
     */
    public static String musicDirPath;

    /**
     * These codes tell onActivityResult which button opened the gallery, so each must be distinct.
     */
    private static final int REQUEST_EDIT = 1, REQUEST_MP3 = 2, REQUEST_SPEED = 3, REQUEST_REVERSE = 4;

    private PermissionsHelper permissionsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Set on every onCreate, before the permission path below may copy tracks into it.
        musicDirPath = SysConfig.getMusicDir();

        findViewById(R.id.btn_home_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(HomeActivity.this, GalleryActivity.class), REQUEST_EDIT);
            }
        });
        findViewById(R.id.btn_home_mp3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickOne(REQUEST_MP3);
            }
        });
        findViewById(R.id.btn_home_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickOne(REQUEST_SPEED);
            }
        });
        findViewById(R.id.btn_home_reverse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickOne(REQUEST_REVERSE);
            }
        });
        findViewById(R.id.btn_home_studio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, StudioActivity.class));
            }
        });
        findViewById(R.id.btn_home_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SettingActivity.class));
            }
        });
        findViewById(R.id.btn_home_recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RecommendDialog(HomeActivity.this).show();
            }
        });

        // Without runtime permission support the copy runs at once; otherwise it is left to the
        // helper, whose check is started in onPostCreate.
        if (PermissionsHelper.supportsRuntimePermissions()) {
            permissionsHelper = PermissionsHelper.getForActivity(this);
            permissionsHelper.setRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            onPermissionsGranted();
        }
    }

    /**
     * The helper is attached once onStart has run its transaction, so it asks only then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (permissionsHelper != null) {
            permissionsHelper.checkPermissions();
        }
    }

    /**
     * Single mode makes the gallery return right after the first tap.
     */
    private void pickOne(int requestCode) {
        startActivityForResult(new Intent(this, GalleryActivity.class).putExtra(GalleryActivity.EXTRA_SINGLE, true), requestCode);
    }

    /**
     * The picks go on to the screen that the entry opens: the editor takes them all; a tool reads
     * its one from the preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick carries no data, so nothing below is read.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_EDIT) {
            // putExtras copies the gallery's extras, the JSON of every pick, onto the editor's
            // intent.
            startActivity(new Intent(this, VideoActivity.class).putExtras(data));
        } else {
            Gson gson = new Gson();
            // The JSON list is parsed as an array; single mode returns after the first tap, so
            // index 0 is that pick, and returnPicks never sends an empty list.
            VideoInfo pick = gson.fromJson(data.getStringExtra(GalleryActivity.EXTRA_VIDEO_INFOS), VideoInfo[].class)[0];
            // The pick reaches the tool through the "Tag" preferences file under this key, not
            // through the intent, so the tool must read the same file name and key.
            PreferencesUtil.putString(this, "Tag", "add_one_video_info_key", gson.toJson(pick));
            // REQUEST_MP3 opens the sound tool, REQUEST_SPEED the speed tool, and any other code
            // that gets here, which is only REQUEST_REVERSE, opens the reverse tool.
            startActivity(new Intent(this, requestCode == REQUEST_MP3 ? VideoToMP3Activity.class
                    : requestCode == REQUEST_SPEED ? SpeedActivity.class : ReversedActivity.class));
        }
    }

    @Override
    public void onPermissionsGranted() {
        // Copies the assets' "music" folder into musicDirPath, which onCreate has already set.
        FileUtils.getInstance(this).copyAssets("music", musicDirPath);
    }

    /**
     * A refusal is ignored; the bundled tracks are simply not copied.
     */
    @Override
    public void onPermissionsDenied(String[] deniedPermissions) {
    }

    @Override
    public void onBackPressed() {
        final HomeInsDialog dialog = new HomeInsDialog(this);
        dialog.show();
        dialog.setTitleText(R.string.home_exit_title, MyMovieApplication.gothamTypeface);
        dialog.setOkButton(R.string.home_exit_ok, MyMovieApplication.gothamTypeface, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before finish keeps the dialog from outliving the activity's window.
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelButton(R.string.home_exit_cancel, MyMovieApplication.gothamTypeface, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
