package mobi.alriro.lib.filter.gpu.anim;

import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;

/**
 * Stand-in for the OpenGL filter that changes with time.
 */
public class AnimFilter extends GpuEffectFilter {
}
