/*
 * Draws a sticker's time range as a horizontal track with a thumb position at each end, plus a dot
 * for each key location in the list. A time maps to x as time / totalTime * viewWidth, shifted
 * right by half the thumb size so a thumb at time 0 is fully visible. The segment from the key
 * chosen by setKeyPos to the next key, or to the end of the range, is drawn in the selected color.
 * The setters only store values, so the caller must invalidate the view after changing them.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.lib.sysutillib.ScreenUtil;

public class StickerLocationControlView extends View{

    private int strokeWidth = 2;
    private int dotRadius = 4;
    private Paint linePaint;
    private Paint dotPaint;
    private Paint selectedLinePaint;
    private long totalTime;
    private int viewWidth;
    private int defaultDotColor = Color.parseColor("#ffcd00");
    private int selectedDotColor = Color.parseColor("#ff3f80");
    private List<StickerShowState> locationList;
    private int keyPosition = -1;
    private int thumbSize = 12;
    private long startTime;
    private long endTime;
    private RectF startRect;
    private RectF endRect;

    public StickerLocationControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Both values start in dp and are converted to pixels here; the dot radius is then half
        // the thumb size.
        strokeWidth = ScreenUtil.dip2px(context, strokeWidth);
        thumbSize = ScreenUtil.dip2px(context, thumbSize);
        dotRadius = thumbSize/2;
        linePaint = new Paint();
        dotPaint = new Paint();
        selectedLinePaint = new Paint();

        linePaint.setColor(Color.parseColor("#EFEFEF"));
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        selectedLinePaint.setColor(Color.parseColor("#FF3F80"));
        selectedLinePaint.setStrokeWidth(strokeWidth);
        selectedLinePaint.setStyle(Paint.Style.FILL);
        selectedLinePaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(defaultDotColor);


        startRect = new RectF();
        endRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // e.g. viewWidth 1000, totalTime 10000, startTime 2500 and a 36 px thumb give startX 250 +
        // 18 = 268.
        float startX = (float)((double)startTime/(double)totalTime)*viewWidth+ thumbSize/2.0F;
        float endX =  (float)((double)endTime/(double)totalTime)*viewWidth+ thumbSize/2.0F;
        float centerY = thumbSize/2;

        // Thumb-sized boxes centered on the two ends, recomputed on each draw.
        startRect.set(startX-(float)thumbSize/2, 0, startX+(float)thumbSize/2, thumbSize);
        endRect.set(endX-thumbSize/2, 0, endX+(float)thumbSize/2, thumbSize);

        canvas.drawLine(startX, centerY, endX, centerY, linePaint);

        if(locationList != null && locationList.size()>0){
            int i = 0;
            float selectedIconPos = -1;
            float nextIconPos = -1;
            // This first pass only finds the x positions of the selected key and of the key after
            // it; -1 means not found.
            for (; i < locationList.size(); i++) {
                StickerShowState state = locationList.get(i);
                float x = (float)((double)viewWidth*state.startTime/(double)totalTime + thumbSize/2.0F);
                if(keyPosition == i){
                    selectedIconPos = x;
                }
                if(keyPosition+1 == i){
                    nextIconPos = x;
                }
            }

            // With no following key, because the selected key is last or none is selected, the
            // highlight runs to the end of the range.
            if(nextIconPos == -1){
                nextIconPos = endX;
            }
            if(selectedIconPos != -1){
                // A selected key before the range start is pulled to startX. The highlight is
                // skipped when that key lies past endX, and cut at endX when only the next key
                // does.
                if(selectedIconPos<startX) selectedIconPos = startX;
                if(selectedIconPos<=endX && nextIconPos<=endX)
                    canvas.drawLine(selectedIconPos, centerY, nextIconPos, centerY, selectedLinePaint);
                else if(selectedIconPos<=endX)
                    canvas.drawLine(selectedIconPos, centerY, endX, centerY, selectedLinePaint);
            }

            for (i = 0; i < locationList.size(); i++) {
                StickerShowState state = locationList.get(i);
                float x = (float)((double)viewWidth*state.startTime/(double)totalTime + thumbSize/2.0F);
                if(keyPosition == i){
                    dotPaint.setColor(selectedDotColor);
                }else{
                    dotPaint.setColor(defaultDotColor);
                }
                // Visible keys are drawn anywhere on the track; hidden ones only when they fall
                // inside the start-end range.
                if(state.visible){
                    canvas.drawCircle(x, centerY, dotRadius, dotPaint);
                }else{
                    if(x<=endX && x>=startX){
                        canvas.drawCircle(x, centerY, dotRadius, dotPaint);
                    }
                }
            }
        }
    }

    public void setKeyPos(int keyPos) {
        this.keyPosition = keyPos;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getThumbSize() {
        return thumbSize;
    }

    public void setLocationList(List<StickerShowState> locationList) {
        this.locationList = locationList;
    }
}
