package mobi.alriro.ffplayerlib.core;

/**
 * The part of a sound file from its start to its end, in ms.
 */
public class AudioSegment {
    private final AudioSource source;
    private final long startTime, endTime;
    private AudioGrabber audioPlayer;

    public AudioSegment(AudioSource source, long startTime, long endTime) {
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getDuration() {
        return endTime - startTime;
    }

    /**
     * The reader of the file, set to the segment's start when first asked for.
     */
    public synchronized AudioGrabber getAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new AudioGrabber(source.getPath());
            audioPlayer.setTimestamp(startTime);
        }
        return audioPlayer;
    }
}
