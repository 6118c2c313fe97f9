package mobi.alriro.lib.filter.gpu.overlay;

import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;

/**
 * Stand-in for the OpenGL overlay filter.
 */
public class OverlayFilter extends GpuEffectFilter {
}
