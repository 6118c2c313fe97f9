/*
 * Lets the user edit how stickers are placed over time by touching the drawn stickers. A down
 * event looks through the stickers visible at currentTime that pass their hit test and takes the
 * first one with a border. It picks or creates the keyframe holding that sticker's matrix, and may
 * add or remove a keyframe depending on the touch mode. Move events then change that keyframe's
 * matrix in place: they translate it by the finger's movement, or scale and rotate it about the
 * sticker's mapped centre. onDraw paints each visible sticker, and the listener hears about
 * touches, selection and keyframe changes.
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

import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.lib.sticker.util.Vector2D;

public class DrawStickerView extends View{

    /**
     * Shared with the caller: setVideoStickerList stores the given list itself, and
     * getVideoStickerList returns that same list.
     */
    private List<Sticker> stickers;
    private PointF lastTouch;
    /**
     * Set by the most recent bordered hit; nothing in this class clears it or selectedState.
     */
    private Sticker selectedSticker;

    private StickerShowState selectedState;
    private DrawStickerListener listener;
    private long currentTime;
    private PointF rotateOrigin;

    private float scale = 1.0f;
    private PointF spriteCenter;


    public interface DrawStickerListener {
        void onKeyframeChanged();
        void onStickerSelected(Sticker sticker);
        void onTouchDown();

    }


    public DrawStickerView(Context context) {
        super(context);
        initFields();
    }

    public DrawStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFields();
    }

    private void initFields() {
        stickers = new ArrayList<>();
        lastTouch = new PointF();
        rotateOrigin = new PointF();
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A down is consumed only when a bordered sticker is hit. Returning false otherwise means
        // the rest of that gesture is not delivered to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if ( listener != null) {
                listener.onTouchDown();
            }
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
                selectedSticker = sticker;

                // Stickers without a border are only reported as selected, and the loop goes on,
                // so several of them can be reported for one touch.
                if(selectedSticker.getShowBorder()) {
                    selectedState = sticker.keyframeAt(currentTime);

                    StickerShowState lastKeyframe = selectedSticker.getLastKeyframe();

                    // For a sticker not yet flagged, the found keyframe takes
                    // matrixAt(currentTime) unless it is the last keyframe. The flag set just
                    // below stops this on later touches.
                    if (!selectedSticker.getKeyframeMatrix() && lastKeyframe != selectedState) {
                        selectedState.matrix = sticker.matrixAt(currentTime);
                    }

                    lastTouch.x = event.getX();
                    lastTouch.y = event.getY();

                    selectedSticker.setKeyframeMatrix(true);

                    // ROTATE stores the mapped centre. ANCHOR adds a keyframe at the current time
                    // from a copy of the base matrix and makes it the one edited. ANCHOR_CANCEL
                    // removes the keyframe found above.
                    if (selectedSticker.getTouchMode() == Sticker.TouchArea.ROTATE) {
                        spriteCenter = getSpriteCenter();
                        if (spriteCenter != null && rotateOrigin != null) {
                            rotateOrigin.set(spriteCenter);
                        }
                    } else if (selectedSticker.getTouchMode() == Sticker.TouchArea.ANCHOR) {
                        Matrix base = new Matrix(selectedSticker.getBaseMatrix());

                        StickerShowState keyframe = new StickerShowState();
                        keyframe.matrix = base;
                        keyframe.startTime = currentTime;
                        selectedSticker.addKeyframe(keyframe);
                        selectedState = keyframe;
                        if ( listener != null) {
                            listener.onKeyframeChanged();
                        }
                    } else if (selectedSticker.getTouchMode() == Sticker.TouchArea.ANCHOR_CANCEL) {
                        if (selectedState != null) {
                            selectedSticker.removeKeyframe(selectedState);
                            if ( listener != null) {
                                listener.onKeyframeChanged();
                            }
                        }
                    }
                    return true;
                }else {
                    if ( listener != null) {
                        listener.onStickerSelected(selectedSticker);
                        invalidate();
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Deltas are from the previous event, not from the down point, because lastTouch is
            // updated after every move.
            float tranX = event.getX() - lastTouch.x;
            float tranY = event.getY() - lastTouch.y;
            if(selectedSticker != null && selectedState != null){
                spriteCenter = getSpriteCenter();
                if (selectedSticker.getTouchMode() == Sticker.TouchArea.ROTATE) {

                    // Scale is the ratio of the finger's distances from the centre, and the angle
                    // is between the old and new finger vectors. With centre (100,100), previous
                    // (150,100) and current (100,150), both lengths are 50, so scale is 1 and the
                    // rotation has magnitude 90 degrees.
                    float startLen = distance(spriteCenter, lastTouch);
                    float endLen = distance(spriteCenter, new PointF(event.getX(), event.getY()));
                    scale = endLen / startLen;

                    Vector2D v0 = new Vector2D(spriteCenter.x, spriteCenter.y);

                    Vector2D v1 = new Vector2D(lastTouch.x, lastTouch.y);
                    v1.subtract(v0);

                    Vector2D v2 = new Vector2D(event.getX(), event.getY());
                    v2.subtract(v0);

                    float degree = (float) Math.toDegrees(v2.angleTo(v1));
                    selectedState.matrix.postScale(scale, scale, spriteCenter.x, spriteCenter.y);
                    selectedState.matrix.postRotate(degree, spriteCenter.x, spriteCenter.y);

                }else {
                    selectedState.matrix.postTranslate(tranX, tranY);
                }

            }
            lastTouch.x = event.getX();
            lastTouch.y = event.getY();
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Maps the bitmap's centre through the edited keyframe matrix; returns null while nothing is
     * selected.
     */
    private PointF getSpriteCenter() {
        if (selectedState != null&&selectedSticker != null) {
            Matrix matrix = selectedState.matrix;
            RectF bounds = new RectF(0, 0, selectedSticker.getBitmapWidth(), selectedSticker.getBitmapHeight());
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
        // Uses the same inclusive time window as the touch test, so only stickers that can be hit
        // are drawn.
        for (Sticker sticker : stickers) {
            if (sticker.getStartTime() > currentTime
                    || currentTime > sticker.getEndTime()) {
                continue;
            }
            sticker.draw(canvas, currentTime);
        }
    }

    public List<Sticker> getVideoStickerList() {
        return stickers;
    }

    public void setVideoStickerList(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public void setListener(DrawStickerListener listener) {
        this.listener = listener;
    }
}
