package mobi.alriro.ffplayerlib.core;

import java.util.Collections;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;

/**
 * Music over a span of the movie: a segment of a track, played once from the span's start.
 */
public class MusicClip {
    private final AudioSegment segment;
    private long startTime, endTime;
    private MusicRes musicRes;

    public MusicClip(AudioSegment segment, long startTime, long endTime) {
        this.segment = segment;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public MusicRes getMusicRes() {
        return musicRes;
    }

    public void setMusicRes(MusicRes musicRes) {
        this.musicRes = musicRes;
    }

    public List<AudioSegment> getAudioSegments() {
        return Collections.singletonList(segment);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Places the music on the movie's timeline.
     */
    public void setTime(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
