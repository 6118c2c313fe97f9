/*
 * Tests the editor's music panel end to end. musicPanel opens VideoActivity on a generated 6 s
 * clip with its own 440 Hz tone. addTrack picks the first bundled track through the picker,
 * mixToMusicEnd mutes the clip's own sound, and loudness saves the movie and measures each second
 * of its audio. Helpers from EditBarTest, EditorTest, ToolsTest and CanvasEffectTest supply the
 * touching, idling, picking and saving. With the clip's tone muted, any loud second must come from
 * the music, which shows where a track plays and when it is gone.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.android.controller.ActivityController;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.MediaLibraryTest;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.MusicTimeControllerTabStrip;

import static mobi.alriro.mymovietext.activity.EditBarTest.touch;
import static mobi.alriro.mymovietext.activity.EditBarTest.draw;
import static mobi.alriro.mymovietext.activity.EditBarTest.editor;
import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Music on the editor's timeline, placed and mixed, through to the saved movie's sound.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The editor on a 6 s clip with a loud tone of its own, its music panel open. */
    private ActivityController<VideoActivity> musicPanel() throws Exception {
        // Home is set up first so that its start-up work, including setting
        // HomeActivity.musicDirPath, has run before the editor opens.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The clip is 6 s of red 320x180 video at 10 fps with a 6 s 440 Hz sine, so its own sound
        // is loud throughout until it is muted.
        ActivityController<VideoActivity> controller = editor(MediaLibraryTest.ffmpeg(folder.newFile("tone.mp4"),
                "-f", "lavfi", "-i", "color=red:size=320x180:rate=10:duration=6", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=6", "-shortest", "-pix_fmt", "yuv420p"));
        controller.get().findViewById(R.id.btn_music).performClick();
        idle(50);
        return controller;
    }

    private static View panel(VideoActivity editor) {
        // The open panel is the first child of panel_layout. It is looked up again after each
        // change.
        return ((ViewGroup) editor.findViewById(R.id.panel_layout)).getChildAt(0);
    }

    /** Taps the empty music timeline, takes the first bundled track in the picker. */
    private static void addTrack(VideoActivity editor) throws Exception {
        RecyclerView timeline = panel(editor).findViewById(R.id.recycler_view);
        // A tap near the left of the empty music timeline opens the track picker for a result.
        touch(timeline, MotionEvent.ACTION_DOWN, 10, 10);
        touch(timeline, MotionEvent.ACTION_UP, 10, 10);
        Intent toPicker = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picker is told the clip's length, 6000 ms, with 150 ms of slack.
        assertEquals(6000, toPicker.getLongExtra("video_time", 0), 150);
        ToolsTest.takeFirstBundledTrack(editor, toPicker);
        idle(50);
        View shown = panel(editor);
        // Renders the panel once into an offscreen bitmap of its own size, as a shown frame would.
        shown.draw(new Canvas(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Slides the mix to its music end, which silences the clips' own sound. */
    private static void mixToMusicEnd(VideoActivity editor) {
        View mix = panel(editor).findViewById(R.id.sounds_seek_bar);
        // x = 0 is the bar's music end, so touching there at mid height sets the mix fully to
        // music.
        touch(mix, MotionEvent.ACTION_DOWN, 0, mix.getHeight() / 2f);
        touch(mix, MotionEvent.ACTION_UP, 0, mix.getHeight() / 2f);
    }

    /** The mean loudness of each second of the saved movie's sound. */
    private static long[] loudness(VideoActivity editor) throws Exception {
        // The grabber returned by CanvasEffectTest.save is released at once, and the output file
        // is opened again for its audio.
        CanvasEffectTest.save(editor).release();
        AudioGrabber sound = new AudioGrabber(ShareActivity.editProject.getOutputPath());
        long[] seconds = new long[5];
        for (int s = 0; s < seconds.length; s++) {
            // Asks for one second of 16-bit samples, which is rate × channels × 2 bytes. For
            // example, 44100 Hz stereo gives 44100 × 2 × 2 = 176400 bytes.
            byte[] samples = sound.readSampleFromFifo(sound.getSampleRate() * sound.getAudioChannels() * 2);
            long sum = 0;
            for (int i = 0; i + 1 < samples.length; i += 2) {
                // Joins each little-endian byte pair into a signed short. The low byte is masked
                // to 0..255 and the high byte keeps its sign, so the bytes 0x00, 0xFF give −256
                // and add 256 to the sum.
                sum += Math.abs((short) ((samples[i] & 0xff) | samples[i + 1] << 8));
            }
            // Mean absolute amplitude: the sum divided by the sample count, which is half the byte
            // count.
            seconds[s] = sum / (samples.length / 2);
        }
        sound.release();
        return seconds;
    }

    @Test
    public void aTrackDraggedToTwoSecondsIsHeardFromThereAtTheMixChosen() throws Exception {
        ActivityController<VideoActivity> controller = musicPanel();
        VideoActivity editor = controller.get();
        addTrack(editor);
        MusicTimeControllerTabStrip strip = panel(editor).findViewById(R.id.music_controller_tab_strip);
        // The strip's first child holds one view per track, so exactly one is expected after
        // adding.
        assertEquals(1, ((ViewGroup) strip.getChildAt(0)).getChildCount());
        // A third of the strip's width stands for 2 s of the 6 s clip.
        float y = strip.getHeight() / 2f, third = strip.getTotalWidth() / 3;
        // Grabbing the track at x = 4 and releasing a third of the way along moves its start to
        // about 2 s.
        touch(strip, MotionEvent.ACTION_DOWN, 4, y);
        touch(strip, MotionEvent.ACTION_MOVE, third, y);
        touch(strip, MotionEvent.ACTION_UP, third, y);
        mixToMusicEnd(editor);
        long[] seconds = loudness(editor);
        // With the clip muted, seconds 0 and 1 come before the music and stay near silent, while
        // seconds 3 and 4 carry it. Second 2, at the boundary, is not checked.
        assertTrue(seconds[0] + " " + seconds[1], seconds[0] < 20 && seconds[1] < 20);
        assertTrue(seconds[3] + " " + seconds[4], seconds[3] > 50 && seconds[4] > 50);
        controller.pause().stop().destroy();
    }

    @Test
    public void aTrackIsShownWhenThePanelOpensAgainAndOnceDeletedIsNotHeard() throws Exception {
        ActivityController<VideoActivity> controller = musicPanel();
        VideoActivity editor = controller.get();
        addTrack(editor);
        mixToMusicEnd(editor);
        // OK closes the panel, and reopening it shows whether the track was kept.
        panel(editor).findViewById(R.id.btn_ok).performClick();
        editor.findViewById(R.id.btn_music).performClick();
        idle(50);
        MusicTimeControllerTabStrip strip = panel(editor).findViewById(R.id.music_controller_tab_strip);
        assertEquals(1, ((ViewGroup) strip.getChildAt(0)).getChildCount());
        // The add button is hidden while a track is on the timeline and visible again once the
        // track is deleted.
        assertEquals(View.INVISIBLE, panel(editor).findViewById(R.id.btn_add_music).getVisibility());
        // Tapping the middle of the strip selects the track so the delete button can remove it.
        touch(strip, MotionEvent.ACTION_DOWN, strip.getTotalWidth() / 2, strip.getHeight() / 2f);
        touch(strip, MotionEvent.ACTION_UP, strip.getTotalWidth() / 2, strip.getHeight() / 2f);
        panel(editor).findViewById(R.id.btn_music_del).performClick();
        assertEquals(0, ((ViewGroup) strip.getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, panel(editor).findViewById(R.id.btn_add_music).getVisibility());
        // The mix is still at the music end, so with no track every second must be quiet.
        for (long second : loudness(editor)) {
            assertTrue(String.valueOf(second), second < 20);
        }
        controller.pause().stop().destroy();
    }
}
