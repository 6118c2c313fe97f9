/*
 * Draws a horizontal track with evenly spaced ticks and a rounded thumb, and lets the user drag
 * the thumb from tick to tick. A touch move snaps to the nearest tick and starts a short eased
 * animation that shifts thumbOffset frame by frame on a handler. When the animation ends,
 * thumbOffset is set to that tick's pixel position. The chosen tick index goes to the listener
 * only when the finger lifts, posted through the same handler. setNowPosition places the thumb
 * from an index directly, using the view's current width.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.easing.Cubic;
import it.sephiroth.android.library.easing.Easing;

import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;

public class DialSeekBar extends View {
    private RectF thumbRect;
    private PointF lineStart, lineEnd;
    private boolean dragging;
    private Handler handler = new Handler();
    /**
     * Positions run from 0 to barCount-1, so 11 ticks give ten equal gaps.
     */
    private int barCount = 11;
    private int thumbWidth = 3;
    private int thumbHeight = 30;
    private int tickHeight = 15;
    private int tickWidth = 1;
    private int lineWidth = 2;
    /**
     * The fixed height used for vertical centring in onDraw, rather than getHeight().
     */
    private int viewHeight = 40;
    private int padding = 2;

    private Paint linePaint=new Paint();
    private Paint thumbPaint=new Paint();

    public DialSeekBar(Context context) {
        this(context, null);
    }

    public DialSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Each size field is overwritten with its pixel value, so init must run only once, as it
        // does from the constructor.
        thumbWidth = ScreenUtil.dip2px(getContext(), thumbWidth);
        thumbHeight = ScreenUtil.dip2px(getContext(), thumbHeight);
        tickHeight = ScreenUtil.dip2px(getContext(), tickHeight);
        tickWidth = ScreenUtil.dip2px(getContext(), tickWidth);
        lineWidth = ScreenUtil.dip2px(getContext(), lineWidth);
        viewHeight = ScreenUtil.dip2px(getContext(), viewHeight);

        padding = ScreenUtil.dip2px(getContext(), padding);


        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(getContext().getResources().getColor(R.color.edit_shadow_seekbar_color));
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(getContext().getResources().getColor(R.color.edit_shadow_seekbar_thumb_color));
        lineStart = new PointF();
        lineEnd = new PointF();
        thumbRect = new RectF();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts the origin by padding, so x = 0 is the first tick and getBarWidth() is the last.
        canvas.translate(padding, 0);
        lineStart.x = 0;
        lineStart.y = viewHeight / 2f;
        lineEnd.x = getBarWidth();
        lineEnd.y = viewHeight / 2f;
        linePaint.setStrokeWidth(lineWidth);
        canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, linePaint);

        linePaint.setStrokeWidth(tickWidth);
        for (int i = 0; i < barCount; i++) {
            // Example: width 220 px and padding 10 give a bar of 200, and 11 ticks give a spacing
            // of 20, so tick i sits at 20·i.
            float x = (float) getBarWidth() / (barCount - 1) * i;
            lineStart.y = (viewHeight - tickHeight) / 2f;
            lineEnd.y = lineStart.y + tickHeight;
            lineStart.x = x;
            lineEnd.x = x;
            canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, linePaint);
        }
        // thumbOffset is the thumb's centre x on the bar; the rectangle is centred vertically
        // within viewHeight.
        thumbRect.set(thumbOffset - thumbWidth / 2f, (viewHeight - thumbHeight) / 2f, thumbOffset + thumbWidth / 2f, (viewHeight - thumbHeight) / 2f + thumbHeight);
        canvas.drawRoundRect(thumbRect, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);

    }

    private int touchX;
    private int touchIndex = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the following move and up events coming to this
        // view.
        if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
            dragging = true;
        } else if (event.getAction() == (MotionEvent.ACTION_UP)) {
            dragging = false;
            // Posted so the callback runs after this event is handled; it reports the last snapped
            // index even if an animation is still running.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPositionChanged(position);
                    }
                }
            });
        } else if (event.getAction() == (MotionEvent.ACTION_MOVE)) {
            // Shifted into bar coordinates to match the tick x values.
            touchX = Math.round(event.getX() - padding);
            // snap to the tick within half a spacing of the touch point
            float touchPostion = -1;
            // Each tick owns half a spacing on either side. With spacing 20 and touchX 47, tick 2
            // at 40 matches, since |47−40| = 7 < 10. A touch past every window leaves touchIndex
            // at barCount.
            for (touchIndex = 0; touchIndex < barCount; touchIndex++) {
                float pointpostion = (float) getBarWidth() / (barCount - 1) * touchIndex;
                float space = (float) getBarWidth() / (barCount - 1);
                boolean where = Math.abs(touchX - pointpostion) < (space / 2f);
                if (where) {
                    touchPostion = pointpostion;
                    break;
                }
            }
            // Moves that arrive during an animation are dropped, so a fast drag can skip ticks.
            if (animating) return dragging;
            // The -1 marker means the touch fell outside every tick window, so the thumb stays
            // put.
            if (touchPostion == -1) return dragging;
            if (touchIndex != position) {
                position = touchIndex;
                // Animates over the distance from the thumb to the tick in 80 ms. The last
                // argument is the tick's pixel x, not its index, because animateTo assigns it to
                // thumbOffset.
                animateTo(touchPostion - thumbOffset, 0, 80, Math.round(touchPostion));
            }
        }
        return dragging;
    }

    private int position = 0;

    /**
     * The thumb centre in pixels, in bar coordinates after the padding shift, not a tick index.
     */
    private int thumbOffset = 0;

    public void setNowPosition(int position) {
        this.position = position;
        // Example: with a 200 px bar and 11 ticks, position 3 gives round(20·3) = 60. The value is
        // recomputed only when this is called again.
        thumbOffset = Math.round(1f * getBarWidth() / (barCount - 1) * position);
        invalidate();
    }

    // moves the thumb by the given distance over the duration with easing, then settles it at targetPosition
    protected void animateTo(final float totalX, final float totalY, final double duration,final  int targetPosition) {
        // Time is measured from here; elapsed time is capped at duration, so the last frame lands
        // exactly on totalX.
        final long startTime = System.currentTimeMillis();
        animating = true;
        handler.post(new Runnable() {
            // Running totals of the eased distance, so each frame applies only the difference
            // since the previous frame.
            double lastX = 0, lastY = 0;

            @Override
            public void run() {
                double currentTime = System.currentTimeMillis();
                double easingTime = Math.min(duration, currentTime - startTime);
                double x = easing.easeOut(easingTime, 0, totalX, duration);
                double y = easing.easeOut(easingTime, 0, totalY, duration);
                // moveThumb applies only dx; the vertical total is passed as 0 from onTouchEvent.
                moveThumb(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                // The runnable reposts itself each frame until the duration has passed.
                if (easingTime < duration) {
                    handler.post(this);
                } else {
                    animating = false;
                    // Snaps to the exact tick pixel, which removes drift from the truncation in
                    // moveThumb.
                    thumbOffset = targetPosition;
                    invalidate();
                }
            }
        });
    }

    private void moveThumb(double dx, double dy) {
        // A compound assignment of a double to an int truncates each frame's fraction; the final
        // snap in animateTo corrects the sum.
        thumbOffset += dx;
        invalidate();
    }

    private boolean animating;
    private Easing easing = new Cubic();

    private int getBarWidth() {
        // Track length in pixels, with padding taken off both sides.
        return getWidth() - padding * 2;
    }

    public void setListener(onSeekBarListener listener) {
        this.listener = listener;
    }

    private onSeekBarListener listener;

    public interface onSeekBarListener {
        void onPositionChanged(int position);
    }
}
