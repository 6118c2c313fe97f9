package mobi.alriro.lib.filter.gpu.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenGL filter group: the filters it holds, applied in order.
 */
public class GpuFilterGroup extends GpuEffectFilter {
    private final List<GpuEffectFilter> filters = new ArrayList<>();

    public List<GpuEffectFilter> getFilters() {
        return filters;
    }
}
