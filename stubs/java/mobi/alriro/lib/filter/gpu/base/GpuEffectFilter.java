package mobi.alriro.lib.filter.gpu.base;

/**
 * Stand-in for the OpenGL filter, which the JVM host cannot run: a frame passes through it
 * unchanged.
 */
public class GpuEffectFilter {
}
