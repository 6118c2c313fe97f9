package mobi.alriro.ffplayerlib.core;

import android.content.Context;

import mobi.alriro.lib.filter.gpu.FilterFactory;
import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;

/**
 * Finds the project's effect at a time and keeps its filter; records the effect that the user
 * holds.
 */
public class EffectPartHandler {

    public interface EffectPartListener {
        void onEffectChanged(GpuEffectFilter filter);
    }

    private final VideoProject project;
    private final Context context;
    private EffectPartListener listener;
    private EffectPart currentPart, effectPart;
    private FilterType filterType;
    private GpuEffectFilter filter;

    public EffectPartHandler(VideoProject project, Context context) {
        this.project = project;
        this.context = context;
    }

    public void setEffectPartListener(EffectPartListener listener) {
        this.listener = listener;
    }

    /**
     * While playing: the listener gets the filter when the effect changes.
     */
    public void setPlaybackTime(long time) {
        if (setPlayTime(time) && listener != null) {
            listener.onEffectChanged(filter);
        }
    }

    /**
     * Moves to the time; true when the effect changed. The type that is held wins over the parts.
     */
    public boolean setPlayTime(long time) {
        EffectPart part = null;
        for (EffectPart p : project.getEffectParts()) {
            if (p.isActiveAt(time)) {
                part = p;
            }
        }
        FilterType type = filterType != null ? filterType : part != null ? part.getFilterType() : FilterType.NOFILTER;
        boolean changed = filter == null || part != currentPart;
        currentPart = part;
        if (changed) {
            filter = FilterFactory.createFilter(context, type);
        }
        return changed;
    }

    /**
     * The effect at the last time set, or null.
     */
    public EffectPart getCurrentPart() {
        return currentPart;
    }

    public GpuEffectFilter getFilter() {
        return filter;
    }

    /**
     * Starts the held effect as a new part, or moves the end of the one that is being held.
     */
    public void updateEffect(FilterType type, long startTime, long endTime) {
        if (effectPart != null && effectPart.getFilterType() == type && effectPart.getStartTime() == startTime) {
            effectPart.setEndTime(endTime);
        } else {
            effectPart = new EffectPart(type, startTime, endTime);
            project.getEffectParts().add(effectPart);
        }
    }

    public void setEffectPart(EffectPart effectPart) {
        this.effectPart = effectPart;
    }

    public EffectPart getEffectPart() {
        return effectPart;
    }

    /**
     * The effect held now, shown whatever the parts say; null for none.
     */
    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
        filter = null;
    }

    public void release() {
        filter = null;
    }
}
