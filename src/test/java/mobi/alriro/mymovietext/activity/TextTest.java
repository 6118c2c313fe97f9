/*
 * Checks that text typed in the editor's text panel appears on the overlay layer, follows a drag
 * and appears in the same place in the saved movie. The test types "Hello", picks a font and
 * confirms, then drags the overlay from its centre to three quarters of its width. It checks the
 * overlay and a decoded frame of the saved file with white, which counts near-white pixels in a
 * strip of the picture. The static helpers come from EditBarTest, CanvasEffectTest and EditorTest.
 */
package mobi.alriro.mymovietext.activity;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.mymovietext.R;

import static mobi.alriro.mymovietext.activity.EditBarTest.touch;
import static mobi.alriro.mymovietext.activity.EditBarTest.draw;
import static mobi.alriro.mymovietext.activity.EditBarTest.redClip;
import static mobi.alriro.mymovietext.activity.CanvasEffectTest.save;
import static mobi.alriro.mymovietext.activity.EditBarTest.editor;
import static mobi.alriro.mymovietext.activity.EditBarTest.frame;
import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A line of text on the movie, typed, set in a font, moved and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The white pixels between the fractions of the picture's width, across its middle band. */
    private static int white(Bitmap picture, float from, float to) {
        int count = 0;
        // Columns run from width × from, truncated, up to but not including width × to; rows cover
        // the middle third. On a 320-pixel width, 0.25 to 0.75 scans x from 80 to 239.
        for (int x = (int) (picture.getWidth() * from); x < picture.getWidth() * to; x++) {
            for (int y = picture.getHeight() / 3; y < picture.getHeight() * 2 / 3; y++) {
                int pixel = picture.getPixel(x, y);
                // The shifts take red, green and blue out of the packed ARGB int and ignore alpha.
                // All three channels must exceed 200 for the pixel to count.
                count += (pixel >> 16 & 0xff) > 200 && (pixel >> 8 & 0xff) > 200 && (pixel & 0xff) > 200 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void typedTextShowsWhereItIsDraggedInThePreviewAndTheSavedMovie() throws Exception {
        ActivityController<VideoActivity> controller = editor(redClip(folder, 3));
        VideoActivity editor = controller.get();
        editor.findViewById(R.id.btn_text).performClick();
        ViewGroup panel = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.panel_layout)).getChildAt(0);
        ((EditText) panel.getChildAt(0)).setText("Hello");
        panel.findViewWithTag("font1").performClick();
        panel.findViewWithTag("ok").performClick();
        idle(50);
        View layer = editor.findViewById(R.id.draw_sticker_view);
        // More than 20 white pixels in the middle half shows that the text was drawn around the
        // centre.
        assertTrue(white(draw(layer), 0.25f, 0.75f) > 20);

        // The drag moves the text right by a quarter of the layer's width, at constant height.
        touch(layer, MotionEvent.ACTION_DOWN, layer.getWidth() / 2f, layer.getHeight() / 2f);
        touch(layer, MotionEvent.ACTION_MOVE, layer.getWidth() * 3 / 4f, layer.getHeight() / 2f);
        touch(layer, MotionEvent.ACTION_UP, layer.getWidth() * 3 / 4f, layer.getHeight() / 2f);
        Bitmap moved = draw(layer);
        // No white is left in the strip just left of the old centre, and white is found to the
        // right, so the text moved and was not copied.
        assertEquals(0, white(moved, 0.2f, 0.45f));
        assertTrue(white(moved, 0.55f, 1) > 20);
        editor.findViewById(R.id.panel_layout).findViewById(R.id.btn_ok).performClick();

        VideoGrabber movie = save(editor);
        // The frame index for 1.5 s into the movie, rounded. At 25 fps this is round(37.5) = 38.
        Bitmap picture = frame(movie, (int) Math.round(1.5 * movie.getFrameRate()));
        assertEquals(0, white(picture, 0.2f, 0.45f));
        assertTrue(white(picture, 0.55f, 1) > 20);
        movie.release();
        controller.pause().stop().destroy();
    }
}
