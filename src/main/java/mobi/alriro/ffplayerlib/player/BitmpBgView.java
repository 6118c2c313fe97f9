/*
 * Shows one background bitmap, scaled and cropped to fill the view. setBmp and clear both force a
 * redraw, and setSize resizes the view through its layout params, which exist only once it sits in
 * a layout. onDraw takes the largest centred part of the bitmap with the view's shape and
 * stretches it over the whole view, so the view is filled without distortion.
 */
package mobi.alriro.ffplayerlib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The project's background picture, drawn to fill the size it is given.
 */
public class BitmpBgView extends View {
    private Bitmap bmp;
    private final Rect source = new Rect(), target = new Rect();

    public BitmpBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
        invalidate();
    }

    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // getLayoutParams is null until the view has layout params, so this must be called after
        // the view is placed in a parent.
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    public void clear() {
        bmp = null;
        invalidate();
    }

    /**
     * The middle of the picture at the view's shape, scaled to the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Stops on a recycled bitmap, which cannot be drawn, and on a zero-sized view, which would
        // divide by zero in the scale below.
        if (bmp == null || bmp.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: for a 1000 x 500 bitmap in a 200 x 200 view, scale = min(5, 2.5) = 2.5 and w =
        // h = 500, so the source is (250, 0, 750, 500), the middle square, drawn at 200 x 200.
        float scale = Math.min((float) bmp.getWidth() / getWidth(), (float) bmp.getHeight() / getHeight());
        int w = Math.round(getWidth() * scale), h = Math.round(getHeight() * scale);
        source.set((bmp.getWidth() - w) / 2, (bmp.getHeight() - h) / 2, (bmp.getWidth() + w) / 2, (bmp.getHeight() + h) / 2);
        target.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bmp, source, target, null);
    }
}
