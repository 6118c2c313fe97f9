/*
 * Exercises the native library end to end. ffmpeg makes source media in a temporary folder,
 * FFmpegFrameRecorder writes clips and MP3s, and VideoGrabber and AudioGrabber read them back,
 * with ffprobe checking what the Java side does not report. Pictures are judged by the colour at
 * the frame's centre, and sound by the mean absolute sample level over index ranges. Calling
 * start() again before each further read lets one grabber be read several times after its speed,
 * volume or mix changes, and every grabber is released at the end.
 */
package mobi.alriro.ffplayerlib.core;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static mobi.alriro.mymovietext.activity.EditBarTest.assertColour;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * libffplayer through the three Java classes. Under Robolectric, as every other user of the
 * library, since a native library loads in one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two seconds at 10 frames a second: five frames each of red, green, blue and white. */
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
    private static final int WIDTH = 320, HEIGHT = 240, FRAMES = 20;

    /** Runs Debian's ffmpeg to make test media; gives the file. */
    public static File ffmpeg(File out, String... args) throws Exception {
        // -nostdin keeps ffmpeg off the test's standard input, and -y overwrites the empty file
        // that TemporaryFolder.newFile has already created. The output path is added last, where
        // ffmpeg expects it.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit fails the test at once, rather than leaving a missing or partial file
        // for later asserts.
        assertEquals(0, process.waitFor());
        return out;
    }

    /** What ffprobe says of the entries, as CSV lines. */
    public static String probe(String path, String entries) throws Exception {
        // With csv=p=0 the entries print as comma-separated values without section names, so two
        // requested entries come back as one line such as codec,duration.
        InputStream in = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path)
                .start().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read byte by byte until it ends; the end of output is taken as the process
        // being done.
        for (int n; (n = in.read()) >= 0; ) {
            out.write(n);
        }
        return out.toString().trim();
    }

    /** A stereo tone of 440 Hz, or silence, in 16-bit PCM at 44100 Hz. */
    private File wav(String name, String source) throws Exception {
        // Two channels of pcm_s16le give four bytes per sample frame, so one second at 44100 Hz
        // reads back as 88200 shorts.
        return ffmpeg(folder.newFile(name), "-f", "lavfi", "-i", source, "-ac", "2", "-c:a", "pcm_s16le");
    }

    private static short[] readAll(AudioGrabber grabber) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk; (chunk = grabber.readSample()) != null; ) {
            all.write(chunk, 0, chunk.length);
        }
        // Chunks are joined first so that a sample split across two chunks stays whole. The bytes
        // are read little-endian to match 16-bit PCM, with left and right interleaved.
        ShortBuffer samples = ByteBuffer.wrap(all.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] result = new short[samples.remaining()];
        samples.get(result);
        return result;
    }

    private static double loudness(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += Math.abs(samples[i]);
        }
        return sum / (to - from);
    }

    /** The colour at the centre of an RGB565 frame, as 0xRRGGBB. */
    private static int centre(byte[] frame) {
        // RGB565 takes two bytes a pixel, so the byte index is the pixel index doubled: (120 * 320
        // + 160) * 2 = 77120 for 320x240.
        int i = (HEIGHT / 2 * WIDTH + WIDTH / 2) * 2;
        // The first byte is the low half of the 16-bit pixel.
        int p = (frame[i] & 0xff) | (frame[i + 1] & 0xff) << 8;
        // Each field is moved to the top of its 8-bit channel: 5 red bits to bits 19-23, 6 green
        // bits to 10-15 and 5 blue bits to 3-7. Full red, 0xF800, therefore reads as 0xF80000,
        // never 0xFF0000.
        return (p >> 11) << 19 | ((p >> 5) & 63) << 10 | (p & 31) << 3;
    }

    @Test
    public void recordedClipReadsBackFrameByFrameWithItsSound() throws Exception {
        File tone = wav("tone.wav", "sine=frequency=440:sample_rate=44100:duration=1");
        String clip = new File(folder.getRoot(), "clip.mp4").getPath();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(clip, WIDTH, HEIGHT);
        recorder.setFrameRate(10);
        recorder.setVideoBitrate(1000000);
        AudioGrabber sound = new AudioGrabber(tone.getPath());
        recorder.setAudioGrabber(sound);
        recorder.start();
        for (int i = 0; i < FRAMES; i++) {
            byte[] rgba = new byte[WIDTH * HEIGHT * 4];
            // Dividing by 5 makes frames 0-4 red, 5-9 green, 10-14 blue and 15-19 white.
            int colour = COLOURS[i / 5];
            for (int p = 0; p < rgba.length; p += 4) {
                // The bytes go R, G, B, A, and each cast keeps the low 8 bits of the shifted
                // colour.
                rgba[p] = (byte) (colour >> 16);
                rgba[p + 1] = (byte) (colour >> 8);
                rgba[p + 2] = (byte) colour;
                rgba[p + 3] = (byte) 0xff;
            }
            // A timestamp of i * 100 ms matches 10 frames a second, and recordAudio follows each
            // picture.
            recorder.recordImage(rgba, i * 100);
            recorder.recordAudio();
        }
        recorder.stop();
        sound.release();

        VideoGrabber video = new VideoGrabber(clip);
        assertEquals(FRAMES, video.getLengthInFrames());
        assertEquals(WIDTH, video.getImageWidth());
        assertEquals(HEIGHT, video.getImageHeight());
        assertEquals(10, video.getFrameRate(), 0.01);
        assertEquals(2000, video.getLengthInTime(), 50);
        byte[] frame = new byte[WIDTH * HEIGHT * 2];
        video.start();
        for (int i = 0; i < FRAMES; i++) {
            video.readFrameToArray(frame);
            assertColour(COLOURS[i / 5], centre(frame));
        }
        // The seeks go out of order and backwards and cross the border between frames 4 and 5.
        // This checks random access, not just reading in sequence.
        for (int n : new int[]{12, 4, 5, 19}) {
            video.setFrameNumber(n);
            video.readFrameToArray(frame);
            assertColour(COLOURS[n / 5], centre(frame));
        }
        video.release();
        // After release the length reads as zero.
        assertEquals(0, video.getLengthInFrames());

        AudioGrabber audio = new AudioGrabber(clip);
        assertEquals(44100, audio.getSampleRate());
        assertEquals(2, audio.getAudioChannels());
        // The one-second tone, then silence to the end of the picture.
        assertEquals(2000, audio.getLengthInTime(), 100);
        audio.release();
    }

    @Test
    public void rotatedSourceReportsItsRotationAndStoredSize() throws Exception {
        File plain = ffmpeg(folder.newFile("plain.mp4"), "-f", "lavfi", "-i", "color=red:size=64x48:duration=0.5");
        // Debian's FFmpeg 5.1 writes rotate=N as a turn of N degrees counterclockwise.
        File rotated = ffmpeg(folder.newFile("rotated.mp4"), "-i", plain.getPath(), "-c", "copy",
                "-metadata:s:v", "rotate=270");
        VideoGrabber video = new VideoGrabber(rotated.getPath());
        // A 270-degree counterclockwise turn is 90 degrees clockwise, which is what getVideoRotate
        // reports. The width stays 64 because the size reported is the stored one, not the turned
        // one.
        assertEquals(90, video.getVideoRotate());
        assertEquals(64, video.getImageWidth());
        video.release();
    }

    @Test
    public void speedVolumeAndMixShapeTheSound() throws Exception {
        File tone = wav("tone.wav", "sine=frequency=440:sample_rate=44100:duration=1");
        File other = wav("other.wav", "sine=frequency=1000:sample_rate=44100:duration=2");

        AudioGrabber grabber = new AudioGrabber(tone.getPath());
        assertEquals(44100, grabber.getSampleRate());
        assertEquals(1000, grabber.getLengthInTime());
        short[] plain = readAll(grabber);
        // One second of stereo is 44100 samples times 2 channels.
        assertEquals(44100 * 2, plain.length);

        grabber.setAudioSpeed(2);
        grabber.start();
        // Double speed halves the length to about 44100 shorts, within 2048.
        assertEquals(44100, readAll(grabber).length, 2048);

        grabber.setAudioSpeed(1);
        grabber.setVolume(0);
        grabber.start();
        short[] silent = readAll(grabber);
        assertEquals(plain.length, silent.length);
        // Volume 0 keeps the length, but every sample is zero.
        assertEquals(0, loudness(silent, 0, silent.length), 0);

        grabber.setVolume(1);
        AudioGrabber second = new AudioGrabber(other.getPath());
        short[] secondAlone = readAll(second);
        grabber.setMixAudio(second);
        // The mix is set up by configureFilters before start. The mixed length equals the tone's,
        // so the two-second second file is cut to one second.
        grabber.configureFilters();
        grabber.start();
        short[] mixed = readAll(grabber);
        assertEquals(plain.length, mixed.length);
        // Every 97th sample is checked against the plain sum of the two sources, within 2, so a
        // scaled-down mix would fail.
        for (int i = 0; i < mixed.length; i += 97) {
            assertEquals(plain[i] + secondAlone[i], mixed[i], 2);
        }

        // Clearing the mix must give back exactly the plain samples.
        grabber.setMixAudio(null);
        grabber.start();
        assertArrayEquals(plain, readAll(grabber));
        // Once the sound is read to the end, the FIFO gives null and sets its flag to 1. Seeking
        // to 500 ms refills it, giving a full 4096-byte block and flag 0.
        assertNull(grabber.readSampleFromFifo(4096));
        assertEquals(1, grabber.getReadSampleFifoFlag());
        grabber.setTimestamp(500);
        byte[] block = grabber.readSampleFromFifo(4096);
        assertEquals(4096, block.length);
        assertEquals(0, grabber.getReadSampleFifoFlag());
        grabber.release();
        second.release();
        // After release readSample gives null rather than data.
        assertNull(grabber.readSample());
    }

    @Test
    public void soundAloneIsWrittenAsMp3AndReversed() throws Exception {
        File tone = wav("tone.wav", "sine=frequency=440:sample_rate=44100:duration=1");
        File mp3 = new File(folder.getRoot(), "tone.mp3");
        // A size of 0x0 makes a sound-only recorder, and the test expects the mp3 codec from the
        // .mp3 name.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(mp3.getPath(), 0, 0);
        AudioGrabber grabber = new AudioGrabber(tone.getPath());
        recorder.setAudioGrabber(grabber);
        recorder.setAudioQuality(128000);
        recorder.start();
        recorder.recordAudio();
        recorder.stop();
        grabber.release();
        String[] facts = probe(mp3.getPath(), "stream=codec_name,duration").split(",");
        assertEquals("mp3", facts[0]);
        // The MP3's duration must be within 0.06 s of one second.
        assertEquals(1.0, Double.parseDouble(facts[1]), 0.06);

        // Half a second of tone then half of silence comes out as silence, then tone.
        File halves = wav("halves.wav", "sine=frequency=440:sample_rate=44100:duration=0.5,apad=whole_dur=1");
        File reversed = new File(folder.getRoot(), "reversed.mp3");
        recorder = new FFmpegFrameRecorder(reversed.getPath(), 0, 0);
        grabber = new AudioGrabber(halves.getPath());
        recorder.setAudioGrabber(grabber);
        recorder.start();
        // The returned 44100 equals one second of sample frames at 44100 Hz.
        assertEquals(44100, recorder.recordAudioReverse());
        recorder.stop();
        grabber.release();
        AudioGrabber back = new AudioGrabber(reversed.getPath());
        short[] samples = readAll(back);
        back.release();
        // The indices count stereo shorts: 8820-35280 is 0.1-0.4 s and 52920-79380 is 0.6-0.9 s,
        // which keeps clear of the middle where the halves meet. The first span must be quiet and
        // the second loud, proving the order was reversed.
        assertTrue(loudness(samples, 8820, 35280) < 50);
        assertTrue(loudness(samples, 52920, 79380) > 1000);
    }
}
