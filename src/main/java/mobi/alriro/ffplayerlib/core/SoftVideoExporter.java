/*
 * Renders the project into a movie file on a background thread. export picks the output path, and
 * record steps through the timeline at 30 frames a second, finding the clip and music at each
 * time. For each frame it decodes the matching source frame and draws it fitted and rotated over
 * the background; unless plain is set, it adds the filter and overlays, then hands the pixels and
 * sound to the recorder. Events reach the listener through a handler on the main thread, and
 * cancel sets a flag that the frame loop checks. The last decoded bitmap, its core and the next
 * source frame carry over between frames, so following frames are read forward without seeking.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.resource.IndexedRes;

/**
 * Saves the whole project as an MP4 through FFmpegFrameRecorder, frame by frame as the preview
 * shows it, with the clips' sound mixed with the music.
 */
public class SoftVideoExporter extends FrameRenderer implements Exporter {
    /** Frames a second of a saved movie. */
    static final int FRAME_RATE = 30;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExportListener listener;
    /**
     * Volatile, so the export thread sees a cancel made on another thread.
     */
    protected volatile boolean cancelled;
    /**
     * Starting at -1 makes the first progress value, even 0, always get sent.
     */
    private int lastProgress = -1;
    protected FFmpegFrameRecorder recorder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame, background;
    private PlayerCore frameCore;
    /**
     * Frame the current core returns on its next readFrame.
     */
    private int nextSourceFrame;
    /**
     * Saves the frames alone, upright at the first clip's size: no background, effects, stickers
     * or watermark.
     */
    protected boolean plain;

    public SoftVideoExporter(VideoProject project) {
        timeline = project;
    }

    @Override
    public void export(ExportListener listener) {
        this.listener = listener;
        // The path is made on the calling thread, before the worker starts.
        final String path = makeOutputPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(START);
                try {
                    record(path);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    new File(path).delete();
                    post(ERROR);
                    return;
                } finally {
                    releaseEffectHandler();
                }
                // A cancelled save deletes its file and sends no further event.
                if (cancelled) {
                    new File(path).delete();
                } else if (new File(path).length() == 0) {
                    post(ERROR);
                } else {
                    // Forces 1000 in case the last frame's value rounded below it.
                    progress(1);
                    post(FINISH);
                }
            }
        }).start();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * In the app's folder, named as the project says or after the time; the project keeps it.
     */
    protected String makeOutputPath() {
        File folder = new File(Environment.getExternalStorageDirectory(), PlayerConfig.appName);
        folder.mkdirs();
        // The time-based name uses the US locale so its digits stay ASCII on any device language.
        String name = timeline.getOutputName() != null ? timeline.getOutputName()
                : "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String path = new File(folder, name + fileExtension()).getPath();
        // The project keeps the path so others can find the saved file.
        timeline.setOutputPath(path);
        return path;
    }

    protected String fileExtension() {
        return ".mp4";
    }

    /**
     * The project's frames, and its sound clip by clip.
     */
    protected void record(String path) {
        List<AudioGrabber> sounds = new ArrayList<>();
        AudioGrabber format = null;
        for (VideoClip clip : timeline.getVideoClips()) {
            // One sound reader per clip in timeline order, so sounds.get(index) matches
            // timeline.getClip(index).
            AudioGrabber sound = new AudioGrabber(clip.getPlayerCore().getPath());
            sounds.add(sound);
            // The audio format comes from the first clip whose handle is above 0; failing that,
            // from the first music segment.
            format = format == null && sound.getHandle() > 0 ? sound : format;
        }
        for (MusicClip music : timeline.getMusicClips()) {
            format = format == null ? music.getAudioSegments().get(0).getAudioPlayer() : format;
            music.getAudioSegments().get(0).getAudioPlayer().setVolume(timeline.getMusicVolume());
        }
        startRecorder(path, FRAME_RATE, format, timeline.getClip(0));
        long duration = timeline.getDuration();
        int clipIndex = -1;
        MusicClip music = null;
        double clipStart = 0;
        // Frame count is duration × 30 / 1000, so 5000 ms gives 150 frames; the loop stops early
        // once cancelled.
        for (int k = 0; k < duration * FRAME_RATE / 1000 && !cancelled; k++) {
            double time = k * 1000.0 / FRAME_RATE;
            // The search resumes from the current clip, since time only grows; it never passes the
            // last clip, so times past the end stay on it.
            int index = Math.max(clipIndex, 0);
            // Example: clips of 2000 and 3000 ms at time 2000 pass the first clip, which sets
            // clipStart to 2000 and index to 1.
            while (index < timeline.getClipCount() - 1 && time >= clipStart + timeline.getClip(index).getDuration()) {
                clipStart += timeline.getClip(index++).getDuration();
            }
            MusicClip musicNow = musicAt(time);
            // Sound is set up again only when the clip or the music changes.
            if (index != clipIndex || musicNow != music) {
                VideoClip clip = timeline.getClip(index);
                AudioGrabber sound = sounds.get(index);
                if (index != clipIndex) {
                    sound.setVolume(timeline.getVideoVolume());
                    sound.setAudioSpeed(clip.getPlaySpeed());
                    // The clip's sound starts at its start frame in ms: frame 60 at 30 fps gives
                    // 2000 ms.
                    sound.setTimestamp(Math.round(clip.getStartFrame() * 1000 / clip.getPlayerCore().getFrameRate()));
                }
                AudioGrabber musicSound = musicNow == null ? null : musicNow.getAudioSegments().get(0).getAudioPlayer();
                sound.setMixAudio(musicSound);
                if (format != null) {
                    // For a clip whose sound handle is 0, the recorder reads the music directly
                    // when there is music.
                    recorder.setAudioGrabber(sound.getHandle() == 0 && musicSound != null ? musicSound : sound);
                }
                clipIndex = index;
                music = musicNow;
            }
            VideoClip clip = timeline.getClip(clipIndex);
            // Source frame is ms into the clip × speed × source fps / 1000: 500 ms at speed 2 and
            // 30 fps is 30 frames past the start, capped at the clip's last frame.
            int sourceFrame = clip.getStartFrame() + Math.min(clip.getFrameCount() - 1,
                    (int) ((time - clipStart) * clip.getPlaySpeed() * clip.getPlayerCore().getFrameRate() / 1000));
            recordFrame(clip, decodeFrame(clip, sourceFrame), time);
            // Counts this frame as done: its time plus one frame's length, over the duration.
            progress((time + 1000.0 / FRAME_RATE) / duration);
        }
        recorder.stop();
        for (AudioGrabber sound : sounds) {
            sound.release();
        }
    }

    private MusicClip musicAt(double time) {
        for (MusicClip music : timeline.getMusicClips()) {
            if (music.getStartTime() <= time && time < music.getEndTime()) {
                return music;
            }
        }
        return null;
    }

    /**
     * A recorder at the project's size, bit rate and quality, with the sound's format; where the
     * project sets no shape, the first clip's.
     */
    protected void startRecorder(String path, double frameRate, AudioGrabber sound, VideoClip first) {
        PlayerCore core = first.getPlayerCore();
        // Plain saves use the source's shorter side; otherwise the project's resolution sets the
        // shorter side.
        int side = plain ? Math.min(core.getVideoWidth(), core.getVideoHeight()) : timeline.getVideoDpi().resolution;
        float ratio = timeline.getAspectRatio() > 0 && !plain ? timeline.getAspectRatio() : core.getVideoAspectRatio();
        // & ~1 clears the lowest bit so both sides are even: a ratio of 16/9 with side 720 gives
        // round(1280.0) = 1280 by 720.
        viewWidth = ratio >= 1 ? Math.round(side * ratio) & ~1 : side & ~1;
        viewHeight = ratio >= 1 ? side & ~1 : Math.round(side / ratio) & ~1;
        FfResource bg = timeline.getBackground();
        // Only backgrounds that are not IndexedRes give a bitmap here, and none in plain mode;
        // frames without one go on black.
        background = bg != null && !(bg instanceof IndexedRes) && !plain ? bg.getBitmap() : null;
        recorder = new FFmpegFrameRecorder(path, viewWidth, viewHeight);
        recorder.setFrameRate(frameRate);
        recorder.setVideoBitrate(timeline.getBitRate());
        recorder.setVideoQuality(timeline.getVideoQuality());
        if (sound != null) {
            recorder.setAudioGrabber(sound);
        }
        recorder.start();
    }

    /**
     * The source frame of the clip, in a bitmap that the next call draws into again.
     */
    protected Bitmap decodeFrame(VideoClip clip, int sourceFrame) {
        PlayerCore core = clip.getPlayerCore();
        // A new bitmap and a seek are made when the core changes, the frame goes backwards, or it
        // is more than 30 frames ahead; otherwise reading carries on forward.
        if (core != frameCore || sourceFrame < nextSourceFrame || sourceFrame > nextSourceFrame + FRAME_RATE) {
            frame = Bitmap.createBitmap(core.getVideoWidth(), core.getVideoHeight(), Bitmap.Config.RGB_565);
            core.seekFrame(sourceFrame);
            frameCore = core;
            nextSourceFrame = sourceFrame;
        }
        // Reads every frame up to the wanted one, so with next 100 and wanted 110 it makes 11
        // reads, and the bitmap ends holding frame 110.
        for (; nextSourceFrame <= sourceFrame; nextSourceFrame++) {
            core.readFrame(frame);
        }
        return frame;
    }

    /**
     * Draws a frame of the clip as the preview shows it at the time, over the background and under
     * the stickers and the watermark, and records it with the sound up to it.
     */
    protected void recordFrame(VideoClip clip, Bitmap frame, double time) {
        PlayerCore core = clip.getPlayerCore();
        Bitmap picture = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        if (background != null) {
            drawFitted(canvas, background);
        } else {
            canvas.drawColor(Color.BLACK);
        }
        // The clip's extra rotation adds to the stored one.
        int rotation = core.getRotation() + clip.getExtraRotation();
        boolean turned = rotation % 180 != 0;
        float w = core.getVideoWidth() * clip.getWidthScale(), h = core.getVideoHeight() * clip.getHeightScale();
        // A quarter turn swaps the shown width and height.
        float shownWidth = turned ? h : w, shownHeight = turned ? w : h;
        // Example: 1920×1080 turned 90° in a 720×1280 view is shown 1080×1920, so the scale is
        // min(720/1080, 1280/1920) ≈ 0.667.
        float scale = Math.min(viewWidth / shownWidth, viewHeight / shownHeight);
        Matrix matrix = new Matrix();
        // The frame is centred on the origin before the flip and rotation, so both act about its
        // middle, then it is scaled and moved to the view's centre.
        matrix.setTranslate(-core.getVideoWidth() / 2f, -core.getVideoHeight() / 2f);
        matrix.postScale(clip.isFlipH() ? -1 : 1, clip.isFlipV() ? -1 : 1);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        canvas.save();
        // The clip rectangle is the scaled frame's area centred in the view.
        canvas.clipRect((viewWidth - shownWidth * scale) / 2, (viewHeight - shownHeight * scale) / 2,
                (viewWidth + shownWidth * scale) / 2, (viewHeight + shownHeight * scale) / 2);
        canvas.drawBitmap(frame, matrix, paint);
        canvas.restore();
        if (!plain) {
            currentTime = time;
            picture = applyFilter(picture);
            drawFrame(new Canvas(picture));
        }
        record(picture, time);
    }

    /**
     * Records a picture at the time with the sound up to it.
     */
    protected void record(Bitmap picture, double time) {
        // getPixels gives the same colour ints on every host; the recorder takes R, G, B, A bytes.
        int[] colours = new int[viewWidth * viewHeight];
        picture.getPixels(colours, 0, viewWidth, 0, 0, viewWidth, viewHeight);
        // The picture is recycled once its pixels are copied, so callers must not use it
        // afterwards.
        picture.recycle();
        ByteBuffer pixels = ByteBuffer.allocate(colours.length * 4);
        for (int colour : colours) {
            // 0xAARRGGBB becomes 0xRRGGBBAA, so 0xFF102030 turns into 0x102030FF, and the buffer's
            // big-endian order writes R, G, B, A.
            pixels.putInt(colour << 8 | colour >>> 24);
        }
        // Timestamp in ms, rounded from the frame time.
        recorder.recordImage(pixels.array(), Math.round(time));
        recorder.recordAudio();
    }

    /**
     * Tells the listener the part done, 0 to 1, when its thousandths change.
     */
    protected void progress(double done) {
        // Example: 0.4996 gives 500; values over 1 are capped at 1000.
        final int progress = (int) Math.min(1000, Math.round(done * 1000));
        if (progress != lastProgress) {
            lastProgress = progress;
            // Posted to the main thread, where the listener is called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(progress);
                }
            });
        }
    }

    /**
     * Codes that post turns into the matching listener call.
     */
    private static final int START = 0, FINISH = 1, ERROR = 2;

    private void post(final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (event == START) {
                    listener.onStart();
                } else if (event == FINISH) {
                    listener.onFinish();
                } else {
                    listener.onError();
                }
            }
        });
    }
}
