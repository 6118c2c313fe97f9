package mobi.alriro.ffplayerlib.tools;

import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.ReverseTask;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;

/**
 * Reverses a clip's frames and sound through FFmpegFrameRecorder.
 */
public class ReverseTaskLegacy extends ReverseTask {
    private final SoftClipExporter exporter;

    /**
     * The music clip is not used: the clip keeps its own sound, reversed.
     */
    public ReverseTaskLegacy(VideoProject project, VideoClip clip, MusicClip musicClip) {
        exporter = new SoftClipExporter(project, clip);
    }

    @Override
    public void start() {
        exporter.export(listener);
    }

    @Override
    public void cancel() {
        exporter.cancel();
    }
}
