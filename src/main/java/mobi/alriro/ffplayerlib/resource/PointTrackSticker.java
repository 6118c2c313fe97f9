/*
 * Sticker that follows a recorded finger path: points maps timestamps to screen positions in
 * ascending time order. matrixAt blends the surrounding keyframe matrices, then shifts the result
 * so the sticker centre lands on the path point for that time. The blend factor comes from an
 * ObjectAnimator positioned by hand, which calls setChangeNextScale with an accelerated fraction.
 * addPoint records the path, while trimTo and the remove methods cut the path or the keyframes at
 * a given time.
 */
package mobi.alriro.ffplayerlib.resource;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据手指在屏幕上划过的轨迹移动的贴图
 *
 */
public class PointTrackSticker extends Sticker {
    /**
     * Iteration order is time order; addPoint re-sorts and reinserts every entry to keep it so,
     * and pointAt depends on this.
     */
    private final LinkedHashMap<Long, PointF> points;
    private ObjectAnimator animator;
    private float interpolation;
    private boolean autoExtend;

    public PointTrackSticker(Context context) {
        super(context);
        points = new LinkedHashMap<Long, PointF>();
        showPin = false;

        // The property name makes the animator call setChangeNextScale; the matrix methods
        // position it with setCurrentPlayTime instead of running it.
        animator = ObjectAnimator.ofFloat(this, "changeNextScale", 0, 1.0f);
        animator.setRepeatCount(1);
        animator.setInterpolator(new AccelerateInterpolator());

    }

    /**
     * 缩短时间
     * @return 是否改变了次贴图的数据
     */
    public boolean trimTo(long endTime){
        // Only shortens: an equal or later endTime changes nothing and returns false; keyframes at
        // or after the new end are dropped.
        if(this.endTime > endTime) {
            this.endTime = endTime;
            removeKeyframesFrom(endTime);
            return true;
        }
        return false;
    }

    /**
     * 向轨迹中添加一个点
     */
    public void addPoint(float x, float y, long time){
        synchronized (points) {
            if(points.size() > 0) {
                List<Map.Entry<Long, PointF>> tmpList = new ArrayList<Map.Entry<Long, PointF>>(points.entrySet());
                long firstTime = tmpList.get(0).getKey();
                //如果开始录制的第一个点的时间大于当前时间，则清空所有点
                if (firstTime > time) {
                    points.clear();
                }
            }

            if(points.size() > 0) {
                // Points at or after the new time are dropped, so recording again over an earlier
                // stretch replaces the old tail.
                removePointsFrom(time);
            }

            points.put(time, new PointF(x, y));

            List<Map.Entry<Long, PointF>> tmpList = new ArrayList<Map.Entry<Long, PointF>>(points.entrySet());
            Collections.sort(tmpList, new Comparator<Map.Entry<Long, PointF>>() {
                @Override
                public int compare(Map.Entry<Long, PointF> a, Map.Entry<Long, PointF> b) {
                    return (int) (a.getKey() - b.getKey());
                }
            });
            points.clear();
            for(Map.Entry<Long, PointF> kv : tmpList){
                points.put(kv.getKey(), kv.getValue());
            }
        }
        if(autoExtend) {
            endTime = time + 100;//多延长100毫秒
        }
    }


    /**
     * 将点的时间戳全部加上某个值时间轴移位
     */
    public void offsetTimes(long newStartTime){
        // Example: keys 0 and 500 with an argument of 2000 become 2000 and 2500, and their order
        // is kept.
        LinkedHashMap<Long, PointF> newPoints = new LinkedHashMap<Long, PointF>();
        for(Map.Entry<Long, PointF> kv : points.entrySet()){
            newPoints.put(kv.getKey() + newStartTime, kv.getValue());
        }
        points.clear();
        points.putAll(newPoints);
    }

    /**
     * Removes points at time or later; if that empties the map, the last point iterated is put
     * back so the path keeps one point. On an already empty map this inserts a point (0, 0) at
     * time 0.
     */
    public void removePointsFrom(long time){
        Iterator<Map.Entry<Long, PointF>> keyIterator = points.entrySet().iterator();
        Long lastL = 0L;
        PointF lastP= new PointF(0, 0);
        while(keyIterator.hasNext()){
            Map.Entry<Long, PointF> kv = keyIterator.next();
            lastL = kv.getKey();
            lastP = kv.getValue();
            if(kv.getKey() >= time){
                keyIterator.remove();
            }
        }
        if(points.size() < 1){
            points.put(lastL, lastP);
        }
    }

    /**
     * Mirror of removePointsFrom for times at or before time; if every point goes, the latest one
     * is restored.
     */
    public void removePointsUntil(long time){
        Iterator<Map.Entry<Long, PointF>> keyIterator = points.entrySet().iterator();
        Long lastL = 0L;
        PointF lastP= new PointF(0, 0);
        while(keyIterator.hasNext()){
            Map.Entry<Long, PointF> kv = keyIterator.next();
            lastL = kv.getKey();
            lastP = kv.getValue();
            if(kv.getKey() <= time){
                keyIterator.remove();
            }
        }
        if(points.size() < 1){
            points.put(lastL, lastP);
        }
    }

    /**
     * 得到指定时间的matrix矩阵，不含轨迹平移
     */
    public Matrix rawMatrixAt(long time) {
        // Same blend as matrixAt without the path shift; with no later keyframe the factor stays 0
        // and the current keyframe's matrix is used unchanged.
        StickerShowState preKeyframe = keyframeAt(time);
        StickerShowState end = nextKeyframeAfter(time);

        if (preKeyframe == null) {
            return new Matrix();
        }

        float factor = 0;
        if (end != null) {
            animator.setDuration(end.startTime - preKeyframe.startTime);
            animator.setCurrentPlayTime(time - preKeyframe.startTime);
            factor = interpolation;
        }

        end = end == null ? preKeyframe : end;

        float[] srcValues = new float[9];
        float[] dstValues = new float[9];
        float[] result = new float[9];
        preKeyframe.matrix.getValues(srcValues);
        end.matrix.getValues(dstValues);

        for(int i = 0; i < 9; i++){
            result[i] = srcValues[i] + (dstValues[i] - srcValues[i]) * factor;
        }
        Matrix matrix = new Matrix();
        matrix.setValues(result);
        return matrix;
    }

    /**
     * 得到指定时间的matrix矩阵，除了缩放和旋转之外，还会根据划屏的轨迹移动
     */
    @Override
    public Matrix matrixAt(long time){
        StickerShowState preKeyframe = keyframeAt(time);
        StickerShowState end = nextKeyframeAfter(time);

        if (preKeyframe == null) {
            return new Matrix();
        }

        float factor = 0;
        if (end != null) {
            // Example: keyframes at 1000 and 3000 with time 2000 set a duration of 2000 and a play
            // time of 1000. That is a linear fraction of 0.5, which the accelerating interpolator
            // turns into 0.25 before the animator passes it to setChangeNextScale.
            animator.setDuration(end.startTime - preKeyframe.startTime);
            animator.setCurrentPlayTime(time - preKeyframe.startTime);
            factor = interpolation;
        }

        end = end == null ? preKeyframe : end;

        float[] srcValues = new float[9];
        float[] dstValues = new float[9];
        float[] result = new float[9];
        preKeyframe.matrix.getValues(srcValues);
        end.matrix.getValues(dstValues);

        for(int i = 0; i < 9; i++){
            result[i] = srcValues[i] + (dstValues[i] - srcValues[i]) * factor;
        }

        PointF pPoint = pointAt(time);

        Matrix matrix = new Matrix();
        matrix.setValues(result);

        float[] worldPoints = new float[]{
                width / 2.0f, height / 2.0f,//中心点
        };
        // The sticker centre (width/2, height/2) is mapped through the blended matrix, and
        // post-translating by its offset from the path point moves it exactly onto that point
        // while keeping scale and rotation.
        matrix.mapPoints(worldPoints);
        if(pPoint != null) {
            matrix.postTranslate(pPoint.x - worldPoints[0], pPoint.y - worldPoints[1]);
        }
        return matrix;
    }

    /**
     * 得到指定时间的划屏轨迹的点，没有更晚的点时返回最后一个点
     */
    public PointF pointAt(long time){
        PointF found = null;
        PointF lastP = null;
        for(Map.Entry<Long, PointF> kv : points.entrySet()){
            // Example: with points at 100, 200 and 300, time 150 returns the 200 point and time
            // 400 the 300 point. A time of 0 or below never matches, so it also returns the 300
            // point, and an empty path gives null.
            if(0L < time && time <= kv.getKey()){
                found = kv.getValue();
                break;
            }
            lastP = kv.getValue();
        }
        return found == null && lastP != null ? lastP : found;
    }

    /**
     * Called by the animator with its interpolated fraction.
     */
    public void setChangeNextScale(float interpolation){
        this.interpolation = interpolation;
    }

    public void setAutoExtend(boolean autoExtend){
        this.autoExtend = autoExtend;
    }

    public boolean getAutoExtend(){
        return autoExtend;
    }
}
