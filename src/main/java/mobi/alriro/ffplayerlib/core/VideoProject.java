/*
 * Holds a movie's clips in playback order, the lists of things shown over them, and the sound and
 * save settings. The timing methods walk the clip list from the first clip, using each clip's
 * length at its own speed, to turn a project time in ms into a frame index counted across all
 * clips and back again. Lists are handed out as the project's own, so callers who change them
 * change the project.
 */
package mobi.alriro.ffplayerlib.core;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.tools.VideoReverse;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.ffplayerlib.touchsticker.TouchSticker;

/**
 * A movie being made: its clips in order and what is shown over them. Times are in ms.
 */
public class VideoProject {
    /**
     * The order here is the playback order; every timing method below walks it from index 0.
     */
    private final List<VideoClip> clips = new ArrayList<>();
    private final List<Sticker> stickers = new ArrayList<>();
    private final List<TouchSticker> touchStickers = new ArrayList<>();
    private final List<TimelineObject> timelineParts = new ArrayList<>();
    private final List<EffectPart> effectParts = new ArrayList<>();
    private float aspectRatio;
    private FfResource background;
    private WatermarkInfo watermark;
    private final List<MusicClip> musicClips = new ArrayList<>();
    private float videoVolume = 1, musicVolume = 1;
    private VideoDpi videoDpi = VideoDpi.DPI_720;
    /**
     * bitRate starts at the DPI_720 rate to match the default videoDpi, but setVideoDpi leaves it
     * unchanged, so the two must be set separately.
     */
    private int bitRate = VideoDpi.DPI_720.bitRate, videoQuality = 4, audioBitRate = 192000;
    private String outputName, outputPath, reverseVideoPath;
    private VideoReverse.ReverseMode reverseMode = VideoReverse.ReverseMode.REVERSE;
    private VideoReverse.AudioMode audioMode = VideoReverse.AudioMode.REVERSE;
    private VideoReverse.ReverseStatus reverseStatus = VideoReverse.ReverseStatus.NONE;
    private boolean vignetting;

    /**
     * Opens each clip's sound, so that playing starts without waiting for it.
     */
    public void prepare() {
        for (VideoClip clip : clips) {
            clip.getPlayerCore().getAudioGrabber();
        }
    }

    public void addClip(VideoClip clip) {
        clips.add(clip);
    }

    public void addClip(int index, VideoClip clip) {
        // The index may be 0 to getClipCount(); any other index makes ArrayList throw
        // IndexOutOfBoundsException.
        clips.add(index, clip);
    }

    public void removeClip(VideoClip clip) {
        // VideoClip does not override equals, so this removes that exact object; a copy() of it is
        // a separate object and is not matched.
        clips.remove(clip);
    }

    public int indexOfClip(VideoClip clip) {
        // Returns -1 when the clip is not in the project.
        return clips.indexOf(clip);
    }

    public int getClipCount() {
        return clips.size();
    }

    public VideoClip getClip(int index) {
        return clips.get(index);
    }

    /**
     * The project's own list.
     */
    public List<VideoClip> getVideoClips() {
        return clips;
    }

    /**
     * The clips' lengths at their speeds, added up.
     */
    public long getDuration() {
        // The sum is kept as a double and rounded once. For example, three clips of 33.4 ms each
        // give 100.2, which rounds to 100; rounding each clip first would give 99.
        double duration = 0;
        for (VideoClip clip : clips) {
            duration += clip.getDuration();
        }
        return Math.round(duration);
    }

    /**
     * Counts source frames, so play speed has no effect on it.
     */
    public int getTotalFrameCount() {
        int count = 0;
        for (VideoClip clip : clips) {
            count += clip.getFrameCount();
        }
        return count;
    }

    /**
     * The index, over all clips, of the frame shown at the time.
     */
    public int getFrameIndex(long time) {
        int index = 0;
        for (VideoClip clip : clips) {
            // Example: clip A has 30 frames at 30 fps and speed 1 (1000 ms); clip B has 60 frames
            // at 30 fps and speed 2 (1000 ms). Time 1500 skips A, leaving time 500 and index 30,
            // then 500 * 60 / 1000 = 30 gives frame 60.
            if (time < clip.getDuration()) {
                return index + (int) (time * clip.getFrameCount() / clip.getDuration());
            }
            time -= clip.getDuration();
            index += clip.getFrameCount();
        }
        // A time at or past the end gives the last frame; with no clips it gives 0.
        return Math.max(index - 1, 0);
    }

    /**
     * The time, in ms, at which the frame of the index over all clips shows.
     */
    public long getFrameTime(int index) {
        // The inverse of getFrameIndex, up to rounding. With the same two clips, index 60 skips A
        // (time 1000, index 30), then 30 * 1000 / 60 = 500 gives 1500 ms, the frame's start time.
        double time = 0;
        for (VideoClip clip : clips) {
            if (index < clip.getFrameCount()) {
                return Math.round(time + index * clip.getDuration() / clip.getFrameCount());
            }
            time += clip.getDuration();
            index -= clip.getFrameCount();
        }
        // An index past the last frame gives the project's full length.
        return Math.round(time);
    }

    /**
     * As m:ss.
     */
    public String formatTime(double time) {
        // The time is rounded to whole seconds before it is split, so 59600 ms shows as 1:00;
        // minutes are not capped, so 3700000 ms shows as 61:40.
        long seconds = Math.round(time / 1000);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Width over height of the movie; 0 until set.
     */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public FfResource getBackground() {
        return background;
    }

    public void setBackgroundRes(FfResource background) {
        this.background = background;
    }

    /**
     * Null once the watermark is removed.
     */
    public WatermarkInfo getWatermark() {
        return watermark;
    }

    public void setWatermark(WatermarkInfo watermark) {
        this.watermark = watermark;
    }

    /**
     * This and the list getters below return the live lists, not copies.
     */
    public List<Sticker> getStickers() {
        return stickers;
    }

    public List<TouchSticker> getTouchStickers() {
        return touchStickers;
    }

    /**
     * Kept apart from stickers and effectParts; nothing in this class copies entries between these
     * lists.
     */
    public List<TimelineObject> getTimelineParts() {
        return timelineParts;
    }

    public List<EffectPart> getEffectParts() {
        return effectParts;
    }

    /**
     * Counts effectParts only, not timelineParts.
     */
    public int getEffectCount() {
        return effectParts.size();
    }

    public List<MusicClip> getMusicClips() {
        return musicClips;
    }

    public void addMusicClip(MusicClip musicClip) {
        musicClips.add(musicClip);
    }

    public int getMusicCount() {
        return musicClips.size();
    }

    public MusicClip getMusicClip(int index) {
        return musicClips.get(index);
    }

    /**
     * Removes by position; the index must be in range.
     */
    public void removeMusicClip(int index) {
        musicClips.remove(index);
    }

    /**
     * The clips' own sound, 0 to 1.
     */
    public float getVideoVolume() {
        return videoVolume;
    }

    public void setVideoVolume(float videoVolume) {
        // Stored as given, with no clamp to the 0 to 1 range.
        this.videoVolume = videoVolume;
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    public void setMusicVolume(float musicVolume) {
        this.musicVolume = musicVolume;
    }

    public VideoDpi getVideoDpi() {
        return videoDpi;
    }

    public void setVideoDpi(VideoDpi videoDpi) {
        this.videoDpi = videoDpi;
    }

    /**
     * The video's bit rate, in bit/s.
     */
    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * 2 low, 4 medium, 6 high.
     */
    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        // Stored as given, with no check against the three levels.
        this.videoQuality = videoQuality;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    /**
     * The saved file's name without its extension; null for one made from the time.
     */
    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    /**
     * The file that a save writes, set when the save starts.
     */
    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * The file that a reversal writes, set when it starts.
     */
    public String getReverseVideoPath() {
        return reverseVideoPath;
    }

    public void setReverseVideoPath(String reverseVideoPath) {
        this.reverseVideoPath = reverseVideoPath;
    }

    public VideoReverse.ReverseMode getReverseMode() {
        return reverseMode;
    }

    public void setReverseMode(VideoReverse.ReverseMode reverseMode) {
        this.reverseMode = reverseMode;
    }

    public VideoReverse.AudioMode getAudioMode() {
        return audioMode;
    }

    public void setAudioMode(VideoReverse.AudioMode audioMode) {
        this.audioMode = audioMode;
    }

    public void setReverseStatus(VideoReverse.ReverseStatus reverseStatus) {
        this.reverseStatus = reverseStatus;
    }

    public boolean isVignetting() {
        return vignetting;
    }

    public void setVignetting(boolean vignetting) {
        this.vignetting = vignetting;
    }
}
