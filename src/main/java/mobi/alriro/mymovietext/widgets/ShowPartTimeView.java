/*
 * Paints each timeline part as a colored band, placed by its start and end time relative to the
 * total time and a pixel width set by the caller. Colors cycle through five translucent values and
 * are remembered per part hash code, so a part keeps its color across redraws. setPlayTime and
 * setPartList trigger a redraw. totalTime and viewWidth must be set beforehand, because their
 * setters don't invalidate.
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

import java.util.HashMap;
import java.util.List;

import mobi.alriro.ffplayerlib.core.TimelineObject;

/**
 * 显示片段时间的view
 */

public class ShowPartTimeView extends View{

    private int[]colors = {Color.parseColor("#E2FFFC00"),
            Color.parseColor("#E200FFC6"),
            Color.parseColor("#E2D400FF"),
            Color.parseColor("#E2FF75BA"),
            Color.parseColor("#E200EDFF")
    };

    private long totalTime;
    private long playTime;
    private int viewWidth;
    private RectF rect;
    private Paint paint;
    private List<? extends TimelineObject> partList;
    private HashMap<Integer, Integer> colorMap;

    public ShowPartTimeView(Context context) {
        super(context);
        init();
    }

    public ShowPartTimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF();
        colorMap = new HashMap<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (partList == null) return;

        int index = 0;
        for (TimelineObject part : partList) {
            if(index >= colors.length){
                index = 0;
            }
            // Parts are keyed by hashCode, so two parts with equal hash codes share one color.
            Integer color = colorMap.get(part.hashCode());
            if(color == null){
                colorMap.put(part.hashCode(), colors[index]);
                paint.setColor(colors[index]);
            }else{
                paint.setColor(color);
            }

            // e.g. totalTime 10000, viewWidth 500 and start 2000 give left 100; an end of 4000
            // gives right 200.
            float left = (float)((double)part.getStartTime()/(double)totalTime)*viewWidth;
            float right = 0;
            // Long.MAX_VALUE marks a part with no end yet; it is drawn up to the current play
            // time.
            if (part.getEndTime() == Long.MAX_VALUE) {
                right=  (float)((double)playTime /(double) totalTime)*viewWidth;
            }else{
                right =  (float)((double)part.getEndTime() /(double) totalTime)*viewWidth;
            }

            rect.set(left, 0, right, getHeight());
            canvas.drawRect(rect, paint);
            index++;
        }
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
        if(partList == null) return;
        invalidate();
    }

    @Nullable
    public TimelineObject getSelectPart() {
        // The last part in the list is treated as the selected one; an empty or unset list gives
        // null.
        if(partList != null && partList.size()>0){
            return partList.get(partList.size()-1);
        }
        return null;
    }

    public void setPartList(List<? extends TimelineObject> partList) {
        this.partList = partList;
        invalidate();
    }

}
