package mobi.alriro.ffplayerlib.core;

import mobi.alriro.lib.filter.gpu.FilterType;

/**
 * A span of a source, from its start frame to its end frame, with the edits made to it.
 */
public class VideoClip implements Cloneable {
    private PlayerCore playerCore;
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

    /**
     * Another source for the clip, such as its reversed file.
     */
    public void setPlayerCore(PlayerCore playerCore) {
        this.playerCore = playerCore;
    }

    /**
     * A clip of the same source with the same edits.
     */
    public VideoClip copy() {
        try {
            return (VideoClip) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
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

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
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

    public void setExtraRotation(int extraRotation) {
        this.extraRotation = extraRotation;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public void setFlipH(boolean flipH) {
        this.flipH = flipH;
    }

    public boolean isFlipV() {
        return flipV;
    }

    public void setFlipV(boolean flipV) {
        this.flipV = flipV;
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
