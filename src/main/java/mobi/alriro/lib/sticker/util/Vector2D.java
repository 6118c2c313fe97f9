package mobi.alriro.lib.sticker.util;

import android.graphics.PointF;

/**
 * A plane vector.
 */
public class Vector2D extends PointF {

    public Vector2D(float x, float y) {
        super(x, y);
    }

    public Vector2D subtract(Vector2D other) {
        x -= other.x;
        y -= other.y;
        return this;
    }

    /**
     * The signed angle in radians that turns other onto this, with y pointing down.
     */
    public double angleTo(Vector2D other) {
        return Math.atan2(y, x) - Math.atan2(other.y, other.x);
    }
}
