/*
 * Drives the editor screen through its panels by clicking list items and buttons, then checks both
 * the on-screen preview and the saved movie read back with VideoGrabber. item scrolls a panel's
 * RecyclerView so a holder exists before it is clicked. save goes through the save button, the
 * export dialog and the share step, and opens the project's output. Each test ends by taking the
 * activity through pause, stop and destroy.
 */
package mobi.alriro.mymovietext.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.alriro.ffplayerlib.core.TimelineObject;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.EffectView;

import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static mobi.alriro.mymovietext.activity.EditBarTest.draw;
import static mobi.alriro.mymovietext.activity.EditBarTest.editor;
import static mobi.alriro.mymovietext.activity.EditBarTest.frame;
import static mobi.alriro.mymovietext.activity.EditBarTest.redClip;
import static mobi.alriro.mymovietext.activity.EditBarTest.shown;
import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The movie's shape and background, its filter and vignette, and effects over time.
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasEffectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holders exist only for laid-out positions, so the list scrolls there and waits before
     * asking. An item that is not laid out yields a null holder, and the call on it would then
     * throw.
     */
    private static View item(VideoActivity editor, int position) throws Exception {
        RecyclerView list = editor.findViewById(R.id.panel_layout).findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static VideoGrabber save(VideoActivity editor) throws Exception {
        editor.findViewById(R.id.btn_save).performClick();
        // The export dialog is found as the latest dialog shown, through Robolectric's
        // ShadowDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
        // The output path is read from ShareActivity's static project, so the share step has to
        // run first.
        EditorTest.share(shadowOf(editor).getNextStartedActivity());
        return new VideoGrabber(ShareActivity.editProject.getOutputPath());
    }

    @Test
    public void shapeAndBackgroundShowInThePreviewAndTheMovie() throws Exception {
        ActivityController<VideoActivity> controller = editor(redClip(folder, 2));
        VideoActivity editor = controller.get();
        editor.findViewById(R.id.btn_canvas).performClick();
        idle(50);
        // Items are chosen by position: 4 in the shape list, then 1 in the colour list. The
        // asserts that follow expect a white band above a red picture, which ties the test to the
        // lists' order.
        item(editor, 4).findViewById(R.id.image).performClick();
        editor.findViewById(R.id.btn_canvas_color).performClick();
        idle(50);
        item(editor, 1).findViewById(R.id.icon_img).performClick();
        idle(50);
        Bitmap preview = shown(editor);
        View play = editor.findViewById(R.id.video_play_view);
        Bitmap whole = draw(play);
        // y = 20 is near the top of the play view, outside the picture, where the background
        // shows.
        assertColour(Color.WHITE, whole.getPixel(play.getWidth() / 2, 20));
        assertColour(Color.RED, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));

        // Background item 3 gives a tile, which is checked only as differing from the plain white.
        item(editor, 3).findViewById(R.id.icon_img).performClick();
        idle(50);
        int tile = draw(play).getPixel(play.getWidth() / 2, 20);
        assertTrue(Integer.toHexString(tile), tile != whole.getPixel(play.getWidth() / 2, 20));
        VideoGrabber tall = save(editor);
        // The tall shape saves at 320x568. Point (160, 40) lies in the background band, and (160,
        // 284) is the centre, inside the red clip.
        assertEquals(320, tall.getImageWidth());
        assertEquals(568, tall.getImageHeight());
        Bitmap picture = frame(tall, 10);
        assertColour(tile, picture.getPixel(160, 40));
        assertColour(Color.RED, picture.getPixel(160, 284));
        tall.release();
        controller.pause().stop().destroy();
    }

    @Test
    public void theVignetteIsKeptWhenTheFiltersOpenAgain() throws Exception {
        ActivityController<VideoActivity> controller = editor(redClip(folder, 2));
        VideoActivity editor = controller.get();
        editor.findViewById(R.id.btn_filter).performClick();
        idle(50);
        ((RecyclerView) editor.findViewById(R.id.filter_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        editor.findViewById(R.id.panel_layout).findViewById(R.id.btn_back).performClick();
        editor.findViewById(R.id.btn_filter).performClick();
        idle(50);
        assertTrue(((RecyclerView) editor.findViewById(R.id.filter_list)).findViewHolderForAdapterPosition(0).itemView.isSelected());
        controller.pause().stop().destroy();
    }

    @Test
    public void holdingAnEffectPaintsAPartThatDeleteTakesAway() throws Exception {
        ActivityController<VideoActivity> controller = editor(redClip(folder, 2));
        VideoActivity editor = controller.get();
        editor.findViewById(R.id.btn_effect).performClick();
        idle(50);
        View effect = ((RecyclerView) editor.findViewById(R.id.effect_list)).findViewHolderForAdapterPosition(0).itemView;
        long time = SystemClock.uptimeMillis();
        // A hand-made touch stream: down, a small move after 250 ms of real time, then about a
        // second of idling before up, so the effect is held for roughly 1000 ms of playback.
        effect.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(250);
        effect.dispatchTouchEvent(MotionEvent.obtain(time, time + 250, MotionEvent.ACTION_MOVE, 11, 10, 0));
        idle(1000);
        effect.dispatchTouchEvent(MotionEvent.obtain(time, time + 1250, MotionEvent.ACTION_UP, 11, 10, 0));
        idle(50);
        EffectView effects = (EffectView) ((ViewGroup) editor.findViewById(R.id.panel_layout)).getChildAt(0);
        TimelineObject part = effects.getSeletDelPart();
        // The painted part must span about 1000 ms, within 250.
        assertEquals(1000, part.getEndTime() - part.getStartTime(), 250);
        editor.findViewById(R.id.btn_effect_del).performClick();
        // Deleting clears the selected part.
        assertNull(effects.getSeletDelPart());
        controller.pause().stop().destroy();
    }
}
