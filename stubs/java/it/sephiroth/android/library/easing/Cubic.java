package it.sephiroth.android.library.easing;

/**
 * Stand-in for the image-zoom library's cubic ease-out.
 */
public class Cubic implements Easing {
    @Override
    public double easeOut(double t, double b, double c, double d) {
        t = t / d - 1;
        return c * (t * t * t + 1) + b;
    }
}
