/*
 * Drives the app's VideoPlayView over a project built on the fly: a red-then-blue video followed
 * by a green still photo. A listener records every progress time, each change of the clip being
 * played and the number of ends. The tests then check playback order and timing, that pause
 * freezes progress, that seeks show the expected colour, and how a rotated source reports its turn
 * and aspect ratio.
 */
package mobi.alriro.ffplayerlib.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.view.VideoPlayView;

import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static mobi.alriro.mymovietext.activity.EditorTest.centre;
import static mobi.alriro.mymovietext.activity.EditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The project model and VideoPlayView's player, with a clip of one second of red then one of blue
 * at 10 frames a second, and a green photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoPlayView view;
    private VideoProject project;
    /**
     * Times in ms from onPlayProgress, in call order.
     */
    private final List<Long> progress = new ArrayList<>();
    /**
     * One entry per change of clip, so consecutive reports from the same clip add only one entry.
     */
    private final List<VideoClip> clipsPlayed = new ArrayList<>();
    /**
     * Counts onPlayEnd calls, so an end reported twice would show.
     */
    private int ends;

    private File redThenBlue() throws Exception {
        // This is the same 20-frame red and blue source as in ExportTest, but without -f mp4,
        // since the clip.mp4 name lets ffmpeg pick the format.
        return MediaLibraryTest.ffmpeg(folder.newFile("clip.mp4"), "-f", "lavfi", "-i",
                "color=red:size=160x120:rate=10:duration=1[a];color=blue:size=160x120:rate=10:duration=1[b];[a][b]concat",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-pix_fmt", "yuv420p");
    }

    private File greenPhoto() throws Exception {
        File photo = folder.newFile("photo.png");
        // The 80x60 green bitmap is saved as PNG at quality 100, a lossless format, so the colour
        // survives exactly.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    private void showProject() throws Exception {
        PlayerCore video = new PlayerCore();
        video.setPath(redThenBlue().getPath());
        PlayerCore photo = new ImagePlayerCore();
        photo.setPath(greenPhoto().getPath());
        project = new VideoProject();
        project.addClip(new VideoClip(video, 0, video.getTotalFrameNumber() - 1));
        // The photo goes through ImagePlayerCore, which also reports a frame count, so both clips
        // use the same inclusive end of count less one.
        project.addClip(new VideoClip(photo, 0, photo.getTotalFrameNumber() - 1));
        project.setAspectRatio(1);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        view = new VideoPlayView(activity, null);
        root.addView(view, new FrameLayout.LayoutParams(320, 320));
        activity.setContentView(root);
        view.setVideoProject(project);
        view.setVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onPlayProgress(long time, String timeText) {
                progress.add(time);
                // Clips are compared by identity with !=, so only a switch to a different
                // VideoClip object adds an entry.
                if (clipsPlayed.isEmpty() || clipsPlayed.get(clipsPlayed.size() - 1) != view.getNowPart()) {
                    clipsPlayed.add(view.getNowPart());
                }
            }

            @Override
            public void onPlayEnd() {
                ends++;
            }
        });
        // Playback is already running at this point, as the first test checks with isPlaying.
        idle(50);
    }

    /** The colour at the middle of what OESPlayView shows. */
    private int shownColour() {
        return centre(view.findViewById(R.id.oes_play_view));
    }

    @Test
    public void playsTheClipsInOrderToTheEndAndPauseStopsTime() throws Exception {
        showProject();
        assertTrue(view.isPlaying());
        idle(500);
        view.pause();
        idle(50);
        // The count is taken after pause has settled; 300 ms later it must be unchanged, because
        // no progress may arrive while paused.
        int count = progress.size();
        idle(300);
        assertEquals(count, progress.size());
        assertFalse(view.isPlaying());

        view.resume();
        // Waits up to 100 rounds of 100 ms for the end, then a further 200 ms, so that a second
        // onPlayEnd would be caught.
        for (int i = 0; i < 100 && ends == 0; i++) {
            idle(100);
        }
        idle(200);
        assertEquals(1, ends);
        assertEquals(2, clipsPlayed.size());
        assertEquals(project.getClip(0), clipsPlayed.get(0));
        assertEquals(project.getClip(1), clipsPlayed.get(1));
        // Times rise strictly, so no frame is reported twice and none goes backwards.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // The last time lands within 100 ms of the project's duration, and there is one progress
        // call per frame of the whole project.
        assertEquals(project.getDuration(), progress.get(progress.size() - 1), 100);
        assertEquals(project.getTotalFrameCount(), progress.size());
    }

    @Test
    public void seekShowsThatFrame() throws Exception {
        showProject();
        view.pause();
        // Here the argument works as a frame index: 15 falls in the blue second and 9 is the last
        // red frame.
        view.setPreviewProgress(15);
        idle(50);
        assertColour(Color.BLUE, shownColour());
        view.setPreviewProgress(9);
        idle(50);
        assertColour(Color.RED, shownColour());
        // seekTo takes ms, and 2500 lies past the two-second video inside the photo, so the
        // current clip switches as well.
        view.seekTo(2500);
        idle(50);
        assertColour(Color.GREEN, shownColour());
        assertEquals(project.getClip(1), view.getNowPart());
    }

    @Test
    public void aSourceRecordedTurnedIsReadWithItsRotation() throws Exception {
        File source = redThenBlue();
        PlayerCore video = new PlayerCore();
        video.setPath(source.getPath());
        File rotated = MediaLibraryTest.ffmpeg(folder.newFile("rotated.mp4"), "-i", source.getPath(),
                "-c", "copy", "-metadata:s:v", "rotate=270");
        PlayerCore turned = new PlayerCore();
        turned.setPath(rotated.getPath());
        // rotate=270 reads back as a 90-degree turn. The aspect ratio then follows the turned
        // picture, 120/160, while the plain source stays 160/120.
        assertEquals(90, turned.getRotation());
        assertEquals(120f / 160f, turned.getVideoAspectRatio(), 0.001);
        assertEquals(160f / 120f, video.getVideoAspectRatio(), 0.001);
    }
}
