/*
 * An effect type over a span of time. The type and start are fixed, while the end can move as the
 * effect is held.
 */
package mobi.alriro.ffplayerlib.core;

import mobi.alriro.lib.filter.gpu.FilterType;

/**
 * An effect over a span of the project's time.
 */
public class EffectPart implements TimelineObject {
    private final FilterType filterType;
    private long startTime, endTime;

    public EffectPart(FilterType filterType, long startTime, long endTime) {
        this.filterType = filterType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean isActiveAt(long t) {
        // The span is half-open, so parts that meet, such as 0–1000 and 1000–2000, never both
        // claim 1000.
        return startTime <= t && t < endTime;
    }
}
