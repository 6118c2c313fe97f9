/*
 * Tests stickers in VideoActivity on a 4 s red clip. pick opens the sticker panel and chooses a
 * sticker that reads as GREEN, and touches on draw_sticker_view move it. save renders the movie,
 * and at reads back its frames at given times. Each test compares the live preview with those
 * saved frames, so a sticker must sit in the same place in both. Red under a point shows the
 * sticker is not there, and green shows it is. hints counts the long-touch warning overlays so a
 * test can check the warning appears only once.
 */
package mobi.alriro.mymovietext.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.StickerLongTouchWarnView;

import static mobi.alriro.mymovietext.activity.EditBarTest.touch;
import static mobi.alriro.mymovietext.activity.EditBarTest.draw;
import static mobi.alriro.mymovietext.activity.EditBarTest.redClip;
import static mobi.alriro.mymovietext.activity.CanvasEffectTest.save;
import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static mobi.alriro.mymovietext.activity.EditBarTest.editor;
import static mobi.alriro.mymovietext.activity.EditBarTest.frame;
import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Stickers: picked, shown, moved along a recorded path, timed, and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opaque pure green, the colour the picked sticker shows at its centre.
     */
    private static final int GREEN = 0xFF00FF00;

    private ActivityController<VideoActivity> redMovie() throws Exception {
        // Opens 4 s of red video from EditBarTest.redClip in the editor.
        return editor(redClip(folder, 4));
    }

    /** Opens "sticker" and picks the first sticker of the second tab. */
    private static void pick(VideoActivity editor) throws Exception {
        editor.findViewById(R.id.btn_sticker).performClick();
        idle(50);
        // The tab buttons sit in the indicator's first child, and index 1 is the second tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        idle(50);
        ViewPager pager = editor.findViewById(R.id.pager);
        PagerAdapter pages = pager.getAdapter();
        // instantiateItem returns the fragment for page 1, whose view is the RecyclerView of
        // stickers.
        Fragment page = (Fragment) pages.instantiateItem(pager, 1);
        ((RecyclerView) page.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(50);
    }

    /** The saved movie's picture at the time. */
    private static Bitmap at(VideoGrabber movie, long ms) {
        // Turns a time into a frame index with rounding. At 25 fps, 700 ms gives 17.5, which
        // rounds to frame 18.
        return frame(movie, (int) Math.round(ms * movie.getFrameRate() / 1000));
    }

    private static int hints(VideoActivity editor) {
        // The warning is added straight to the content root, so only its direct children are
        // counted.
        ViewGroup content = editor.findViewById(android.R.id.content);
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            count += content.getChildAt(i) instanceof StickerLongTouchWarnView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aPickedStickerShowsWhereItIsDraggedInThePreviewAndTheSavedMovieAndTheHintOnlyOnce() throws Exception {
        ActivityController<VideoActivity> controller = redMovie();
        VideoActivity editor = controller.get();
        pick(editor);
        assertEquals(1, hints(editor));
        View layer = editor.findViewById(R.id.draw_sticker_view);
        // A newly picked sticker sits at the centre of the layer.
        assertColour(GREEN, draw(layer).getPixel(layer.getWidth() / 2, layer.getHeight() / 2));
        // Back discards the sticker and leaves the centre transparent.
        editor.findViewById(R.id.panel_layout).findViewById(R.id.btn_back).performClick();
        assertColour(Color.TRANSPARENT, draw(layer).getPixel(layer.getWidth() / 2, layer.getHeight() / 2));

        View play = editor.findViewById(R.id.btn_play_back);
        TextView now = editor.findViewById(R.id.txt_now_time);
        // Playing for about 2 s and pausing moves the clock. Scrolling the timeline far left
        // brings it back to 0:00, so the second sticker starts at the beginning.
        play.performClick();
        idle(2000);
        play.performClick();
        assertNotEquals("0:00", now.getText().toString());
        ((RecyclerView) editor.findViewById(R.id.recycler_view)).scrollBy(-10000, 0);
        idle(50);
        assertEquals("0:00", now.getText().toString());
        pick(editor);
        // Picking again must not add a second warning.
        assertEquals(1, hints(editor));
        float x = layer.getWidth() / 2f, y = layer.getHeight() / 2f;
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        // Dragging right by a quarter of the width moves the sticker from the centre to three
        // quarters across.
        touch(layer, MotionEvent.ACTION_MOVE, x + layer.getWidth() / 4f, y);
        touch(layer, MotionEvent.ACTION_UP, x + layer.getWidth() / 4f, y);
        assertColour(GREEN, draw(layer).getPixel(layer.getWidth() * 3 / 4, layer.getHeight() / 2));
        editor.findViewById(R.id.panel_layout).findViewById(R.id.btn_ok).performClick();
        VideoGrabber movie = save(editor);
        Bitmap picture = at(movie, 1000);
        // One second in, the saved frame has the sticker where it was dragged and plain red where
        // it started.
        assertColour(GREEN, picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2));
        assertColour(Color.RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        movie.release();
        controller.pause().stop().destroy();
    }

    @Test
    public void holdingAndMovingRecordsThePathThatTheMovieFollows() throws Exception {
        ActivityController<VideoActivity> controller = redMovie();
        VideoActivity editor = controller.get();
        pick(editor);
        View layer = editor.findViewById(R.id.draw_sticker_view);
        float x = layer.getWidth() / 2f, y = layer.getHeight() / 2f;
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        // Holding for 250 ms before moving turns the drag into path recording, which plays the
        // clip while the sticker's positions are taken.
        Thread.sleep(250);
        touch(layer, MotionEvent.ACTION_MOVE, x, y);
        assertTrue(editor.getPlayView().isPlaying());
        idle(1000);
        // About 1 s into play, the sticker jumps a third of the width to the right. It stays there
        // for about 1.2 s until release, which stops play.
        touch(layer, MotionEvent.ACTION_MOVE, x + layer.getWidth() / 3f, y);
        idle(1200);
        touch(layer, MotionEvent.ACTION_UP, x + layer.getWidth() / 3f, y);
        assertTrue(!editor.getPlayView().isPlaying());
        editor.findViewById(R.id.panel_layout).findViewById(R.id.btn_ok).performClick();

        VideoGrabber movie = save(editor);
        // At 700 ms the recorded path still has the sticker at the centre. At 1600 ms it is a
        // third to the right and the centre is red.
        Bitmap early = at(movie, 700), later = at(movie, 1600);
        int w = early.getWidth(), h = early.getHeight();
        assertColour(GREEN, early.getPixel(w / 2, h / 2));
        assertColour(Color.RED, later.getPixel(w / 2, h / 2));
        assertColour(GREEN, later.getPixel(w / 2 + w / 3, h / 2));
        movie.release();
        controller.pause().stop().destroy();
    }

    @Test
    public void aStickerTimedToTheSecondHalfStaysOutOfTheFirst() throws Exception {
        ActivityController<VideoActivity> controller = redMovie();
        VideoActivity editor = controller.get();
        pick(editor);
        View time = editor.findViewById(R.id.sticker_time_control_view);
        // The time control is drawn once before it is touched, as it would be on screen.
        draw(time);
        touch(time, MotionEvent.ACTION_DOWN, 1, 1);
        // Dragging from the left edge across half the width moves the sticker's start to the
        // middle of the 4 s clip, at 2 s.
        touch(time, MotionEvent.ACTION_MOVE, 1 + time.getWidth() / 2f, 1);
        touch(time, MotionEvent.ACTION_UP, 1 + time.getWidth() / 2f, 1);
        editor.findViewById(R.id.panel_layout).findViewById(R.id.btn_ok).performClick();

        VideoGrabber movie = save(editor);
        Bitmap early = at(movie, 1000), later = at(movie, 3000);
        // At 1 s the centre is plain red, and at 3 s the sticker shows.
        assertColour(Color.RED, early.getPixel(early.getWidth() / 2, early.getHeight() / 2));
        assertColour(GREEN, later.getPixel(later.getWidth() / 2, later.getHeight() / 2));
        movie.release();
        controller.pause().stop().destroy();
    }
}
