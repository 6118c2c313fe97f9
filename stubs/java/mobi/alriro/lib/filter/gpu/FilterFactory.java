package mobi.alriro.lib.filter.gpu;

import android.content.Context;

import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;

/**
 * Stand-in for the OpenGL filter factory: every type gives a filter that passes frames through.
 */
public class FilterFactory {

    public static GpuEffectFilter createFilter(Context context, FilterType type) {
        return new GpuEffectFilter();
    }
}
