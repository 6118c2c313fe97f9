/*
 * Renders one clip into a video file, either reversed or in two passes of forward and reversed,
 * with its sound taken according to the audio mode. record picks the sound source and starts the
 * inherited recorder. It then walks the frames of each pass, decoding a reversed pass in blocks of
 * up to BLOCK frames and writing each block last frame first, and reports progress as written time
 * over total time. The package-private constructor sets plain, which forces REVERSE order and
 * sound and sends the output to the cache. Cancelling ends the loops between frames or blocks, and
 * the recorder is still stopped.
 */
package mobi.alriro.ffplayerlib.tools;

import android.graphics.Bitmap;

import java.io.File;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.SoftVideoExporter;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.player.PlayerConfig;

/**
 * Saves one clip reversed, in the order of the project's reverse mode, with the sound of its
 * audio mode: the music clip, the clip's own sound reversed where the picture is, or none.
 */
public class SoftClipExporter extends SoftVideoExporter {
    /** Frames decoded at a time, to be saved last first. */
    private static final int BLOCK = 10;
    private final VideoClip clip;
    private final MusicClip musicClip;

    public SoftClipExporter(VideoProject project, VideoClip clip, MusicClip musicClip) {
        super(project);
        this.clip = clip;
        this.musicClip = musicClip;
    }

    /**
     * The frames alone, reversed with their sound, into the project's reverse file.
     */
    SoftClipExporter(VideoProject project, VideoClip clip) {
        this(project, clip, null);
        plain = true;
    }

    @Override
    protected String makeOutputPath() {
        if (!plain) {
            return super.makeOutputPath();
        }
        // The file is named by the current time in ms, so each run gets its own name, and the path
        // is stored on the timeline.
        String path = new File(PlayerConfig.context.getCacheDir(), "reverse_" + System.currentTimeMillis() + ".mp4").getPath();
        timeline.setReverseVideoPath(path);
        return path;
    }

    @Override
    protected void record(String path) {
        VideoReverse.AudioMode audioMode = plain ? VideoReverse.AudioMode.REVERSE : timeline.getAudioMode();
        VideoReverse.ReverseMode order = plain ? VideoReverse.ReverseMode.REVERSE : timeline.getReverseMode();
        AudioGrabber sound = null;
        // The music's grabber comes from the music clip, which is why only a grabber made here for
        // REVERSE is released at the end.
        if (audioMode == VideoReverse.AudioMode.ADD_MUSIC && musicClip != null) {
            sound = musicClip.getAudioSegments().get(0).getAudioPlayer();
        } else if (audioMode == VideoReverse.AudioMode.REVERSE) {
            sound = new AudioGrabber(clip.getPlayerCore().getPath());
        }
        // A grabber whose handle is 0 is dropped, and the clip is then recorded without sound.
        if (sound != null && sound.getHandle() == 0) {
            sound = null;
        }
        double frameRate = clip.getPlayerCore().getFrameRate();
        startRecorder(path, frameRate, sound, clip);
        // REVERSE takes one pass and both other orders take two.
        int count = clip.getFrameCount(), first = clip.getStartFrame(), parts = order == VideoReverse.ReverseMode.REVERSE ? 1 : 2;
        double time = 0;
        for (int part = 0; part < parts && !cancelled; part++) {
            // Pass 0 is reversed unless the order is ORIGINAL_REVERSE, and pass 1 is reversed only
            // when it is, so REVERSE_ORIGINAL gives reversed then forward and ORIGINAL_REVERSE
            // gives forward then reversed.
            boolean reversed = part == 0 ? order != VideoReverse.ReverseMode.ORIGINAL_REVERSE
                    : order == VideoReverse.ReverseMode.ORIGINAL_REVERSE;
            if (audioMode == VideoReverse.AudioMode.REVERSE && sound != null) {
                // Each pass rewinds the sound to the clip's start frame, converted to ms.
                sound.setTimestamp(Math.round(first * 1000 / frameRate));
                recorder.setAudioGrabber(sound);
                if (reversed) {
                    recorder.recordAudioReverse();
                }
            }
            for (int done = 0; done < count && !cancelled; ) {
                if (reversed) {
                    // Blocks are taken from the end: with first 100 and count 25 they cover frames
                    // 115 to 124, then 105 to 114, then 100 to 104, the last one clamped at first.
                    int blockEnd = first + count - 1 - done, blockStart = Math.max(first, blockEnd - BLOCK + 1);
                    Bitmap[] block = new Bitmap[blockEnd - blockStart + 1];
                    for (int i = 0; i < block.length; i++) {
                        // Each decoded frame is copied so the whole block can be held at once, and
                        // each copy is recycled right after it is written.
                        block[i] = decodeFrame(clip, blockStart + i).copy(Bitmap.Config.RGB_565, false);
                    }
                    for (int i = block.length - 1; i >= 0; i--, done++) {
                        recordFrame(clip, block[i], time);
                        block[i].recycle();
                        time += 1000 / frameRate;
                    }
                } else {
                    recordFrame(clip, decodeFrame(clip, first + done++), time);
                    time += 1000 / frameRate;
                }
                // Progress is written time over the time of all passes: at 30 fps with count 25
                // and two passes the total is 50 frames, about 1667 ms, so the first block of 10
                // frames gives 0.2.
                progress(time / (parts * count * 1000 / frameRate));
            }
        }
        recorder.stop();
        if (audioMode == VideoReverse.AudioMode.REVERSE && sound != null) {
            sound.release();
        }
    }
}
