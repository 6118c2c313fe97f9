/*
 * Builds a two-second red-then-blue clip with ffmpeg, saves projects with SoftVideoExporter and
 * reads the output back through VideoGrabber. It checks that the watermark shows in the saved
 * picture and that cancelling leaves nothing behind. Finish polls its flag while also running the
 * main looper's queued tasks, so a finish that is posted to the main thread is still seen.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static mobi.alriro.mymovietext.activity.EditBarTest.frame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving at library level what no screen test reaches, read back with VideoGrabber.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A clip of one second of red then one of blue at 10 frames a second, with a tone. */
    private VideoClip redThenBlue() throws Exception {
        // The concat filter joins red and blue into 20 frames, and -shortest cuts the sound to the
        // picture. -f mp4 is given because the temporary file's name carries no .mp4 extension
        // from which ffmpeg could pick the format.
        File file = MediaLibraryTest.ffmpeg(folder.newFile(), "-f", "lavfi", "-i",
                "color=red:size=160x120:rate=10:duration=1[a];color=blue:size=160x120:rate=10:duration=1[b];[a][b]concat",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-pix_fmt", "yuv420p", "-f", "mp4");
        PlayerCore core = new PlayerCore();
        core.setPath(file.getPath());
        // The end frame is inclusive, so it is the frame count less one.
        return new VideoClip(core, 0, core.getTotalFrameNumber() - 1);
    }

    /** Tells whether the work it listens to finished. */
    private static class Finish implements ExportListener {
        boolean finished;

        public void onStart() {
        }

        public void onProgress(int progress) {
        }

        public void onFinish() {
            finished = true;
        }

        public void onError() {
        }

        /** Waits up to the seconds for it. */
        boolean await(int seconds) throws InterruptedException {
            // Each round sleeps 50 ms and then lets 50 ms of main-looper time pass, so 20 rounds
            // make about a second. The loop stops as soon as finished turns true.
            for (int i = 0; i < seconds * 20 && !finished; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            return finished;
        }
    }

    /** Saves and waits; true when it finished. */
    public static boolean save(Exporter exporter) throws Exception {
        Finish finish = new Finish();
        exporter.export(finish);
        return finish.await(30);
    }

    /** The saved movie's picture at the watermark's corner, a second in. */
    private static int corner(VideoProject project) throws Exception {
        assertTrue(save(new SoftVideoExporter(project)));
        VideoGrabber grabber = new VideoGrabber(project.getOutputPath());
        // Frame index 10 at 10 frames a second is one second in.
        int pixel = frame(grabber, 10).getPixel(270, 300);
        grabber.release();
        return pixel;
    }

    @Test
    public void theWatermarkIsSavedUntilItIsTakenOff() throws Exception {
        VideoProject project = new VideoProject();
        project.addClip(redThenBlue());
        project.setAspectRatio(1);
        project.setVideoDpi(VideoDpi.DPI_320);
        WatermarkInfo watermark = new WatermarkInfo();
        watermark.load(RuntimeEnvironment.getApplication().getResources(), "watermark/img_watermark01.png");
        project.setWatermark(watermark);
        // The same project is saved twice, so the watermark is the only difference between the two
        // reads. Without it the corner is black; with it the red channel must be more than 100
        // higher.
        int marked = corner(project);
        project.setWatermark(null);
        int plain = corner(project);
        assertColour(Color.BLACK, plain);
        assertTrue(Integer.toHexString(marked), Color.red(marked) > Color.red(plain) + 100);
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        VideoProject project = new VideoProject();
        project.addClip(redThenBlue());
        SoftVideoExporter exporter = new SoftVideoExporter(project);
        Finish finish = new Finish();
        exporter.export(finish);
        exporter.cancel();
        // Cancelled right after it starts, the work must not report finishing within a second, and
        // no file may exist at the output path.
        assertFalse(finish.await(1));
        assertFalse(new File(project.getOutputPath()).exists());
    }
}
