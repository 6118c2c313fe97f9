package mobi.alriro.ffplayerlib.core;

import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;

/**
 * An effect that changes over its span: it is prepared and set to the time before its filter is
 * read.
 */
public abstract class TransitionPart extends EffectPart {

    public TransitionPart(FilterType filterType, long startTime, long endTime) {
        super(filterType, startTime, endTime);
    }

    public abstract void prepare();

    public abstract void setPlayTime(long time);

    public abstract GpuEffectFilter getFilter();
}
