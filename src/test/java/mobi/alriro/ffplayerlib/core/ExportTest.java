package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.tools.AudioExporter;
import mobi.alriro.ffplayerlib.tools.ReverseTaskLegacy;
import mobi.alriro.ffplayerlib.tools.SoftClipExporter;
import mobi.alriro.ffplayerlib.tools.VideoReverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving, sound alone and reversing, read back with FFmpeg and VideoGrabber.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /** FFmpeg's "green". */
    private static final int LAVFI_GREEN = 0xFF008000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A clip of one second of red then one of blue at 10 frames a second, with a tone. */
    private VideoClip redThenBlue() throws Exception {
        File file = MediaLibraryTest.ffmpeg(folder.newFile(), "-f", "lavfi", "-i",
                "color=red:size=160x120:rate=10:duration=1[a];color=blue:size=160x120:rate=10:duration=1[b];[a][b]concat",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-pix_fmt", "yuv420p", "-f", "mp4");
        PlayerCore core = new PlayerCore();
        core.setPath(file.getPath());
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
            for (int i = 0; i < seconds * 20 && !finished; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            return finished;
        }
    }

    /** Saves and waits; true when it finished. */
    private static boolean save(Exporter exporter) throws Exception {
        Finish finish = new Finish();
        exporter.export(finish);
        return finish.await(30);
    }

    private static String probe(String path, String entries) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start();
        InputStream in = probe.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; (n = in.read()) >= 0; ) {
            out.write(n);
        }
        return out.toString().trim();
    }

    /** The frame as a bitmap. */
    private static Bitmap frame(VideoGrabber grabber, int n) {
        grabber.setFrameNumber(n);
        byte[] pixels = new byte[grabber.getImageWidth() * grabber.getImageHeight() * 2];
        grabber.readFrameToArray(pixels);
        Bitmap bitmap = Bitmap.createBitmap(grabber.getImageWidth(), grabber.getImageHeight(), Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        return bitmap;
    }

    private static void assertColour(int expected, int actual) {
        assertEquals(Integer.toHexString(actual), Color.red(expected), Color.red(actual), 48);
        assertEquals(Integer.toHexString(actual), Color.green(expected), Color.green(actual), 48);
        assertEquals(Integer.toHexString(actual), Color.blue(expected), Color.blue(actual), 48);
    }

    @Test
    public void projectSavesAsTheMovieThePreviewShows() throws Exception {
        VideoClip fast = redThenBlue();
        fast.setPlaySpeed(2);
        File greenFile = MediaLibraryTest.ffmpeg(folder.newFile(), "-f", "lavfi", "-i", "color=green:size=160x120:rate=10:duration=1",
                "-pix_fmt", "yuv420p", "-f", "mp4");
        greenFile = MediaLibraryTest.ffmpeg(folder.newFile(), "-i", greenFile.getPath(), "-c", "copy", "-metadata:s:v", "rotate=270", "-f", "mp4");
        PlayerCore green = new PlayerCore();
        green.setPath(greenFile.getPath());
        VideoProject project = new VideoProject();
        project.addClip(fast);
        project.addClip(new VideoClip(green, 0, green.getTotalFrameNumber() - 1));
        project.setAspectRatio(1);
        project.setVideoDpi(VideoDpi.DPI_320);
        AudioSource music = new AudioSource();
        music.setPath(MediaLibraryTest.ffmpeg(folder.newFile(), "-f", "lavfi", "-i", "sine=frequency=1000:duration=3", "-f", "wav").getPath());
        project.addMusicClip(new MusicClip(new AudioSegment(music, 0, 3000), 0, 2000));
        Sticker sticker = new Sticker(RuntimeEnvironment.getApplication());
        Bitmap yellow = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(Color.YELLOW);
        sticker.setBitmap(yellow);
        sticker.setDesignWidth(320);
        StickerShowState place = new StickerShowState();
        place.matrix = new Matrix();
        place.matrix.setTranslate(140, 20);
        sticker.addKeyframe(place);
        sticker.setEndTime(2000);
        project.getStickers().add(sticker);
        WatermarkInfo watermark = new WatermarkInfo();
        watermark.load(RuntimeEnvironment.getApplication().getResources(), "watermark/img_watermark01.png");
        project.setWatermark(watermark);

        assertTrue(save(new SoftVideoExporter(project)));
        String movie = project.getOutputPath();
        assertTrue(movie.startsWith(new File(android.os.Environment.getExternalStorageDirectory(), "Movie Editor").getPath()));
        assertEquals(2.0, Double.parseDouble(probe(movie, "format=duration")), 0.15);
        assertEquals("video\naudio", probe(movie, "stream=codec_type"));
        VideoGrabber grabber = new VideoGrabber(movie);
        assertEquals(320, grabber.getImageWidth());
        assertEquals(320, grabber.getImageHeight());
        assertColour(Color.RED, frame(grabber, 7).getPixel(160, 160));
        assertColour(Color.BLUE, frame(grabber, 22).getPixel(160, 160));
        Bitmap rotated = frame(grabber, 45);
        assertColour(LAVFI_GREEN, rotated.getPixel(160, 300));
        assertColour(Color.BLACK, rotated.getPixel(20, 160));
        assertColour(Color.YELLOW, frame(grabber, 30).getPixel(160, 40));
        int marked = frame(grabber, 45).getPixel(270, 300);
        grabber.release();

        project.setWatermark(null);
        project.getStickers().clear();
        assertTrue(save(new SoftVideoExporter(project)));
        grabber = new VideoGrabber(project.getOutputPath());
        int plain = frame(grabber, 45).getPixel(270, 300);
        grabber.release();
        assertColour(LAVFI_GREEN, plain);
        assertTrue(Color.red(marked) > Color.red(plain) + 100);
    }

    @Test
    public void soundAloneSavesAsMp3AtItsBitRate() throws Exception {
        VideoProject project = new VideoProject();
        project.addClip(redThenBlue());
        project.setAudioBitRate(128000);
        project.setOutputName("tone");
        assertTrue(save(new AudioExporter(project)));
        assertTrue(project.getOutputPath().endsWith("/tone.mp3"));
        assertEquals("mp3,128000", probe(project.getOutputPath(), "stream=codec_name,bit_rate"));
        assertEquals(2.0, Double.parseDouble(probe(project.getOutputPath(), "format=duration")), 0.1);
    }

    @Test
    public void reversingGivesTheFramesLastFirstInEachOrder() throws Exception {
        VideoClip clip = redThenBlue();
        VideoProject project = new VideoProject();
        project.addClip(clip);
        ReverseTaskLegacy task = new ReverseTaskLegacy(project, clip, null);
        Finish finish = new Finish();
        task.setReverseListener(finish);
        task.start();
        assertTrue(finish.await(30));
        assertEquals("video\naudio", probe(project.getReverseVideoPath(), "stream=codec_type"));
        VideoGrabber reversed = new VideoGrabber(project.getReverseVideoPath());
        assertEquals(20, reversed.getLengthInFrames());
        assertColour(Color.BLUE, frame(reversed, 0).getPixel(80, 60));
        assertColour(Color.BLUE, frame(reversed, 9).getPixel(80, 60));
        assertColour(Color.RED, frame(reversed, 10).getPixel(80, 60));
        reversed.release();

        int[][] orders = {{Color.BLUE, Color.RED}, {Color.BLUE, Color.RED, Color.RED, Color.BLUE},
                {Color.RED, Color.BLUE, Color.BLUE, Color.RED}};
        VideoReverse.ReverseMode[] modes = {VideoReverse.ReverseMode.REVERSE,
                VideoReverse.ReverseMode.REVERSE_ORIGINAL, VideoReverse.ReverseMode.ORIGINAL_REVERSE};
        project.setAudioMode(VideoReverse.AudioMode.NONE);
        for (int m = 0; m < modes.length; m++) {
            project.setReverseMode(modes[m]);
            assertTrue(save(new SoftClipExporter(project, clip, null)));
            VideoGrabber saved = new VideoGrabber(project.getOutputPath());
            assertEquals(orders[m].length * 10, saved.getLengthInFrames());
            for (int i = 0; i < orders[m].length; i++) {
                assertColour(orders[m][i], frame(saved, i * 10 + 5).getPixel(80, 60));
            }
            saved.release();
        }
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        VideoProject project = new VideoProject();
        project.addClip(redThenBlue());
        SoftVideoExporter exporter = new SoftVideoExporter(project);
        Finish finish = new Finish();
        exporter.export(finish);
        exporter.cancel();
        assertFalse(finish.await(1));
        assertFalse(new File(project.getOutputPath()).exists());
    }
}
