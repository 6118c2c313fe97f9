package mobi.alriro.ffplayerlib.tools;

import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;

/**
 * Stand-in for the clip exporter over the hardware codec, which the JVM host lacks: it does the
 * work of its software twin.
 */
public class HardClipExporter extends SoftClipExporter {

    public HardClipExporter(VideoProject project, VideoClip clip, MusicClip musicClip) {
        super(project, clip, musicClip);
    }
}
