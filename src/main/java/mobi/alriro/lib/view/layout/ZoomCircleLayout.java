/*
 * Draws its children either normally or clipped to a circle, given by a center and radius in the
 * layout's own pixels. Each setter stores one value and asks for a redraw, so changing the radius
 * frame by frame grows or shrinks the visible disc. The circle is applied only while clipping is
 * switched on.
 */
package mobi.alriro.lib.view.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that shows its children inside a circle, for reveals.
 */
public class ZoomCircleLayout extends FrameLayout {
    private final Path circle = new Path();
    /**
     * Clipping is off until turned on, and center and radius start at 0, so turning it on before
     * setting them hides every child.
     */
    private boolean clipOutLines;
    private int centerX, centerY, radius;

    public ZoomCircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether what lies outside the circle is hidden.
     */
    public void setClipOutLines(boolean clipOutLines) {
        this.clipOutLines = clipOutLines;
        invalidate();
    }

    public void setClipCenter(int x, int y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    public void setClipRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!clipOutLines) {
            super.dispatchDraw(canvas);
            return;
        }
        // save and restore limit the clip to this draw of the children, so it does not carry over
        // to later drawing on the same canvas.
        canvas.save();
        // The one path object is reused, so reset drops the previous frame's circle before the
        // current one is added.
        circle.reset();
        circle.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(circle);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
