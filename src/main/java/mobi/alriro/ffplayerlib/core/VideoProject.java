package mobi.alriro.ffplayerlib.core;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.ffplayerlib.touchsticker.TouchSticker;

/**
 * A movie being made: its clips in order and what is shown over them. Times are in ms.
 */
public class VideoProject {
    private final List<VideoClip> clips = new ArrayList<>();
    private final List<Sticker> stickers = new ArrayList<>();
    private final List<TouchSticker> touchStickers = new ArrayList<>();
    private final List<TimelineObject> timelineParts = new ArrayList<>();
    private final List<EffectPart> effectParts = new ArrayList<>();
    private float aspectRatio;
    private FfResource background;
    private WatermarkInfo watermark;

    public void addClip(VideoClip clip) {
        clips.add(clip);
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
        double duration = 0;
        for (VideoClip clip : clips) {
            duration += clip.getDuration();
        }
        return Math.round(duration);
    }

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
            if (time < clip.getDuration()) {
                return index + (int) (time * clip.getFrameCount() / clip.getDuration());
            }
            time -= clip.getDuration();
            index += clip.getFrameCount();
        }
        return Math.max(index - 1, 0);
    }

    /**
     * As m:ss.
     */
    public String formatTime(double time) {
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

    public List<Sticker> getStickers() {
        return stickers;
    }

    public List<TouchSticker> getTouchStickers() {
        return touchStickers;
    }

    public List<TimelineObject> getTimelineParts() {
        return timelineParts;
    }

    public List<EffectPart> getEffectParts() {
        return effectParts;
    }

    public int getEffectCount() {
        return effectParts.size();
    }
}
