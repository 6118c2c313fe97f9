/*
 * Robolectric tests of the clip edit bar. Clips are generated with ffmpeg and passed to
 * VideoActivity as the picker's JSON. Each edit taps a timeline cell and then a bar button, and
 * the result is checked as pixels in the drawn preview and in frames read back from the saved
 * movie. CutoutTest and EditorTest also use the static helpers here: editor, redClip, touch, draw,
 * frame and assertColour. All waiting goes through EditorTest.idle, which advances the main looper
 * alongside real time.
 */
package mobi.alriro.mymovietext.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.MediaLibraryTest;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.ffplayerlib.core.VideoInfo;
import mobi.alriro.ffplayerlib.core.VideoItem;
import mobi.alriro.mymovietext.R;

import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clip edit bar, from the timeline to the saved movie.
 */
@RunWith(RobolectricTestRunner.class)
public class EditBarTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opaque pure green in ARGB, the same colour as the 0x00FF00 source in the first test.
     */
    private static final int GREEN = 0xFF00FF00;

    /** The editor on the videos, as the picker hands them over. */
    static ActivityController<VideoActivity> editor(File... videos) {
        // The tests rely on the order of the arguments becoming the order of the clips on the
        // timeline.
        List<VideoInfo> picks = new ArrayList<>();
        for (File video : videos) {
            picks.add(new VideoInfo(new VideoItem(video.getPath(), "0", false)));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(GalleryActivity.EXTRA_VIDEO_INFOS, new Gson().toJson(picks));
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // Playback is paused right after setup so the preview stays on a fixed frame for the pixel
        // checks.
        controller.get().getPlayView().pause();
        return controller;
    }

    /** Taps the clip on the timeline and then the button of the edit bar. */
    private static void edit(VideoActivity editor, int clip, int button) throws Exception {
        idle(50);
        RecyclerView timeline = editor.findViewById(R.id.recycler_view);
        // Timeline position 0 is not a clip, so clip n is at adapter position n+1. Tapping it
        // brings up the edit bar in panel_layout, where the button is looked up.
        timeline.findViewHolderForAdapterPosition(clip + 1).itemView.performClick();
        editor.findViewById(R.id.panel_layout).findViewById(button).performClick();
        idle(50);
    }

    /**
     * Walks the tree depth first and adds the view and each descendant that is an instance of
     * type, in tree order, so get(0) is the first one met. It finds the trim dialog's seek bar and
     * button without using ids.
     */
    private static List<View> children(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            children(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** A red clip of the seconds, 320x180 at 10 frames a second, without sound. */
    static File redClip(TemporaryFolder folder, int seconds) throws Exception {
        // The lavfi colour source gives a solid red video. Because the file is always named
        // red.mp4, redClip can only be called once in each test.
        return MediaLibraryTest.ffmpeg(folder.newFile("red.mp4"), "-f", "lavfi", "-i",
                "color=red:size=320x180:rate=10:duration=" + seconds, "-pix_fmt", "yuv420p");
    }

    static void touch(View view, int action, float x, float y) {
        // The down time and event time are both now, and the meta state is 0. Each event is sent
        // through dispatchTouchEvent as if it came from the screen.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static Bitmap draw(View view) {
        // Renders the view into an ARGB bitmap of its current size. A view with zero width or
        // height makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    static Bitmap shown(VideoActivity editor) {
        return draw(editor.findViewById(R.id.oes_play_view));
    }

    public static Bitmap frame(VideoGrabber grabber, int n) {
        grabber.setFrameNumber(n);
        // The buffer holds two bytes per pixel to match the RGB_565 bitmap it is copied into. A
        // 426x320 frame takes 272,640 bytes.
        byte[] pixels = new byte[grabber.getImageWidth() * grabber.getImageHeight() * 2];
        grabber.readFrameToArray(pixels);
        Bitmap bitmap = Bitmap.createBitmap(grabber.getImageWidth(), grabber.getImageHeight(), Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        return bitmap;
    }

    public static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Checks the blue, green and red bytes (shifts 0, 8 and 16) to within 48 each and
            // ignores alpha, so small drift from compression still passes. For example, expected
            // 0xFFFF0000 accepts 0xFFEE1010, since 0xEE is 17 off and 0x10 is 16 off.
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 48);
        }
    }

    @Test
    public void eachEditShowsInThePreviewAndTheSavedMovie() throws Exception {
        // Clip a is one second of red followed by one second of green at 320x240, with a
        // two-second tone. Clip b is 160x240 blue and yellow placed side by side, 320x240 in
        // total, with no sound.
        File redThenGreen = MediaLibraryTest.ffmpeg(folder.newFile("a.mp4"), "-f", "lavfi", "-i",
                "color=red:size=320x240:rate=10:duration=1[a];color=0x00FF00:size=320x240:rate=10:duration=1[b];[a][b]concat",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-pix_fmt", "yuv420p");
        File blueYellow = MediaLibraryTest.ffmpeg(folder.newFile("b.mp4"), "-f", "lavfi", "-i",
                "color=blue:size=160x240:rate=10:duration=1[a];color=yellow:size=160x240:rate=10:duration=1[b];[a][b]hstack",
                "-pix_fmt", "yuv420p");
        ActivityController<VideoActivity> controller = editor(redThenGreen, blueYellow);
        VideoActivity editor = controller.get();

        edit(editor, 0, R.id.btn_reverse);
        // btn_start begins the reverse. The loop waits up to 200 rounds of 50 ms for the dialog to
        // close, after which the reversed clip must open on green.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            idle(50);
        }
        assertColour(GREEN, shown(editor).getPixel(160, 160));

        edit(editor, 0, R.id.btn_trim);
        Dialog trim = ShadowDialog.getLatestDialog();
        ((SeekBar) children(trim.getWindow().getDecorView(), SeekBar.class, new ArrayList<View>()).get(0)).setProgress(10);
        children(trim.getWindow().getDecorView(), Button.class, new ArrayList<View>()).get(0).performClick();
        idle(50);
        assertColour(Color.RED, shown(editor).getPixel(160, 160));

        edit(editor, 0, R.id.btn_speed);
        SeekBar rate = editor.findViewById(R.id.seek_bar);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // apply the speed.
        rate.setProgress(30);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);

        // Copying adds a second blue-yellow clip as clip 2. Mirroring clip 1 swaps its halves,
        // putting yellow left of centre and blue right of it.
        edit(editor, 1, R.id.btn_copy);
        edit(editor, 1, R.id.btn_mirror);
        Bitmap mirrored = shown(editor);
        assertColour(Color.YELLOW, mirrored.getPixel(100, 160));
        assertColour(Color.BLUE, mirrored.getPixel(220, 160));
        // Rotating the copy must leave black at x=20 in the preview.
        edit(editor, 2, R.id.btn_rotate);
        assertColour(Color.BLACK, shown(editor).getPixel(20, 160));

        edit(editor, 0, R.id.btn_filter);
        RecyclerView filters = editor.findViewById(R.id.filter_list);
        // Filter 2 on clip 0 must tag only the first timeline cell. Reopening the filter list for
        // clip 1 must mark position 1 there and leave clip 0's cell unselected.
        filters.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(50);
        RecyclerView timeline = editor.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, timeline.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.filter_tag).getVisibility());
        assertEquals(View.GONE, timeline.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.filter_tag).getVisibility());
        edit(editor, 1, R.id.btn_filter);
        assertNull(timeline.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_select).getBackground());
        filters = editor.findViewById(R.id.filter_list);
        assertEquals(View.VISIBLE, filters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.effect_selected).getVisibility());
        assertEquals(View.INVISIBLE, filters.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.effect_selected).getVisibility());

        // The saved movie must be about 2250 ms long. Frames 6, 25 and 55 are checked for the
        // colours of the first, mirrored and rotated clips, and x=405 presumes a frame at least
        // 406 pixels wide.
        VideoGrabber saved = CanvasEffectTest.save(editor);
        assertEquals(2250, saved.getLengthInTime(), 100);
        assertColour(Color.RED, frame(saved, 6).getPixel(213, 160));
        Bitmap second = frame(saved, 25);
        assertColour(Color.YELLOW, second.getPixel(150, 160));
        assertColour(Color.BLUE, second.getPixel(270, 160));
        Bitmap third = frame(saved, 55);
        assertColour(Color.BLACK, third.getPixel(20, 160));
        assertColour(Color.BLACK, third.getPixel(405, 160));
        saved.release();
        controller.pause().stop().destroy();
    }

    @Test
    public void deleteTakesTheClipOutAndOneClipHidesMoveAndDelete() throws Exception {
        File red = MediaLibraryTest.ffmpeg(folder.newFile("red.mp4"), "-f", "lavfi", "-i",
                "color=red:size=320x240:rate=10:duration=1", "-pix_fmt", "yuv420p");
        File blue = MediaLibraryTest.ffmpeg(folder.newFile("blue.mp4"), "-f", "lavfi", "-i",
                "color=blue:size=320x240:rate=10:duration=2", "-pix_fmt", "yuv420p");
        ActivityController<VideoActivity> two = editor(red, blue);
        VideoActivity editor = two.get();
        // Deleting clip 0 leaves the two-second blue clip. After 900 ms the adapter must hold 1 +
        // 3 items, the total must read 0:02 and the preview must be blue.
        edit(editor, 0, R.id.btn_delete);
        idle(900);
        RecyclerView timeline = editor.findViewById(R.id.recycler_view);
        assertEquals(1 + 3, timeline.getAdapter().getItemCount());
        assertEquals("0:02", ((TextView) editor.findViewById(R.id.txt_total_time)).getText().toString());
        assertColour(Color.BLUE, shown(editor).getPixel(160, 160));
        two.pause().stop().destroy();

        ActivityController<VideoActivity> one = editor(red);
        // On an editor with one clip, hiding the bar and tapping the clip again must show trim but
        // hide move and delete.
        edit(one.get(), 0, R.id.btn_hide);
        idle(50);
        ((RecyclerView) one.get().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        View bar = one.get().findViewById(R.id.panel_layout);
        assertEquals(View.GONE, bar.findViewById(R.id.btn_move).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btn_trim).getVisibility());
        one.pause().stop().destroy();
    }
}
