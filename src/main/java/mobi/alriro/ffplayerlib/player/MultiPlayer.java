package mobi.alriro.ffplayerlib.player;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.PlayerListener;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;

/**
 * Plays a project's clips in order, each at its speed and with its sound, on a thread of its own.
 * Each frame goes to the frame listeners; the play listener hears of it on the main thread.
 */
public class MultiPlayer {
    private final VideoProject project;
    private final List<FrameListener> frameListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerListener playerListener;
    private VideoPlayListener playListener;
    private boolean autoPlay, textureReady;
    /** The clip shown, and the frame in it that shows next. */
    private int clipIndex, frameNumber;
    /** The source frame that the clip's reader gives next, or -1 when it must seek. */
    private int nextSourceFrame = -1;
    private Bitmap frame;
    private volatile boolean playing;
    private Thread thread;
    private AudioTrack audioTrack;
    private AudioGrabber audio;

    public MultiPlayer(VideoProject project, List<FrameListener> frameListeners) {
        this.project = project;
        this.frameListeners = frameListeners;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public void setVideoPlayListener(VideoPlayListener playListener) {
        this.playListener = playListener;
    }

    /**
     * Whether to play as soon as there is somewhere to show the frames.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void createTexture(int textureId, SurfaceTexture surfaceTexture) {
        textureReady = true;
        showFrame();
        post(new Runnable() {
            @Override
            public void run() {
                playListener.onPrepared();
            }
        });
        if (autoPlay) {
            start();
        }
    }

    public void updateTexture(int textureId, SurfaceTexture surfaceTexture) {
        showFrame();
    }

    /**
     * The clip shown; the last one when clips were taken out behind it.
     */
    public VideoClip getNowPart() {
        return project.getClip(Math.min(clipIndex, project.getClipCount() - 1));
    }

    public PlayerCore getPlayerCore() {
        return getNowPart().getPlayerCore();
    }

    public int getVideoWidth() {
        return getPlayerCore().getVideoWidth();
    }

    public int getVideoHeight() {
        return getPlayerCore().getVideoHeight();
    }

    /**
     * The frame in the clip that shows next.
     */
    public int getFrameNumber() {
        return frameNumber;
    }

    /**
     * The project's length, as m:ss.
     */
    public String getTimeText() {
        return project.formatTime(project.getDuration());
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Plays from where it is, or from the start when it was at the end.
     */
    public synchronized void start() {
        if (playing || !textureReady) {
            return;
        }
        if (clipIndex == project.getClipCount() - 1 && frameNumber >= getNowPart().getFrameCount()) {
            moveTo(0, 0);
        }
        playing = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        });
        thread.start();
    }

    public void pause() {
        Thread playThread;
        synchronized (this) {
            if (!playing) {
                return;
            }
            playing = false;
            playThread = thread;
        }
        try {
            playThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        post(new Runnable() {
            @Override
            public void run() {
                playListener.onPause();
            }
        });
    }

    /**
     * Moves to the time and shows its frame.
     */
    public void seekTo(long time) {
        setPreviewProgress(project.getFrameIndex(time));
    }

    /**
     * Moves to a frame over all clips and plays from it.
     */
    public void setPlayProgress(int progress) {
        setPreviewProgress(progress);
        start();
    }

    /**
     * Moves to a frame of the clip shown and plays from it.
     */
    public void setPlayFrameNumber(int frameNumber) {
        setPreviewFrameNumber(frameNumber);
        start();
    }

    /**
     * Moves to a frame over all clips and shows it.
     */
    public void setPreviewProgress(int progress) {
        int clip = 0;
        while (clip < project.getClipCount() - 1 && progress >= project.getClip(clip).getFrameCount()) {
            progress -= project.getClip(clip++).getFrameCount();
        }
        seek(clip, progress);
    }

    /**
     * Moves to a frame of the clip shown and shows it.
     */
    public void setPreviewFrameNumber(int frameNumber) {
        seek(clipIndex, frameNumber);
    }

    private void seek(int clip, int frameNumber) {
        int progress = 0;
        synchronized (this) {
            moveTo(clip, frameNumber);
            showFrame();
            for (int i = 0; i < clipIndex; i++) {
                progress += project.getClip(i).getFrameCount();
            }
            progress += this.frameNumber;
        }
        final int seekProgress = progress;
        post(new Runnable() {
            @Override
            public void run() {
                playListener.onSeek(seekProgress);
            }
        });
    }

    private synchronized void moveTo(int clip, int frameNumber) {
        if (clip != clipIndex) {
            VideoClip old = getNowPart();
            clipIndex = clip;
            nextSourceFrame = -1;
            if (playerListener != null) {
                playerListener.onClipChanged(old, getNowPart());
            }
        }
        this.frameNumber = Math.max(0, Math.min(frameNumber, getNowPart().getFrameCount() - 1));
    }

    /**
     * The project time at which a frame of a clip shows.
     */
    private double timeOf(int clip, int frameNumber) {
        for (int i = 0; i < clip; i++) {
            frameNumber += project.getClip(i).getFrameCount();
        }
        return project.getFrameTime(frameNumber);
    }

    /**
     * Decodes the frame at the position and hands it to the listeners; it stays the next to show.
     */
    private synchronized void showFrame() {
        VideoClip clip = getNowPart();
        PlayerCore core = clip.getPlayerCore();
        int sourceFrame = clip.getStartFrame() + frameNumber;
        if (sourceFrame != nextSourceFrame) {
            core.seekFrame(sourceFrame);
        }
        if (frame == null || frame.getWidth() != core.getVideoWidth() || frame.getHeight() != core.getVideoHeight()) {
            frame = Bitmap.createBitmap(core.getVideoWidth(), core.getVideoHeight(), Bitmap.Config.RGB_565);
        }
        core.readFrame(frame);
        nextSourceFrame = sourceFrame + 1;
        for (FrameListener listener : frameListeners) {
            listener.onFrameAvailable(frame);
        }
    }

    /**
     * The playing thread: frames at their times by the clock, the sound a frame's worth at a time.
     */
    private void play() {
        long clockStart = System.nanoTime() / 1000000;
        double timeStart = timeOf(clipIndex, frameNumber);
        startAudio();
        boolean end = false;
        while (playing && !end) {
            final double time;
            synchronized (this) {
                if (frameNumber >= getNowPart().getFrameCount()) {
                    if (clipIndex == project.getClipCount() - 1) {
                        end = true;
                        break;
                    }
                    moveTo(clipIndex + 1, 0);
                    startAudio();
                }
                time = timeOf(clipIndex, frameNumber);
                showFrame();
                frameNumber++;
                playAudio(getNowPart().getDuration() / getNowPart().getFrameCount());
            }
            post(new Runnable() {
                @Override
                public void run() {
                    playListener.onPlayProgress(Math.round(time), project.formatTime(time));
                }
            });
            long wait = clockStart + Math.round(timeOf(clipIndex, frameNumber) - timeStart) - System.nanoTime() / 1000000;
            try {
                Thread.sleep(Math.max(wait, 0));
            } catch (InterruptedException e) {
                break;
            }
        }
        stopAudio();
        if (end) {
            playing = false;
            post(new Runnable() {
                @Override
                public void run() {
                    playListener.onPlayEnd();
                }
            });
        }
    }

    /**
     * The sound of the clip shown, from the frame at the position.
     */
    private void startAudio() {
        stopAudio();
        VideoClip clip = getNowPart();
        audio = clip.getPlayerCore().getAudioGrabber();
        if (audio == null) {
            return;
        }
        audio.setAudioSpeed(clip.getPlaySpeed());
        audio.setTimestamp(Math.round((clip.getStartFrame() + frameNumber) * 1000 / clip.getPlayerCore().getFrameRate()));
        int channels = audio.getAudioChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = AudioTrack.getMinBufferSize(audio.getSampleRate(), channels, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audio.getSampleRate(), channels,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * Writes the sound of the next ms of the project, and tells its level.
     */
    private void playAudio(double ms) {
        if (audio == null) {
            return;
        }
        int bytes = (int) (audio.getSampleRate() * ms / 1000) * audio.getAudioChannels() * 2;
        byte[] pcm = audio.readSampleFromFifo(bytes);
        if (pcm == null) {
            return;
        }
        audioTrack.write(pcm, 0, pcm.length);
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            double sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8) / 32768.0;
            sum += sample * sample;
        }
        final double rms = Math.sqrt(sum / (pcm.length / 2));
        post(new Runnable() {
            @Override
            public void run() {
                playListener.onVolumeChanged((int) Math.round(rms * 100), 20 * Math.log10(rms));
            }
        });
    }

    private void stopAudio() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        audio = null;
    }

    private void post(Runnable runnable) {
        if (playListener != null) {
            handler.post(runnable);
        }
    }
}
