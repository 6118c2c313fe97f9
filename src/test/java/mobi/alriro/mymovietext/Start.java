package mobi.alriro.mymovietext;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import mobi.alriro.mymovietext.activity.HomeActivity;
import mobi.alriro.mymovietext.activity.HomeActivityTest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app at its home screen under Robolectric, as a user who allows storage, prints what
 * the screen shows and the tracks copied, and saves a picture of it to target/home.png. Run by the
 * README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivityTest.tracksCopied();
        View root = home.getWindow().getDecorView();
        System.out.println("Shown: " + home.getClass().getSimpleName() + ", entries:");
        printTexts(root);
        System.out.println("Tracks in " + HomeActivity.musicDirPath + ": "
                + Arrays.toString(new File(HomeActivity.musicDirPath).list()));
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
