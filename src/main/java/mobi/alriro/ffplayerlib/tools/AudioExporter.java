/*
 * Writes the sound of the timeline's first clip into an MP3 file at the project's audio bit rate.
 * record opens a grabber on the clip's source file and starts it at the clip's first frame. It
 * then drives a recorder through start, recordAudio and stop, and releases the grabber only after
 * that.
 */
package mobi.alriro.ffplayerlib.tools;

import mobi.alriro.ffplayerlib.core.AudioGrabber;
import mobi.alriro.ffplayerlib.core.FFmpegFrameRecorder;
import mobi.alriro.ffplayerlib.core.SoftVideoExporter;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;

/**
 * Saves the first clip's sound as an MP3 at the project's audio bit rate.
 */
public class AudioExporter extends SoftVideoExporter {

    public AudioExporter(VideoProject project) {
        super(project);
    }

    @Override
    protected String fileExtension() {
        return ".mp3";
    }

    @Override
    protected void record(String path) {
        VideoClip clip = timeline.getClip(0);
        AudioGrabber sound = new AudioGrabber(clip.getPlayerCore().getPath());
        // The time in ms is the start frame times 1000 over the frame rate, so frame 60 at 30 fps
        // starts the sound at 2000 ms.
        sound.setTimestamp(Math.round(clip.getStartFrame() * 1000 / clip.getPlayerCore().getFrameRate()));
        // A width and height of 0 give a file with sound and no picture.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, 0, 0);
        recorder.setAudioGrabber(sound);
        recorder.setAudioQuality(timeline.getAudioBitRate());
        recorder.start();
        recorder.recordAudio();
        recorder.stop();
        sound.release();
    }
}
