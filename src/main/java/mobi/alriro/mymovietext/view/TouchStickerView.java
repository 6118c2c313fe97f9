/*
 * Lets the user move, scale, rotate or record a motion path for point-tracking stickers while a
 * video plays. A down on a bordered PointTrackSticker visible at currentTime starts a gesture in
 * LONG_TOUCH. Moving past touchSlop within longTouchThreshold gives CHANGE_STICKER_LOCATION, which
 * rewrites keyframes and then edits the matrix or adds points. The first move after the threshold
 * gives RECORD_ING, which adds a point at offset on each move and on each setPlaybackTime call. Up
 * or cancel snaps rotations near right angles, and resetTouch ends the gesture.
 */
package mobi.alriro.mymovietext.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.resource.PointTrackSticker;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.lib.sticker.util.Vector2D;
import mobi.alriro.lib.sysutillib.ScreenUtil;

/**
 * 带触摸处理的贴纸View。
 */
public class TouchStickerView extends View {

    private VideoProject project;

    private List<Sticker> stickers;
    private PointTrackSticker selectedSticker;

    /**
     * During a gesture, this is the matrix being edited. After the first move past slop it is the
     * copy stored in a new keyframe. resetTouch sets it to null.
     */
    private Matrix matrix;
    private long currentTime;

    private TouchStickerListener listener;

    // 防止最后一帧可以进行录制操作。
    private long endMargin = 100;

    // 动作类型相关。
    private long touchStartTime;
    /**
     * Milliseconds of wall-clock time, compared against differences of System.currentTimeMillis.
     */
    private long longTouchThreshold = 200;
    private ActionType actionType = ActionType.NONE;
    /**
     * Given in dp here; initFields converts it to pixels.
     */
    private float touchSlop = 1;
    private PointF lastTouch;
    private PointF spriteCenter;
    private PointF rotateOrigin;
    private float scale = 1.0f;
    /**
     * The sticker point being tracked. It starts at the sticker's point at down time, or at the
     * touch point when there is none, and moves by each finger delta, so recorded points keep the
     * starting gap between finger and sticker.
     */
    private PointF offset;

    /**
     * 监听实例。
     */
    public interface TouchStickerListener {
        /**
         * 触摸事件结束。
         */
        void onTouchEnd();

        /**
         * 选中了贴纸。
         */
        void onStickerSelected(Sticker sticker);

        /**
         * 开始录制了。
         */
        void onRecordStart();

        /**
         * 贴纸的时长被裁剪了。
         */
        void onStickerAdjusted();
    }

    /**
     * Gesture phases: NONE between gestures and LONG_TOUCH after a down. At most one of RECORD_ING
     * or CHANGE_STICKER_LOCATION follows, and resetTouch returns to NONE.
     */
    protected enum ActionType {
        NONE,
        LONG_TOUCH,
        RECORD_ING,
        CHANGE_STICKER_LOCATION,
    }

    public TouchStickerView(Context context) {
        super(context);
        initFields();
    }

    public TouchStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFields();
    }

    private void initFields() {
        stickers = new ArrayList<>();
        lastTouch = new PointF();
        rotateOrigin = new PointF();
        touchSlop = ScreenUtil.dip2px(getContext(), touchSlop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(project == null){
                return false;
            }
            if(currentTime > project.getDuration() - endMargin){
                // 已接近视频结尾，不处理触摸
                return false;
            }

            lastTouch.x = event.getX();
            lastTouch.y = event.getY();
            touchStartTime = System.currentTimeMillis();
            // Set before the hit test, so the phase is LONG_TOUCH even when the down is then
            // refused.
            actionType = ActionType.LONG_TOUCH;
            for (Sticker sticker : stickers) {
                if (sticker.getStartTime() > currentTime
                        || currentTime > sticker.getEndTime()) {
                    continue;
                }
                // 先判断点击区域
                boolean hit = sticker.hitTest(
                        event.getX(), event.getY(), currentTime);
                if (!hit) {
                    continue;
                }

                // The first hit sticker that is not a PointTrackSticker ends the search and
                // refuses the gesture, even if a tracking sticker further on would also be hit.
                if (sticker instanceof PointTrackSticker) {
                    selectedSticker = (PointTrackSticker) sticker;

                    if (selectedSticker.getShowBorder()) {
                        // rawMatrixAt supplies the matrix that the first qualifying move copies
                        // into a keyframe.
                        matrix = selectedSticker.rawMatrixAt(currentTime);
                        PointF startPoint = selectedSticker.pointAt(currentTime);
                        if (null != startPoint) {
                            offset = new PointF(startPoint.x, startPoint.y);
                        } else {
                            offset = new PointF(lastTouch.x, lastTouch.y);
                        }
                        return true;
                    } else {
                        // A hit without a border only notifies the listener, and the loop goes on.
                        // If nothing bordered is hit, the down returns false and the rest of the
                        // gesture is not delivered here.
                        if(listener != null) {
                            listener.onStickerSelected(selectedSticker);
                            invalidate();
                        }
                        continue;
                    }
                } else {  // 如果不是记录贴纸，则不能处理触摸
                    return false;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float tranX = event.getX() - lastTouch.x;
            float tranY = event.getY() - lastTouch.y;
            float offsetX = Math.abs(tranX);
            float offsetY = Math.abs(tranY);
            // offset follows every move in every phase, so recording continues from wherever the
            // finger has dragged it.
            offset.x=offset.x+tranX;
            offset.y=offset.y+tranY;
            if (actionType == ActionType.LONG_TOUCH) {
                long now = System.currentTimeMillis();
                // Before 200 ms, a move past slop means relocating, and a smaller move changes
                // nothing. The first move at or after 200 ms starts recording, however small it
                // is.
                if (now - touchStartTime < longTouchThreshold) {
                    // 按住还不够久，判断是否是移动
                    if ((offsetX > touchSlop || offsetY > touchSlop)) {
                        actionType = ActionType.CHANGE_STICKER_LOCATION;
                        touchStartTime = -1;
                        // 准备开始移动贴纸。
                        Matrix copy = new Matrix(matrix);

                        // Near the sticker's end, within 120 of currentTime, the new placement is
                        // appended as a keyframe at the current time, after trimming an
                        // auto-extended sticker. Otherwise all keyframes and points from the start
                        // are dropped, one keyframe at the start time holds the placement, and
                        // auto-extend is turned off.
                        if (Math.abs(selectedSticker.getEndTime() - currentTime) < 120) {
                            if (selectedSticker.getAutoExtend()) {
                                if(selectedSticker.trimTo(currentTime)) {
                                    if(listener != null){
                                        listener.onStickerAdjusted();
                                    }
                                }
                            }

                            StickerShowState keyframe = new StickerShowState();
                            keyframe.matrix = copy;
                            keyframe.startTime = currentTime;
                            selectedSticker.addKeyframe(keyframe);
                            // Because the edited matrix is the stored copy, later scale and rotate
                            // calls change the new keyframe in place.
                            matrix = copy;
                        } else {
                            // 否则从贴纸开始时间起删除关键帧和点。
                            long startTime = selectedSticker.getStartTime();
                            selectedSticker.removeKeyframesFrom(startTime);
                            selectedSticker.removePointsFrom(startTime);

                            StickerShowState keyframe = new StickerShowState();
                            keyframe.matrix = copy;
                            keyframe.startTime = startTime;
                            selectedSticker.addKeyframe(keyframe);
                            matrix = copy;

                            selectedSticker.setAutoExtend(false);
                        }

                    }
                } else {
                    // 接下来认为是进入录制了。
                    actionType = ActionType.RECORD_ING;
                    touchStartTime = -1;
                    // Auto-extend is switched on whenever recording starts.
                    selectedSticker.setAutoExtend(true);
                    if(listener != null) {
                        listener.onRecordStart();
                    }
                }
            }
              // The move that changed the phase is also applied here, measured from the down
              // point, since lastTouch still holds it.
              if(selectedSticker != null ){
                  if( actionType == ActionType.CHANGE_STICKER_LOCATION){
                      if(matrix != null) {
                          if (selectedSticker.getTouchMode() == Sticker.TouchArea.ROTATE) {

                              // Rotation is about the centre taken from matrixAt(currentTime).
                              // Scale is the distance ratio, and the angle is between the previous
                              // and current finger vectors.
                              spriteCenter = getSpriteCenter();
                              float startLen = distance(spriteCenter, lastTouch);
                              float endLen = distance(spriteCenter, new PointF(event.getX(), event.getY()));
                              scale = endLen / startLen;

                              Vector2D v0 = new Vector2D(spriteCenter.x, spriteCenter.y);

                              Vector2D v1 = new Vector2D(lastTouch.x, lastTouch.y);
                              v1.subtract(v0);

                              Vector2D v2 = new Vector2D(event.getX(), event.getY());
                              v2.subtract(v0);


                              float degree = (float) Math.toDegrees(v2.angleTo(v1));

                              matrix.postScale(scale, scale, spriteCenter.x, spriteCenter.y);
                              matrix.postRotate(degree, spriteCenter.x, spriteCenter.y);
                          } else {
                              // 现在要加点。
                              selectedSticker.addPoint(offset.x, offset.y, currentTime);
                          }

                      }

                  }else if( actionType == ActionType.RECORD_ING ){
                      selectedSticker.addPoint(offset.x, offset.y, currentTime);
                  }
                  //记录当前坐标,进行下一移动的处理
                  lastTouch.x = event.getX();
                  lastTouch.y = event.getY();
              }
              invalidate();
              return true;

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (null != selectedSticker && actionType == ActionType.CHANGE_STICKER_LOCATION) {
                // 现在可以执行吸附之类的操作。
                if (matrix != null) {
                    spriteCenter = getSpriteCenter();
                    if (selectedSticker.getTouchMode() == Sticker.TouchArea.ROTATE) {
                        float degree = rotationDegrees(matrix);
                        // rotationDegrees gives the negated rotation, because MSKEW_X holds -sin.
                        // For a sticker turned 85 degrees it gives -85; i = -90 is within 7, and
                        // postRotate(5) brings the sticker to 90. Multiples of 90 are too far
                        // apart for two of them to match.
                        for (int i = -360; i <= 360; i += 90) {
                            if (Math.abs(i - degree) < 7) {
                                matrix.postRotate(degree - i, spriteCenter.x, spriteCenter.y);
                            }
                        }
                    }
                }
            }
            // Runs on every up or cancel, including gestures that only selected a sticker.
            resetTouch();
        }

        return false;
    }



    /**
     * Takes the angle from the matrix's first row and rounds it to whole degrees; a uniform scale
     * cancels out of atan2.
     */
    private float rotationDegrees(Matrix mx) {
        float[] points = new float[9];
        mx.getValues(points);
        double rawTheta = Math.atan2(points[Matrix.MSKEW_X], points[Matrix.MSCALE_X]);
        return Math.round(Math.toDegrees(rawTheta));
    }

    /**
     * 重置触摸状态。
     */
    private void resetTouch() {

        // selectedSticker and offset are kept; only the phase, start time and edited matrix are
        // cleared. setPlaybackTime also calls this near the end, so onTouchEnd can fire with no up
        // event.
        if (listener != null) {
            listener.onTouchEnd();
        }
        touchStartTime = -1;
        matrix = null;
        actionType = ActionType.NONE;

    }


    /**
     * Needs an edited matrix to be present, but maps the centre through matrixAt(currentTime),
     * because the local matrix hides the field.
     */
    private PointF getSpriteCenter() {
        if (matrix != null && selectedSticker != null) {
            RectF bounds = new RectF(0, 0, selectedSticker.getBitmapWidth(), selectedSticker.getBitmapHeight());
            Matrix matrix  = selectedSticker.matrixAt(currentTime);
            float[] out = new float[]{bounds.centerX(), bounds.centerY()};
            matrix.mapPoints(out);
            return new PointF(out[0], out[1]);
        } else {
            return null;
        }

    }

    private float distance(PointF start, PointF end) {
        return (float) Math.sqrt((end.x - start.x) * (end.x - start.x) +
                (end.y - start.y) * (end.y - start.y));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Sticker sticker : stickers) {
            if (sticker.getStartTime() > currentTime
                    || currentTime > sticker.getEndTime()) {
                continue;
            }
            sticker.draw(canvas, currentTime);
        }
    }

    /**
     * Near the end of the project this ends any gesture. While recording, each new time adds a
     * point at the current offset, so a finger held still keeps recording.
     */
    public void setPlaybackTime(long time) {

        currentTime = time;

        if (null != project) {
            if (time > project.getDuration() - endMargin) {
                // 结束了，要重置触摸状态。
                resetTouch();
            } else if (actionType == ActionType.RECORD_ING && selectedSticker != null) {
                // 录制中，记录当前时间的点。
                if(offset != null){
                    selectedSticker.addPoint(offset.x, offset.y, time);
                }
            }
        }

        invalidate();
    }

    public void addSticker(Sticker sticker) {
        stickers.add(sticker);
        // The selection is cleared whenever a sticker is added or removed.
        selectedSticker = null;
        invalidate();
    }

    public void removeSticker(Sticker sticker) {
        stickers.remove(sticker);
        // release is called on the sticker whether or not the list contained it.
        sticker.release();
        selectedSticker = null;
        invalidate();
    }

    public void setVideoProject(VideoProject project) {
        this.project = project;
        // stickers now refers to whatever getStickers returns.
        this.stickers = project.getStickers();
    }

    public void setListener(TouchStickerListener listener) {
        this.listener = listener;
    }
}
