/*
 * Robolectric tests for stickers the user makes from a photo. The first test goes from the
 * editor's sticker panel through the picker into CutoutActivity, draws a loop, and follows the
 * saved cut-out back into the editor and into the saved movie. The second sends a photo to
 * CutoutActivity with a share intent and cuts it with a chosen shape. The third deletes a sticker
 * from the panel. All of them read the diy folder on external storage, and each cut-out test runs
 * in the same order: create the photo, start the activity with cutout(), draw or pick a shape,
 * then collect the result with kept().
 */
package mobi.alriro.mymovietext.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.mymovietext.R;

import static mobi.alriro.mymovietext.activity.EditBarTest.touch;
import static mobi.alriro.mymovietext.activity.EditBarTest.redClip;
import static mobi.alriro.mymovietext.activity.CanvasEffectTest.save;
import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static mobi.alriro.mymovietext.activity.EditBarTest.editor;
import static mobi.alriro.mymovietext.activity.EditBarTest.frame;
import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stickers of one's own: cut out of a photo, kept first in the sticker panel, placed, deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class CutoutTest {

    /**
     * A new temporary folder for each test holds the generated photo and the red clip, and the
     * rule deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The stickers are expected to be written here on external storage, not under the temporary
     * folder. Both kept() and the delete test list this folder directly.
     */
    private static File diy() {
        return new File(Environment.getExternalStorageDirectory(), "mymovietext/diySticker");
    }

    /** A blue photo, 200x200. */
    private Uri photo() throws Exception {
        // newFile throws if photo.png already exists, so photo() can only be called once in each
        // test.
        File file = folder.newFile("photo.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so every pixel stays exactly blue and the colour checks on the
            // cut-out compare against a known value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri, as a picker result carries it in its data or a share intent carries it in
        // EXTRA_STREAM.
        return Uri.fromFile(file);
    }

    /** The sticker panel's first tab, with the "+" cell first. */
    private static RecyclerView diyTab(VideoActivity editor) throws Exception {
        // The sticker button builds the pager, and the idle lets its fragments attach before page
        // 0 is looked up.
        editor.findViewById(R.id.btn_sticker).performClick();
        idle(50);
        ViewPager pager = editor.findViewById(R.id.pager);
        // Asks the pager's adapter for page 0, the tab of the user's own stickers, whose view
        // holds the recycler view that the tests click.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        return page.getView().findViewById(R.id.recycler_view);
    }

    private static ActivityController<CutoutActivity> cutout(Intent intent) throws Exception {
        // The write permission is granted before setup so the activity does not stop to ask for
        // it. The rationale check in aSentPhotoIsCutByTheChosenShape builds its first controller
        // without this grant on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CutoutActivity> controller = Robolectric.buildActivity(CutoutActivity.class, intent).setup();
        // 300 ms lets the photo load and the drawing view get its size before the test reads
        // getWidth and getHeight.
        idle(300);
        return controller;
    }

    private static Bitmap kept(CutoutActivity cutout) throws Exception {
        // The cutout button starts the save. The loop waits up to 100 rounds of 20 ms, about 2 s,
        // for the activity to finish. The folder must then hold exactly one file, which is decoded
        // for pixel checks.
        cutout.findViewById(R.id.btn_cutout).performClick();
        for (int i = 0; i < 100 && !cutout.isFinishing(); i++) {
            idle(20);
        }
        File[] files = diy().listFiles();
        assertEquals(1, files.length);
        return BitmapFactory.decodeFile(files[0].getPath());
    }

    @Test
    public void aLoopDrawnRoundThePhotoBecomesTheFirstStickerAndShowsInTheMovie() throws Exception {
        ActivityController<VideoActivity> controller = editor(redClip(folder, 2));
        VideoActivity editor = controller.get();
        // Tapping the first cell of the own-sticker tab must start a GET_CONTENT activity for a
        // result.
        diyTab(editor).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.FrameLayout1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Answering the picker with RESULT_OK and the blue photo's Uri makes the editor start
        // another activity for a result. The test takes that intent as the one that opens the
        // cutout screen.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo()));
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();

        CutoutActivity cutout = cutout(opened.intent).get();
        View canvas = ((ViewGroup) cutout.findViewById(R.id.layout_cutout)).getChildAt(0);
        // The loop is a triangle around the canvas centre, with r a quarter of the shorter side.
        // On a 400x300 canvas, r is 75 and the points are (200,75), (275,225) and (125,225).
        float side = Math.min(canvas.getWidth(), canvas.getHeight());
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f, r = side / 4;
        touch(canvas, MotionEvent.ACTION_DOWN, cx, cy - r);
        touch(canvas, MotionEvent.ACTION_MOVE, cx + r, cy + r);
        touch(canvas, MotionEvent.ACTION_MOVE, cx - r, cy + r);
        touch(canvas, MotionEvent.ACTION_UP, cx - r, cy + r);
        // The cut-out must be narrower than the 200-pixel photo. It must be blue at three quarters
        // of its height, inside the triangle's wide lower part, and fully transparent near its
        // top-left corner, outside the triangle.
        Bitmap sticker = kept(cutout);
        int w = sticker.getWidth(), h = sticker.getHeight();
        assertTrue(w < 200);
        assertColour(Color.BLUE, sticker.getPixel(w / 2, h * 3 / 4));
        assertEquals(0, Color.alpha(sticker.getPixel(w / 10, h / 10)));
        // 4097 is the result code the test expects this screen to set. It is passed back unchanged
        // to the editor below.
        assertEquals(4097, shadowOf(cutout).getResultCode());

        // The cutout's result intent is handed to the editor under the same request intent. The
        // new sticker must then be at tab position 1, right after the first cell, and that cell is
        // the one placed.
        shadowOf(editor).receiveResult(opened.intent, 4097, shadowOf(cutout).getResultIntent());
        idle(50);
        RecyclerView tab = editor.findViewById(R.id.pager).findViewById(R.id.recycler_view);
        assertEquals(View.GONE, editor.findViewById(R.id.pager).findViewById(R.id.diy_txt).getVisibility());
        tab.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fl_icon).performClick();
        idle(50);
        editor.findViewById(R.id.panel_layout).findViewById(R.id.btn_ok).performClick();
        // save() comes from CanvasEffectTest. The frame checked is the one numbered by the rounded
        // frame rate, about one second in. It must show the blue sticker in the middle and the red
        // clip at x=20, near the left edge.
        VideoGrabber movie = save(editor);
        Bitmap picture = frame(movie, (int) Math.round(movie.getFrameRate()));
        assertColour(Color.BLUE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        assertColour(Color.RED, picture.getPixel(20, picture.getHeight() / 2));
        movie.release();
        // The editor's lifecycle is run to its end after the grabber is released.
        controller.pause().stop().destroy();
    }

    @Test
    public void aSentPhotoIsCutByTheChosenShape() throws Exception {
        // A share intent carrying the photo in EXTRA_STREAM. CutoutActivity must be the first
        // activity that resolves it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
        assertEquals(CutoutActivity.class.getName(), screens.get(0).activityInfo.name);
        // Denied once before: the screen asks again.
        ActivityController<CutoutActivity> asking = Robolectric.buildActivity(CutoutActivity.class, send);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With no permission granted and the rationale flag set, setup must leave
        // WRITE_EXTERNAL_STORAGE as the first entry of the last permission request.
        asking.setup();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions[0]);
        // A second controller, built by cutout() with the permission granted, does the actual cut.
        CutoutActivity cutout = cutout(send).get();
        // The shape button shows a panel as layout_cutout's second child, and the panel's first
        // child is the list of shapes. The cell at position 1 is the shape the test expects to be
        // a diamond.
        cutout.findViewById(R.id.btn_shape).performClick();
        idle(200);
        ViewGroup panel = (ViewGroup) ((ViewGroup) cutout.findViewById(R.id.layout_cutout)).getChildAt(1);
        ((RecyclerView) panel.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // A diamond covers the centre but not the corners. So the centre must be blue, and the
        // points a fifth of the way in from the top-left and bottom-right must be transparent. On
        // a 200x200 result those points are (40,40) and (160,160), both at a distance of 120 from
        // the centre against a reach of 100.
        Bitmap diamond = kept(cutout);
        int w = diamond.getWidth(), h = diamond.getHeight();
        assertColour(Color.BLUE, diamond.getPixel(w / 2, h / 2));
        assertEquals(0, Color.alpha(diamond.getPixel(w / 5, h / 5)));
        assertEquals(0, Color.alpha(diamond.getPixel(w * 4 / 5, h * 4 / 5)));
    }

    @Test
    public void deletingAStickerOfOnesOwnRemovesItsFileAndCell() throws Exception {
        // Writes a 20x20 blue sticker straight into the folder before the editor opens. The number
        // after diy_ in its name is read as a time.
        diy().mkdirs();
        File own = new File(diy(), "diy_1000.png");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(own)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A name with no dot has no time in it: it takes the current one and comes first.
        try (FileOutputStream out = new FileOutputStream(new File(diy(), "notes"))) {
            out.write(1);
        }
        ActivityController<VideoActivity> controller = editor(redClip(folder, 1));
        RecyclerView tab = diyTab(controller.get());
        // The panel has three cells, so diy_1000.png, which is ordered after the file with no dot,
        // is at position 2. Its delete button is the one pressed.
        assertEquals(3, tab.getAdapter().getItemCount());
        tab.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_del_item).performClick();
        // Deleting must remove the file at once and shrink the adapter to two cells: the first
        // cell and the entry for the file with no dot.
        assertFalse(own.exists());
        assertEquals(2, tab.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }
}
