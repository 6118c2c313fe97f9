package mobi.alriro.ffplayerlib.core;

import mobi.alriro.lib.filter.gpu.FilterType;

/**
 * A span of a source, from its start frame to its end frame, with the edits made to it.
 */
public class VideoClip {
    private final PlayerCore playerCore;
    private int startFrame, endFrame;
    private float playSpeed = 1;
    private FilterType filterType = FilterType.NOFILTER;
    private int extraRotation;
    private boolean flipH, flipV;
    private float widthScale = 1, heightScale = 1;

    public VideoClip(PlayerCore playerCore, int startFrame, int endFrame) {
        this.playerCore = playerCore;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public PlayerCore getPlayerCore() {
        return playerCore;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public int getFrameCount() {
        return endFrame - startFrame + 1;
    }

    /**
     * In ms, at the clip's speed.
     */
    public double getDuration() {
        return getFrameCount() * 1000 / playerCore.getFrameRate() / playSpeed;
    }

    public double getLengthInSeconds() {
        return getDuration() / 1000;
    }

    public float getPlaySpeed() {
        return playSpeed;
    }

    public void setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public boolean isFilterEnabled() {
        return filterType != null && filterType != FilterType.NOFILTER;
    }

    /**
     * Degrees clockwise, on top of the source's rotation.
     */
    public int getExtraRotation() {
        return extraRotation;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public boolean isFlipV() {
        return flipV;
    }

    /**
     * The part of the frame's width that is shown.
     */
    public float getWidthScale() {
        return widthScale;
    }

    public float getHeightScale() {
        return heightScale;
    }
}
