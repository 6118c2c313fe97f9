package it.sephiroth.android.library.easing;

/**
 * Stand-in for the image-zoom library's easing curve: the value at time t of a change of c from
 * b, over d.
 */
public interface Easing {
    double easeOut(double t, double b, double c, double d);
}
