package it.sephiroth.android.library.imagezoom.a;

/**
 * Stand-in for the image-zoom library's cubic ease-out.
 */
public class a_2 implements b {
    @Override
    public double a(double t, double b, double c, double d) {
        t = t / d - 1;
        return c * (t * t * t + 1) + b;
    }
}
