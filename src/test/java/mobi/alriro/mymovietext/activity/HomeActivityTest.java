/*
 * Drives HomeActivity under Robolectric and checks its start-up: its settings button shows, it
 * copies the bundled "music" assets into HomeActivity.musicDirPath, and Back asks for confirmation
 * before finishing. tracksCopied is the shared check. It polls the main looper while FileUtils
 * copies on another thread, and it compares each copied file's length with its asset. The second
 * test feeds onRequestPermissionsResult by hand to show that copying starts once both storage
 * permissions come back granted. Files in musicDirPath outlive each test, so that test deletes a
 * track before expecting no copy.
 */
package mobi.alriro.mymovietext.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Waits for FileUtils' copying thread to have copied every bundled track whole, and tells
     * whether it had.
     */
    public static boolean tracksCopied() throws Exception {
        // The asset list is read again on every attempt. A file counts as copied only when its
        // byte length equals the asset's.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Up to 40 tries 50 ms apart, about two seconds, before returning false.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            // Runs main-thread work that Robolectric holds back, such as callbacks posted by the
            // copier.
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (String name : assets.list("music")) {
                long length = 0;
                try (InputStream in = assets.open("music/" + name)) {
                    // Counts the asset's bytes by reading it through, since the stream gives no
                    // length. A half-written copy is shorter and fails the match.
                    for (int n; (n = in.read(new byte[8192])) > 0; ) {
                        length += n;
                    }
                }
                all &= new File(HomeActivity.musicDirPath, name).length() == length;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsHomeAndCopiesTracksThenBackAsksBeforeQuitting() throws Exception {
        // Granting both storage permissions up front lets setup start the copy without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();

        assertTrue(home.findViewById(R.id.btn_home_setting).isShown());
        assertTrue(HomeActivity.musicDirPath.endsWith("/.music/"));
        assertTrue(tracksCopied());

        // A track that cannot be written fails the whole copy, though later tracks copy fine.
        File blocked = new File(HomeActivity.musicDirPath, "All_My_Shuffling.mp3");
        // Replacing the track file with a directory of the same name makes writing that track
        // fail.
        assertTrue(blocked.delete() && blocked.mkdir());
        // The one-slot array lets the anonymous callback report back: null means no callback yet,
        // "" means success, and any other text is the error.
        final String[] error = new String[1];
        FileUtils.getInstance(home).setCallback(new FileUtils.FileOperateCallback() {
            public void onSuccess() {
                error[0] = "";
            }

            public void onError(String message) {
                error[0] = message;
            }
        });
        FileUtils.getInstance(home).copyAssets("music", HomeActivity.musicDirPath);
        // Polls for about two seconds at most, stopping as soon as either callback fires.
        for (int i = 0; i < 40 && error[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clearing the callback keeps later copies from writing into this array. The directory is
        // then removed so the track can be copied again.
        FileUtils.getInstance(home).setCallback(null);
        assertTrue(blocked.delete());
        assertTrue(error[0] != null && !error[0].isEmpty());

        // Back must show the exit prompt instead of finishing, and only its OK button finishes.
        home.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.txt_exit_ok).performClick();
        assertTrue(home.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void asksForStorageAgainWhenDeniedAndCopiesOnceGranted() throws Exception {
        // Deleting one track keeps files from an earlier test from satisfying tracksCopied.
        // musicDirPath is null until a HomeActivity sets it, hence the fallback.
        new File(HomeActivity.musicDirPath == null ? "/" : HomeActivity.musicDirPath, "Sandbox.mp3").delete();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Write is granted but read is denied, so nothing may be copied.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(tracksCopied());
        controller.pause().stop().destroy();

        // An interrupted request answers with empty arrays: nothing is granted.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        request = shadowOf(controller.get()).getLastRequestedPermission();
        // Empty arrays are what an interrupted request delivers.
        controller.get().onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertFalse(tracksCopied());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        request = shadowOf(home).getLastRequestedPermission();
        // Write is requested first, matching the order of the results passed below.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(tracksCopied());
        controller.pause().stop().destroy();
    }
}
