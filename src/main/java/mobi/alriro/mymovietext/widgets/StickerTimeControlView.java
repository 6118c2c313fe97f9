/*
 * Draws a time-range selector over a timeline strip and lets the user drag its start handle, end
 * handle or middle grip to change the range. The owner supplies totalTime, viewWidth, startTime
 * and endTime through the setters. onDraw maps the two times to x positions and records the handle
 * and grip rectangles, which onTouchEvent hit-tests on the next touch-down. Moves convert finger
 * travel back into time, update the bounds and redraw. Changes reach the owner through
 * StickerControlListener: on each accepted handle move, and once on release for the grip.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;

public class StickerTimeControlView extends View {

    /**
     * Range bounds in the same unit as totalTime; touch moves keep 0 <= startTime < endTime <=
     * totalTime.
     */
    private long startTime;
    private long endTime;
    private long totalTime;

    /**
     * Pixel width that totalTime maps onto. It is set by the owner rather than read from layout,
     * and draw positions and move distances are computed from it and totalTime.
     */
    private int viewWidth;

    private Bitmap leftBitmap, rightBitmap, dragBitmap;
    /**
     * Hit areas of the left handle, right handle and middle grip. They are rewritten on every draw
     * and read by the next ACTION_DOWN, so touches are tested against the positions last drawn.
     */
    private RectF leftRect, rightRect, dragRect;
    private Paint paint;
    private StickerControlListener listener;
    private boolean touching;
    /**
     * X of the last applied move. Each move converts only the travel since this point, and it is
     * not advanced when a handle move is rejected, so travel keeps adding up until a step lands
     * inside the limits.
     */
    private float lastTouchX;
    /**
     * Part the current gesture drags: 1 start handle, 2 end handle, 3 middle grip; set on
     * ACTION_DOWN.
     */
    private int dragMode;

    private int maskColor = Color.parseColor("#33000000");
    private int highlightColor = Color.parseColor("#ccffcd00");
    /**
     * These sizes are dp until init converts them to pixels; strokeWidth is also the band height
     * that the handles and grip fill.
     */
    private int strokeWidth = 50;
    private int handleWidth = 12;
    private int dragWidth = 15;

    public StickerTimeControlView(Context context) {
        super(context);
        init();
    }

    public StickerTimeControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        handleWidth = ScreenUtil.dip2px(getContext(), handleWidth);
        strokeWidth = ScreenUtil.dip2px(getContext(), strokeWidth);
        dragWidth = ScreenUtil.dip2px(getContext(), dragWidth);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(highlightColor);
        paint.setStrokeWidth(strokeWidth);

        leftRect = new RectF();
        rightRect = new RectF();
        dragRect = new RectF();

        // Decoded once here and scaled into their rectangles on every draw.
        leftBitmap = BitmapUtil.decodeResourceBitmap(getResources(), R.mipmap.img_sticker_left);
        rightBitmap = BitmapUtil.decodeResourceBitmap(getResources(), R.mipmap.img_sticker_right);
        dragBitmap = BitmapUtil.decodeResourceBitmap(getResources(), R.mipmap.img_sticker_drag);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(maskColor);

        // Times map linearly to x: with totalTime 10000 and viewWidth 1000, startTime 2000 gives l
        // = 200 px; the double cast avoids integer division of the two longs.
        float l = (float) (startTime / (double)totalTime) * viewWidth;
        float r = (float) (endTime / (double)totalTime) * viewWidth;

        // A line of width strokeWidth centred at this y covers the band from 0 to strokeWidth.
        float top = strokeWidth / 2f;

        float dragCentreX = (l + r) / 2f;

        // The left handle sits inside the range starting at l, the right one ends at r, and the
        // grip is centred between them.
        leftRect.set(l, 0, l + handleWidth, strokeWidth);
        rightRect.set(r-handleWidth, 0, r, strokeWidth);
        dragRect.set(dragCentreX - dragWidth / 2f, 0, dragCentreX + dragWidth / 2f, strokeWidth);

        canvas.drawLine(l, top, r, top, paint);
        canvas.drawBitmap(leftBitmap,
                new Rect(0, 0, leftBitmap.getWidth(), leftBitmap.getHeight()), leftRect, null);
        canvas.drawBitmap(rightBitmap,
                new Rect(0, 0, rightBitmap.getWidth(), rightBitmap.getHeight()), rightRect, null);
        canvas.drawBitmap(dragBitmap,
                new Rect(0, 0, dragBitmap.getWidth(), dragBitmap.getHeight()), dragRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false from ACTION_DOWN tells Android the view does not want the rest of the
        // gesture, so MOVE and UP arrive only after a hit.
        touching = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            // Each hit area is widened by 3 dp on both sides, horizontally only; the right handle
            // is tested first, so when a narrow range makes the handles overlap the end handle
            // wins.
            int offset = ScreenUtil.dip2px(getContext(), 3f);
            RectF lr = new RectF(leftRect);
            lr.left = lr.left - offset;
            lr.right = lr.right + offset;
            RectF rr = new RectF(rightRect);
            rr.left = rr.left - offset;
            rr.right = rr.right + offset;
            RectF dr = new RectF(dragRect);
            dr.left = dr.left - offset;
            dr.right = dr.right + offset;

            if(rr.contains(event.getX(), event.getY())){
                touching = true;
                lastTouchX = event.getX();
                dragMode = 2;
            }else if(lr.contains(event.getX(), event.getY())){
                touching = true;
                lastTouchX = event.getX();
                dragMode = 1;
            }else if(dr.contains(event.getX(), event.getY())){
                touching = true;
                lastTouchX = event.getX();
                dragMode = 3;
            }else{
                touching = false;
            }
        }else if(event.getAction() == MotionEvent.ACTION_MOVE){
            touching = true;
            float distance = event.getX() - lastTouchX;
            // Finger travel becomes time in the same proportion: a 50 px move across 1000 px of a
            // 10000 range gives dOff 500.
            double dOff = (distance / viewWidth) * totalTime;
            if(dragMode == 1){
                // A start move is applied only if it stays at or above 0 and below endTime;
                // otherwise the whole step is dropped, not clamped.
                if(0 <= startTime + dOff && startTime + dOff < endTime){
                    startTime = (long) (startTime + dOff);
                    lastTouchX = event.getX();
                    if(listener != null){
                        listener.onStartTimeChanged(startTime);
                    }
                }
            }else if(dragMode == 2){
                // End moves likewise must stay at or below totalTime and above startTime.
                if(totalTime >= endTime + dOff && endTime + dOff > startTime){
                    endTime = (long) (endTime + dOff);
                    lastTouchX = event.getX();
                    if(listener != null){
                        listener.onEndTimeChanged(endTime);
                    }
                }
            }else if(dragMode == 3){
                // Both ends move by the same offset, so the span length holds apart from
                // truncation in each cast; the offset stops at the timeline's ends.
                dOff = Math.max(-startTime, Math.min(dOff, totalTime - endTime));
                // With start 1000, end 4000, total 5000 and dOff 1500, the offset clamps to 1000
                // and the range becomes 2000 to 5000; no listener is called during the drag.
                startTime = (long) (startTime + dOff);
                endTime = (long) (endTime + dOff);
                lastTouchX = event.getX();
            }
            invalidate();
        }else if(event.getAction() == MotionEvent.ACTION_UP) {
            // Grip drags report the final range once here, while handle drags have already
            // reported on each move.
            if(dragMode == 3 && listener != null){
                listener.onRangeChanged(startTime, endTime);
            }
            touching = false;
        }
        return touching;
    }

    /**
     * Callbacks carry times in the same unit as totalTime.
     */
    public interface StickerControlListener{

        void onStartTimeChanged(long start);

        void onRangeChanged(long start, long end);

        void onEndTimeChanged(long end);
    }

    public void setListener(StickerControlListener listener) {
        this.listener = listener;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Setters only store values and do not call invalidate, so the view shows them at its next
     * draw.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }


}
