package mobi.alriro.mymovietext.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mobi.alriro.lib.activity.FragmentActivityTemplate;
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

    private static final int REQUEST_EDIT = 1;

    private PermissionsHelper permissionsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        musicDirPath = SysConfig.getMusicDir();

        findViewById(R.id.btn_home_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(HomeActivity.this, GalleryActivity.class), REQUEST_EDIT);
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
     * The picks go on to the screen that the entry opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            startActivity(new Intent(this, VideoActivity.class).putExtras(data));
        }
    }

    @Override
    public void onPermissionsGranted() {
        FileUtils.getInstance(this).copyAssets("music", musicDirPath);
    }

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
