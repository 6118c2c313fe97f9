/*
 * Draws a white stroke that grows along the view's rectangular border as progress rises, starting
 * at the top-left corner and running along the top edge first. setProgress turns progress into a
 * fraction of a fixed duration of 1000 and asks for a redraw from whichever thread calls it.
 * onDraw measures the border path built in onSizeChanged and draws that fraction of its length.
 * When the fraction is exactly 1, the end listener is called from the draw.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import mobi.alriro.lib.sysutillib.ScreenUtil;

public class EncodedProgressView extends View {

    private int progress;
    private Paint paint;
    private int strokeWidth;
    private Path borderPath;
    private Path progressPath;
    private PathMeasure pathMeasure;
    /**
     * Full-scale progress value, so progress 250 means a quarter of the border.
     */
    private int duration = 1000;
    private AnimationEndlistener animationEndListener;
    private float progressFraction;//progress/duration
    private float pathLength;
    private boolean firstLayout = true;

    public EncodedProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = ScreenUtil.dip2px(context, 3.0f);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(strokeWidth);
        borderPath = new Path();
        progressPath = new Path();
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
        paint.setStrokeWidth(width);
        // invalidate is used on the main thread and postInvalidate on others, since a redraw is
        // requested differently off the UI thread.
        if(Looper.myLooper() == Looper.getMainLooper()){
            invalidate();
        }else{
            postInvalidate();
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if(Looper.myLooper() == Looper.getMainLooper()){
            invalidate();
        }else{
            postInvalidate();
        }
        progressFraction = progress/((float) duration);
        Log.d("zzzz","value:"+progressFraction);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // the border path is built only on the first layout
        if(firstLayout){
            borderPath.reset();
            // The rectangle is inset by half the stroke so the whole line stays inside the view.
            // With w 200, h 100 and stroke 6, the corners are (3,3) and (197,97) and the perimeter
            // is 576.
            borderPath.moveTo(strokeWidth/2.0f, strokeWidth/2.0f);
            borderPath.lineTo(w-strokeWidth/2.0f, strokeWidth/2.0f);
            borderPath.lineTo(w-strokeWidth/2.0f, h-strokeWidth/2.0f);
            borderPath.lineTo(strokeWidth/2.0f, h-strokeWidth/2.0f);
            borderPath.lineTo(strokeWidth/2.0f, strokeWidth/2.0f);
            borderPath.close();
        }
        firstLayout = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The measure is rebuilt from the border path on every draw, so pathLength always matches
        // the current path.
        pathMeasure = new PathMeasure(borderPath, true);
        pathLength = pathMeasure.getLength();
        Log.d("zzzz", "length:" + pathLength);
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas){
        float len = 0;
        // On that 576 px border, fraction 0.25 gives 144 px, all of it on the top edge.
        len = pathLength * progressFraction;
        progressPath.reset();
        progressPath.moveTo(strokeWidth/2, strokeWidth/2);
        progressPath.lineTo(strokeWidth/2, strokeWidth/2);
        pathMeasure.getSegment(0, len, progressPath, true);
        canvas.drawPath(progressPath, paint);
        // Called on each draw in which the fraction is exactly 1, e.g. progress 1000.
        if(progressFraction == 1.0f){
            if(animationEndListener != null){
                animationEndListener.onAnimationEnd();
            }
        }
    }

    public void setOnAnimationEndListener(AnimationEndlistener listener) {
        this.animationEndListener = listener;
    }

    public interface AnimationEndlistener{
        void onAnimationEnd();
    }
}
