/*
 * Paints a blurred, rounded teal rectangle that serves as a soft shadow. initPaint sets a 3 dp
 * blur and a 2 dp corner radius. onDraw insets the rectangle by the blur radius on every side, so
 * the blurred edge fades out inside the view bounds.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import mobi.alriro.lib.sysutillib.ScreenUtil;

public class ShadowView extends View {

    private int blurRadius;
    private int cornerRadius;
    private Paint paint;

    public ShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        blurRadius = ScreenUtil.dip2px(getContext(), 3.0F);
        cornerRadius = ScreenUtil.dip2px(getContext(), 2.0F);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        paint.setColor(Color.parseColor("#01d4ce"));

        // BlurMaskFilter isn't applied under hardware acceleration, so the view switches to a
        // software layer where layer types exist (API 11 and up).
        if(Build.VERSION.SDK_INT>=11){
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(new RectF(blurRadius, blurRadius, getWidth()-blurRadius, getHeight()-blurRadius), cornerRadius, cornerRadius, paint);
    }
}
