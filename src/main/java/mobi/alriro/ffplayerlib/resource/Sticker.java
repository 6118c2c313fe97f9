/*
 * Static timeline sticker whose placement is a list of keyframes, each a start time and a matrix,
 * kept sorted by time. Between two keyframes, matrixAt interpolates the nine matrix values
 * linearly. draw applies a fade alpha near startTime and endTime and paints the bitmap with that
 * matrix; when the border is shown, it also draws a frame with handles whose rectangles hitTest
 * later reuses. keyframeMatrix switches drawing and hit testing to the current keyframe's matrix
 * without interpolation.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import mobi.alriro.ffplayerlib.R;
import mobi.alriro.ffplayerlib.core.TimelineObject;
import mobi.alriro.lib.sysutillib.ScreenUtil;

/**
 * 静态贴图，由关键帧构成
 *
 */
public class Sticker implements TimelineObject {
    protected Context context;
    protected Bitmap bitmap;
    protected Paint paint;

    protected int width, height;
    protected int alpha;
    protected long lastTime;

    protected Paint borderPaint;
    /**
     * Filled in screen space by drawControls and read by hitTest, so they stay empty until a frame
     * has been drawn with the border shown.
     */
    protected Rect moveRect, cancelRect, pinRect, rotateRect;
    /**
     * The width the matrices are laid out for; drawFitWidth scales by the canvas width divided by
     * this value.
     */
    protected int designWidth;
    protected Matrix baseMatrix;
    protected List<StickerShowState> keyframes;
    protected long startTime, endTime;

    /**
     * Scratch buffer of four x,y pairs that drawControls reuses for the border corners.
     */
    protected float[] cornerPoints;
    protected boolean showBorder;
    /**
     * Set by hitTest to the area last hit; it keeps its old value when nothing is hit.
     */
    protected TouchArea touchMode = TouchArea.IMAGE;
    protected boolean showCancel = false;
    protected boolean showPin = true;
    protected int designHeight;

    protected boolean keyframeMatrix = false;
    protected boolean fadeEnabled = true;

    protected int handleSize = 6;
    /**
     * Length of the fade-in after startTime and of the fade-out before endTime, used by
     * updateAlpha.
     */
    protected long fadeDuration = 600;

    public Sticker(Context context) {
        this.context = context;
        keyframes = new ArrayList<StickerShowState>();

        cornerPoints = new float[8];
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(ScreenUtil.dip2px(context, 2));
        borderPaint.setColor(Color.parseColor("#ff3f80"));

        moveRect = new Rect();
        cancelRect = new Rect();
        pinRect = new Rect();
        rotateRect = new Rect();

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Besides replacing any keyframe at the same startTime, the sort here matters because
     * keyframeAt and nextKeyframeAfter scan the list assuming ascending time.
     */
    public void addKeyframe(StickerShowState stickerShowState){
        //同一时间只保留一个关键帧，并按时间排序
        for(Iterator<StickerShowState> it = keyframes.iterator(); it.hasNext(); ){
            StickerShowState mine = it.next();
            if(mine.startTime == stickerShowState.startTime){
                it.remove();
            }
        }
        keyframes.add(stickerShowState);
        Collections.sort(keyframes, new Comparator<StickerShowState>() {
            @Override
            public int compare(StickerShowState o1, StickerShowState o2) {
                if (o1.startTime == o2.startTime) {
                    return 0;
                }
                return o1.startTime > o2.startTime ? 1 : -1;
            }
        });
    }

    /**
     * 设置位图
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * 设置贴图尺寸
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Removes every keyframe whose startTime is at or after time, including one exactly at the
     * boundary.
     */
    public void removeKeyframesFrom(long time){
        for(Iterator<StickerShowState> it = keyframes.iterator(); it.hasNext(); ){
            StickerShowState mine = it.next();
            if(mine.startTime >= time){
                it.remove();
            }
        }
    }
    /**
     * Only keyframes strictly earlier than time are removed; returns true if at least one was.
     */
    public boolean removeKeyframesBefore(long time){
        boolean result = false;
        for(Iterator<StickerShowState> it = keyframes.iterator(); it.hasNext(); ){
            StickerShowState mine = it.next();
            if(mine.startTime < time){
                it.remove();
                result = true;
            }
        }
        return result;
    }

    public void removeKeyframe(StickerShowState ks) {
        if(keyframes == null || ks == null){
            return;
        }
        keyframes.remove(ks);
    }

    /**
     * Returns the first keyframe in time order with visible set, or null when none has it.
     */
    public StickerShowState getSelectedKeyframe() {
        for(StickerShowState kf : keyframes){
            if(kf.visible){
                return kf;
            }
        }
        return null;
    }

    public StickerShowState getLastKeyframe() {
        if(keyframes != null && keyframes.size() > 0) {
            return keyframes.get(keyframes.size() - 1);
        } else {
            return null;
        }
    }

    public void release() {
        // The sticker owns its bitmap: release recycles it, after which draw skips painting and
        // hitTest treats the image size as zero.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * 获取对应时间的Matrix矩阵，在前后两个关键帧之间线性插值
     */
    public Matrix matrixAt(long time) {
        StickerShowState begin = keyframeAt(time);
        StickerShowState end = nextKeyframeAfter(time);

        if (begin == null) {
            return new Matrix();
        }

        float factor = 0;
        // Example: keyframes at 1000 and 3000 with time 1500 give a factor of 0.25, moving each
        // value a quarter of the way. Before the first keyframe, begin and end are both the first
        // keyframe, so the factor stays 0.
        if (end != null && end != begin) {
            factor = (float) (time - begin.startTime) / (float) (end.startTime - begin.startTime);
        }

        end = end == null ? begin : end;


        float[] srcValues = new float[9];
        float[] dstValues = new float[9];
        float[] result = new float[9];
        begin.matrix.getValues(srcValues);
        end.matrix.getValues(dstValues);

        // Entries are blended one by one, so translation and scale change linearly and rotation
        // terms are mixed per value, not by angle.
        for(int i = 0; i < 9; i++){
            result[i] = srcValues[i] + (dstValues[i] - srcValues[i]) * factor;
        }

        Matrix matrix = new Matrix();
        matrix.setValues(result);
        return matrix;
    }

    /**
     * Recomputes only when time differs from the previous call. Example with fadeDuration 600: 300
     * after startTime gives alpha 127, 150 before endTime gives 63, and any time farther from both
     * ends gives 255.
     */
    protected void updateAlpha(long time){
        long oldLastTime = lastTime;
        lastTime = time;
        if(oldLastTime != lastTime) {
            if (time - startTime <= fadeDuration) {
                alpha = (int) (((double) (time - startTime) / (double) fadeDuration) * 255);
            } else if (endTime - time <= fadeDuration) {
                alpha = (int) (((double) (endTime - time) / (double) fadeDuration) * 255);
            } else {
                alpha = 255;
            }
        }
    }

    /**
     * 画当前帧
     */
    public void draw(Canvas canvas, long time) {
        // The visible range includes endTime here, unlike isActiveAt.
        if (startTime > time || time > endTime) {
            return;
        }
        if(fadeEnabled) {
            updateAlpha(time);
        }else{
            alpha = 255;
        }
        paint.setAlpha(alpha);
        final Matrix matrix;
        // In keyframeMatrix mode the sticker jumps from keyframe to keyframe; with no keyframes
        // the matrix is null and nothing is drawn.
        if(keyframeMatrix){
            StickerShowState state = keyframeAt(time);
            if(state == null){
                matrix = null;
            }else{
                matrix = state.matrix;
            }
        }else {
            matrix = matrixAt(time);
        }

        if (bitmap != null && !bitmap.isRecycled() && matrix != null) {
            canvas.drawBitmap(bitmap, matrix, paint);
            if(showBorder){
                drawControls(canvas, matrix, bitmap.getWidth(), bitmap.getHeight());
            }
        }
    }

    /**
     * Draws at a canvas size other than the design size: the fade is always applied, the
     * interpolated matrix is post-scaled uniformly by canvas width / designWidth, and no border is
     * drawn. Example: designWidth 720 on a 1080-wide canvas scales by 1.5.
     */
    public void drawFitWidth(Canvas canvas, long time) {
        if (startTime > time || time > endTime) {
            return;
        }

        updateAlpha(time);
        paint.setAlpha(alpha);
        Matrix matrix = matrixAt(time);

        if (bitmap != null && !bitmap.isRecycled()) {
            Matrix m = new Matrix(matrix);
            float designScalex = (float) canvas.getWidth() / (float) designWidth;
            m.postScale(designScalex , designScalex);
            canvas.drawBitmap(bitmap, m, paint);
        }
    }

    protected void drawControls(Canvas canvas, Matrix matrix, int w, int h) {
        // The border sits 8 dp outside the bitmap rectangle in bitmap coordinates and is then
        // mapped through the matrix, so it rotates and scales with the sticker.
        final int diff = ScreenUtil.dip2px(context, 8);
        cornerPoints[0] = -diff;
        cornerPoints[1] = -diff;
        cornerPoints[2] = w + diff;
        cornerPoints[3] = -diff;
        cornerPoints[4] = w + diff;
        cornerPoints[5] = h + diff;
        cornerPoints[6] = -diff;
        cornerPoints[7] = h + diff;

        matrix.mapPoints(cornerPoints);

        canvas.drawLine(cornerPoints[0], cornerPoints[1], cornerPoints[2], cornerPoints[3], borderPaint);
        canvas.drawLine(cornerPoints[2], cornerPoints[3], cornerPoints[4], cornerPoints[5], borderPaint);
        canvas.drawLine(cornerPoints[4], cornerPoints[5], cornerPoints[6], cornerPoints[7], borderPaint);
        canvas.drawLine(cornerPoints[0], cornerPoints[1], cornerPoints[6], cornerPoints[7], borderPaint);

        // The drawables are looked up on every call; only the move handle is always drawn, while
        // pin and cancel depend on showPin and showCancel.
        Drawable movePic = context.getResources().getDrawable(R.mipmap.img_sticker_move);
        Drawable pinPic = context.getResources().getDrawable(R.mipmap.img_sticker_pin);
        Drawable pinDelPic = context.getResources().getDrawable(R.mipmap.img_sticker_pin_del);
        int handleSize = ScreenUtil.dip2px(context, 24);
        // Each 24 dp handle is centred on a mapped corner: pin on the top-left, cancel on the
        // top-right, move on the bottom-right. The rectangles are kept for hitTest.
        pinRect.set((int) cornerPoints[0] - handleSize / 2, (int) cornerPoints[1] - handleSize / 2,
                (int) cornerPoints[0] + handleSize / 2, (int) cornerPoints[1] + handleSize / 2);
        cancelRect.set((int) cornerPoints[2] - handleSize / 2, (int) cornerPoints[3] - handleSize / 2,
                (int) cornerPoints[2] + handleSize / 2, (int) cornerPoints[3] + handleSize / 2);
        moveRect.set((int) cornerPoints[4] - handleSize / 2, (int) cornerPoints[5] - handleSize / 2,
                (int) cornerPoints[4] + handleSize / 2, (int) cornerPoints[5] + handleSize / 2);
        movePic.setBounds(moveRect);
        movePic.draw(canvas);
        if (showPin) {
            pinPic.setBounds(pinRect);
            pinPic.draw(canvas);
        }
        if (showCancel) {
            pinDelPic.setBounds(cancelRect);
            pinDelPic.draw(canvas);
        }
    }

    /**
     * 获取对应时间所在的关键帧
     */
    public StickerShowState keyframeAt(long time) {
        // Returns the last keyframe starting at or before time, or the first keyframe if time
        // precedes them all; null only when the list is empty. Depends on ascending order.
        StickerShowState prev = null;
        for (StickerShowState e : keyframes) {
            if (time >= e.startTime) {
                prev = e;
            }
        }
        if(prev == null && keyframes.size() > 0){
            return keyframes.get(0);
        }
        return prev;
    }

    /**
     * 获取指定时间之后的第一个关键帧
     */
    public StickerShowState nextKeyframeAfter(long time) {
        // Returns the first keyframe starting strictly after time, or null if none does; a
        // keyframe starting exactly at time is not counted.
        StickerShowState next = null;
        for (StickerShowState e : keyframes) {
            if (time < e.startTime) {
                next = e;
                return next;
            }
        }
        return next;
    }

    /**
     * Needed after start times are changed through getKeyframes, because the lookups assume
     * ascending order.
     */
    public void sortKeyframes() {
        Collections.sort(keyframes, new Comparator<StickerShowState>() {
            @Override
            public int compare(StickerShowState o1, StickerShowState o2) {
                if (o1.startTime == o2.startTime) {
                    return 0;
                }
                return o1.startTime > o2.startTime ? 1 : -1;
            }
        });
    }

    /**
     * 点击时命中的区域
     */
    public enum TouchArea {
        IMAGE, ROTATE, ANCHOR, ANCHOR_CANCEL,
    }

    /**
     * Checks the axis-aligned bounding box of the mapped bitmap corners first, then the enlarged
     * move handle (reported as ROTATE), then the pin handle, then the cancel handle only while it
     * is shown. The first hit sets touchMode.
     */
    public boolean hitTest(float x, float y, long time) {
        final Matrix matrix;

        if (keyframeMatrix) {
            StickerShowState state = keyframeAt(time);
            if (state == null) {
                return false;
            }
            matrix = state.matrix;
        } else {
            matrix = matrixAt(time);
        }

        float[] pressPoints = new float[8];
        int imageWidth, imageHeight;
        if (bitmap == null || bitmap.isRecycled()) {
            imageWidth = 0;
            imageHeight = 0;
        } else {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
        pressPoints[0] = 0;
        pressPoints[1] = 0;
        pressPoints[2] = imageWidth;
        pressPoints[3] = 0;
        pressPoints[4] = imageWidth;
        pressPoints[5] = imageHeight;
        pressPoints[6] = 0;
        pressPoints[7] = imageHeight;

        int padding = ScreenUtil.dip2px(context, 4);
        // The rotate area is the move handle grown by 4 dp on each side, taken from the last
        // drawControls call.
        rotateRect.set(moveRect.left - padding, moveRect.top - padding, moveRect.right + padding, moveRect.bottom + padding);

        matrix.mapPoints(pressPoints);

        float touchMinX = Float.MAX_VALUE, touchMaxX = 0, touchMinY = Float.MAX_VALUE, touchMaxY = 0;
        for (int i = 0; i < 8; i = i + 2) {
            if (touchMinX > pressPoints[i]) {
                touchMinX = pressPoints[i];
            }
            if (touchMaxX < pressPoints[i]) {
                touchMaxX = pressPoints[i];
            }
        }
        for (int i = 1; i < 8; i = i + 2) {
            if (touchMinY > pressPoints[i]) {
                touchMinY = pressPoints[i];
            }
            if (touchMaxY < pressPoints[i]) {
                touchMaxY = pressPoints[i];
            }
        }
        if (touchMinX <= x && x <= touchMaxX && touchMinY <= y && y <= touchMaxY) {
            touchMode = TouchArea.IMAGE;
            return true;
        } else if (rotateRect.contains((int)x, (int)y)) {
            touchMode = TouchArea.ROTATE;
            return true;
        } else if (pinRect.contains((int) x, (int) y)) {
            touchMode = TouchArea.ANCHOR;

            return true;
        } else if (showCancel && cancelRect.contains((int) x, (int) y)) {
            touchMode = TouchArea.ANCHOR_CANCEL;
            return true;
        }
        return false;
    }

    public int getBitmapWidth() {
        int imageWidth;
        if (bitmap == null ) {
            imageWidth = 0;
        } else {
            imageWidth = bitmap.getWidth();
      }
        return imageWidth;
    }

    public int getBitmapHeight() {
        int imageHeight;
        if (bitmap == null) {
            imageHeight = 0;
        } else {
            imageHeight = bitmap.getHeight();
        }
        return imageHeight;
    }

    public Matrix getBaseMatrix() {
        return baseMatrix;
    }

    public void setBaseMatrix(Matrix baseMatrix) {
        this.baseMatrix = baseMatrix;
    }

    public boolean getShowBorder() {
        return showBorder;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setShowBorder(boolean isShow) {
        showBorder = isShow;

    }

    public void setFadeEnabled(boolean fadeEnabled){
        this.fadeEnabled = fadeEnabled;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean isActiveAt(long t) {
        // Half-open: active from startTime up to but not including endTime.
        return startTime <= t && t < endTime;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public List<StickerShowState> getKeyframes() {
        return keyframes;
    }

    public void setDesignWidth(int width) {
        this.designWidth = width;
    }
    public void setDesignHeight(int height){
        this.designHeight = height;
    }

    public TouchArea getTouchMode() {
        return touchMode;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public boolean getKeyframeMatrix() {
        return keyframeMatrix;
    }

    public void setKeyframeMatrix(boolean keyframeMatrix) {
        this.keyframeMatrix = keyframeMatrix;
    }
}
