package mobi.alriro.ffplayerlib.tools;

import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;

/**
 * Stand-in for the reverse task over the hardware codec, which the JVM host lacks: it does the
 * work of its software twin.
 */
public class ReverseTaskApi18 extends ReverseTaskLegacy {

    public ReverseTaskApi18(VideoProject project, VideoClip clip, MusicClip musicClip) {
        super(project, clip, musicClip);
    }
}
