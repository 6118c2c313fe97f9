/*
 * Draws a timeline ruler: evenly spaced ticks across viewWidth, every fourth one long, with an
 * elapsed-time label beside each long tick. The owner sets viewWidth and totalTime before drawing.
 * Tick i stands for totalTime * i / count, so times spread linearly along the ruler.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import mobi.alriro.lib.sysutillib.ScreenUtil;

public class TickView extends View {

    private int viewWidth;
    private long totalTime;
    /**
     * These sizes are dp until the constructor converts them to pixels.
     */
    private int tickSpacing = 30;
    private int shortTickHeight = 3;
    private int longTickHeight = 10;
    private int tickStrokeWidth = 1;
    private int textSize = 9;
    private int textY = 8;
    private int textOutWidth = 36;
    private int textOffsetX = 3;
    private Paint tickPaint;
    private Paint textPaint;
    private SimpleDateFormat timeFormat;

    public TickView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        tickSpacing = ScreenUtil.dip2px(getContext(), tickSpacing);
        shortTickHeight = ScreenUtil.dip2px(getContext(), shortTickHeight);
        longTickHeight = ScreenUtil.dip2px(getContext(), longTickHeight);
        tickStrokeWidth = ScreenUtil.dip2px(getContext(), tickStrokeWidth);
        textSize = ScreenUtil.dip2px(getContext(), textSize);
        textY = ScreenUtil.dip2px(getContext(), textY);
        textOutWidth = ScreenUtil.dip2px(getContext(), textOutWidth);
        textOffsetX = ScreenUtil.dip2px(getContext(), textOffsetX);

        tickPaint = new Paint();
        tickPaint.setStrokeWidth(tickStrokeWidth);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setColor(Color.parseColor("#979797"));
        timeFormat = new SimpleDateFormat("mm:ss");
        // Formatting a duration in milliseconds with a zero-offset zone prints elapsed minutes and
        // seconds rather than a local clock time.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.parseColor("#979797"));
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division drops any remainder, so the last tick can fall short of viewWidth; 650
        // px with 60 px spacing gives count 10 and a last tick at 600.
        int count = viewWidth / tickSpacing;
        for (int i = 0; i <= count; i++) {
            int x = i * tickSpacing;
            if(i % 4 == 0){
                // draw long tick
                canvas.drawLine(x, 0, x, longTickHeight, tickPaint);
            }else{
                // draw short tick
                canvas.drawLine(x, 0, x, shortTickHeight, tickPaint);
            }
        }

        for (int i = 0; i <= count; i+=4) {
            int x = (i * tickSpacing) + textOffsetX;
            // With count 10 and totalTime 50000, tick 4 stands for 20000 ms and is printed 00:20s.
            long time = (long) ((float) totalTime * i / count);
            String startText = timeFormat.format(time) + "s";
            canvas.drawText(startText, x, textY, textPaint);
        }
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Label width in pixels, exposed for callers; the drawing in this class does not use it.
     */
    public int getTextOutWidth() {
        return textOutWidth;
    }

    /**
     * Takes pixels as given, with none of the dp conversion the defaults get.
     */
    public void setTickWidth(int tickSpacing) {
        this.tickSpacing = tickSpacing;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

}
