/*
 * Draws one music clip as a rounded bar between two draggable thumbs, with tick arrows spaced by
 * tickWidth and the clip name trimmed to fit between the thumbs. A press on a thumb sets a drag
 * mode, and each move clamps that thumb between leftPadding or rightPadding and a gap of two thumb
 * widths from the other thumb. Every draw reports both thumb positions to the OnDragTouchListener,
 * and that listener uses them to update the paddings. The setters keep barWidth equal to
 * rightThumbX - leftThumbX. refresh redraws from any thread.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;

/**
 * Add background music on the timeline
 */
public class MusicTimeControllerView extends View {
    /*Thumb height*/
    private float thumbHeight;
    /*Thumb width*/
    private float thumbWidth;
    /*Left Thumb position*/
    private float leftThumbX;
    /*Right Thumb position*/
    private float rightThumbX;
    /*Top point of left and right Thumb (both at the same level)*/
    private float thumbTop;
    /*Lower of left and right Thumb (both at in same level)*/
    private float thumbBottom;

    /*Drag mode: 0 none, 1 bar, 2 left thumb, 3 right thumb*/
    private int dragMode = 0;
    /*Tag: 1*/
    private static final int DRAG = 1;
    /*Tag: 2*/
    private static final int LEFT = 2;
    /*Tag: 3*/
    private static final int RIGHT = 3;
    /*Left boundary position*/
    private float leftPadding;
    /*Right boundary position*/
    private float rightPadding;
    /*Corner radius of the middle bar*/
    private float cornerRadius;
    /*Horizontal width between Left and Right Thumb*/
    private float barWidth;
    /*Scale width*/
    private float tickWidth;
    /*Middle Bar Color*/
    private int barColor = Color.parseColor("#ccffcd00");
    /*Thumb Color*/
    private int thumbColor = Color.parseColor("#FFE052");
    /*Text Color*/
    private int textColor = Color.WHITE;
    /*Text display*/
    private String musicName = "Music";

    /**
     * Both arrow paths are reused for every tick and reset before each use, so no path is
     * allocated per draw.
     */
    private Path topArrow = new Path();
    private Path bottomArrow = new Path();
    /*Middle bar Paint*/
    private Paint barPaint;
    /*Thumb Paint*/
    private Paint thumbPaint;
    /*Paint of text*/
    private Paint textPaint;
    /*Text Size*/
    private float textSize;
    /*Paint for the tick arrows*/
    private Paint arrowPaint;
    /*drawn text typeface*/
    private Typeface typeface;
    /*content width*/
    private float contentWidth;
    /*content height*/
    private float contentHeight;

    /**
     * Gets thumb positions from every draw pass, and drag start and end from touch handling.
     */
    private OnDragTouchListener dragListener;

    /**
     * Shadows View's own selection state, because setSelected and isSelected override it without
     * calling super; it chooses the pressed thumb images.
     */
    private boolean selected;

    private String path;

    /**
     * The clip whose times the owner rewrites from this bar's pixel edges.
     */
    private MusicClip addMusicPart;

    private Drawable leftThumb;
    private Drawable rightThumb;
    private Drawable leftThumbPressed;
    private Drawable rightThumbPressed;

    public MusicTimeControllerView(@NonNull Context context) {
        this(context, null);
    }

    public MusicTimeControllerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicTimeControllerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        barPaint.setColor(barColor);
        thumbPaint.setColor(thumbColor);
        textPaint.setColor(textColor);
        arrowPaint.setColor(Color.parseColor("#363636"));

        // The bar starts as a fifth of the screen width, and tick spacing starts equal to it, so a
        // single tick sits on the right edge until setMusicWidth changes it.
        barWidth = ScreenUtil.getScreenWidth(context) / 5;
        tickWidth = barWidth;
        thumbHeight = ScreenUtil.dip2px(context, 50.0F);
        typeface = Typeface.DEFAULT;

        thumbWidth = ScreenUtil.dip2px(context, 12.0F);
        textSize = ScreenUtil.dip2px(context, 12.0F);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        cornerRadius = ScreenUtil.dip2px(context, 2.0F);

        leftThumb = getResources().getDrawable(R.mipmap.img_music_left);
        rightThumb = getResources().getDrawable(R.mipmap.img_music_right);
        leftThumbPressed = getResources().getDrawable(R.mipmap.img_music_left_pressed);
        rightThumbPressed = getResources().getDrawable(R.mipmap.img_music_right_pressed);
        // The bar starts at x 0 with its right edge barWidth away; owners move it with
        // setLeftThumbX and setBarWidth.
        leftThumbX = 0;
        rightThumbX = leftThumbX + barWidth;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        contentHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        // thumbTop and thumbBottom are both the vertical centre, and drawing extends thumbHeight/2
        // above and below it.
        thumbTop = contentHeight / 2;
        thumbBottom = contentHeight / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The draw order sets the layering: bar and ticks first, then the label, then the thumbs
        // over the bar ends.
        drawBar(canvas);
        drawLabel(canvas);
        drawLeftThumb(canvas);
        drawRightThumb(canvas);
    }

    private void drawBar(Canvas canvas) {
        //Middle bar
        canvas.drawRoundRect(new RectF(leftThumbX, thumbTop - thumbHeight / 2,
                        rightThumbX, thumbBottom + thumbHeight / 2),
                cornerRadius, cornerRadius, barPaint);

        //Scale
        drawTicks(canvas);
    }

    /**
     * Draws the left thumb inside the bar's left end, from leftThumbX to leftThumbX + thumbWidth,
     * using the pressed image while selected. It then reports leftThumbX as a fraction of
     * contentWidth on every redraw, and that report is how the owner re-applies neighbour bounds.
     */
    private void drawLeftThumb(Canvas canvas) {
        //Left thumb
        if (selected) {
            leftThumbPressed.setBounds((int) (leftThumbX), (int) (thumbTop - thumbHeight / 2),
                    (int) (leftThumbX + thumbWidth), (int) (thumbTop + thumbHeight / 2));
            leftThumbPressed.draw(canvas);
        } else {
            leftThumb.setBounds((int) (leftThumbX), (int) (thumbTop - thumbHeight / 2),
                    (int) (leftThumbX + thumbWidth), (int) (thumbTop + thumbHeight / 2));
            leftThumb.draw(canvas);
        }

        if (dragListener != null) {
            dragListener.onLeftThumbDrag(leftThumbX / contentWidth);
        }
    }

    /**
     * Mirrors the left thumb: the image spans rightThumbX - thumbWidth to rightThumbX, so both
     * thumbs lie inside the bar.
     */
    private void drawRightThumb(Canvas canvas) {
        //Right thumb
        if (selected) {
            rightThumbPressed.setBounds((int) ((rightThumbX - thumbWidth)), (int) (thumbBottom - thumbHeight / 2),
                    (int) (rightThumbX), (int) (thumbTop + thumbHeight / 2));
            rightThumbPressed.draw(canvas);
        } else {
            rightThumb.setBounds((int) ((rightThumbX - thumbWidth)), (int) (thumbBottom - thumbHeight / 2),
                    (int) (rightThumbX), (int) (thumbTop + thumbHeight / 2));
            rightThumb.draw(canvas);
        }

        if (dragListener != null) {
            dragListener.onRightThumbDrag(rightThumbX / contentWidth);
        }
    }

    private void drawLabel(Canvas canvas) {
        // An empty name draws nothing.
        if (musicName.isEmpty()) {
            return;
        }
        // text
        Rect textBound = new Rect();
        textPaint.getTextBounds(musicName, 0, musicName.length(), textBound);

        // The space left between the two thumbs; the average character width below uses integer
        // division of the text's pixel width by its length.
        float avaliableWidth = barWidth - thumbWidth * 2;
        // Number of characters to drop from the end, from overflow divided by the average
        // character width. Text 200 px over 10 chars is 20 px per char; with 150 px available,
        // floor(50 / 20) = 2, so 8 chars are drawn.
        int displayTextLength = (int) Math.floor((textBound.width() - avaliableWidth) / (textBound.width() / musicName.length()));
        // A negative count means the text fits and nothing is dropped; the count is capped at the
        // full length, which draws no characters.
        if (displayTextLength > 0) {
            if (displayTextLength >= musicName.length()) {
                displayTextLength = musicName.length();
            }
        } else {
            displayTextLength = 0;
        }
        // The text is centred between the thumbs (Align.CENTER), with its baseline half the text
        // height below the vertical centre.
        canvas.drawText(musicName, 0, musicName.length() - displayTextLength,
                (rightThumbX - leftThumbX) / 2 + leftThumbX, contentHeight / 2 + textBound.height() / 2, textPaint);
    }


    private void drawTicks(Canvas canvas) {
        // Draws one tick per whole tickWidth in the bar; a 300 px bar with tickWidth 100 gets
        // ticks at leftThumbX + 100, 200 and 300, the last on the right edge.
        float ticksNum = (float) Math.floor(barWidth / tickWidth);

        // The ticks are drawn into an offscreen layer that restoreToCount composites back onto the
        // canvas.
        int saved = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        if (ticksNum != 0) {
            for (int i = 1; i <= ticksNum; i++) {
                //Up arrow
                topArrow.reset();
                // Each tick is a pair of triangles 4 dp wide on the bar's top and bottom edges,
                // each pointing 2 dp into the bar.
                topArrow.moveTo(tickWidth * i - ScreenUtil.dip2px(getContext(), 2.0F) + leftThumbX, contentHeight / 2 - thumbHeight / 2);
                topArrow.lineTo(tickWidth * i + leftThumbX, contentHeight / 2 - thumbHeight / 2 + ScreenUtil.dip2px(getContext(), 2.0F));
                topArrow.lineTo(tickWidth * i + ScreenUtil.dip2px(getContext(), 2.0F) + leftThumbX, contentHeight / 2 - thumbHeight / 2);
                topArrow.close();
                canvas.drawPath(topArrow, arrowPaint);

                //Down arrow
                bottomArrow.reset();
                bottomArrow.moveTo(tickWidth * i - ScreenUtil.dip2px(getContext(), 2.0F) + leftThumbX, contentHeight / 2 + thumbHeight / 2);
                bottomArrow.lineTo(tickWidth * i + leftThumbX, contentHeight / 2 + thumbHeight / 2 - ScreenUtil.dip2px(getContext(), 2.0F));
                bottomArrow.lineTo(tickWidth * i + ScreenUtil.dip2px(getContext(), 2.0F) + leftThumbX, contentHeight / 2 + thumbHeight / 2);
                bottomArrow.close();
                canvas.drawPath(bottomArrow, arrowPaint);
            }
        }
        canvas.restoreToCount(saved);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN makes the parent offer the touch to the next overlapping
        // bar and withhold the rest of the gesture from this one, so only a thumb press keeps the
        // gesture.
        boolean handle = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The bar test is inset by thumbWidth, so it excludes the thumbs. A press between
                // the thumbs sets DRAG and calls onDragStart, but it returns false, so its MOVE
                // events never reach this view.
                if (isTouchingBar(event)) {
                    dragMode = DRAG;
                    handle = false;
                    if (dragListener != null) {
                        dragListener.onDragStart();
                    }
                } else if (isTouchingLeftThumb(event)) {
                    dragMode = LEFT;
                } else if (isTouchingRightThumb(event)) {
                    dragMode = RIGHT;
                } else {
                    handle = false;
                    dragMode = 0;
                }
                refresh();
                break;
            case MotionEvent.ACTION_MOVE:

                // The left thumb stays between leftPadding and two thumb widths left of the right
                // thumb; with leftPadding 100, rightThumbX 500 and thumbWidth 36, it stays within
                // 100..428.
                if (dragMode == LEFT) {
                    if (event.getX() <= leftPadding) {
                        leftThumbX = leftPadding;
                    } else if (event.getX() >= rightThumbX - thumbWidth * 2) {
                        leftThumbX = rightThumbX - thumbWidth * 2;
                    } else {
                        leftThumbX = event.getX();
                    }
                } else if (dragMode == RIGHT) {
                    // The right thumb stays at least two thumb widths right of the left thumb and
                    // at most rightPadding, where 0 stands for the content width.
                    if (event.getX() <= leftThumbX + thumbWidth * 2) {
                        rightThumbX = leftThumbX + thumbWidth * 2;
                    } else if (event.getX() >= (rightPadding == 0 ? contentWidth : rightPadding)) {
                        rightThumbX = rightPadding == 0 ? contentWidth : rightPadding;
                    } else {
                        rightThumbX = event.getX();
                    }
                }

                // Keeps barWidth equal to the gap after either thumb moves, since label trimming
                // and the tick count read it.
                barWidth = rightThumbX - leftThumbX;

                refresh();

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // onDragEnd fires for UP and CANCEL alike, so the owner also commits times after a
                // cancelled gesture.
                if (dragListener != null) {
                    dragListener.onDragEnd();
                }
                refresh();
                handle = false;
                break;
            default:
                handle = false;
                break;
        }

        return handle;
    }

    private boolean isTouchingBar(MotionEvent event) {
        return new RectF(leftThumbX + thumbWidth, contentHeight / 2 - thumbHeight / 2,
                rightThumbX - thumbWidth, contentHeight / 2 + thumbHeight / 2).contains(event.getX(), event.getY());
    }

    private boolean isTouchingLeftThumb(MotionEvent event) {
        return new RectF(leftThumbX, thumbTop - thumbHeight / 2,
                leftThumbX + thumbWidth, thumbBottom + thumbHeight / 2).contains(event.getX(), event.getY());
    }

    private boolean isTouchingRightThumb(MotionEvent event) {
        return new RectF(rightThumbX - thumbWidth, thumbBottom - thumbHeight / 2,
                rightThumbX, thumbBottom + thumbHeight / 2).contains(event.getX(), event.getY());
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        refresh();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
        refresh();
    }

    /*
    set every musicWidth
     */
    public void setMusicWidth(float musicWidth) {
        // Sets the tick spacing, not the bar width, so ticks fall at each whole multiple of it
        // from the left thumb.
        this.tickWidth = musicWidth;
        refresh();
    }

    /**
     * Keeps the left edge and moves the right edge to leftThumbX + barWidth.
     */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
        this.rightThumbX = barWidth + leftThumbX;
        refresh();
    }

    public float getBarWidth() {
        return barWidth;
    }


    /**
     * Keeps the right edge fixed, so moving the left edge resizes the bar.
     */
    public void setLeftThumbX(float leftThumbX) {
        this.leftThumbX = leftThumbX;
        this.barWidth = rightThumbX - leftThumbX;
        refresh();
    }

    /**
     * Keeps the left edge fixed and recomputes barWidth from the new right edge.
     */
    public void setRightThumbX(float rightThumbX) {
        this.rightThumbX = rightThumbX;
        this.barWidth = rightThumbX - leftThumbX;
        refresh();
    }

    public float getLeftThumbX() {
        return leftThumbX;
    }

    public float getRightThumbX() {
        return rightThumbX;
    }

    public float getThumbWidth() {
        return thumbWidth;
    }

    public float getLeftPadding() {
        return leftPadding;
    }

    public void setLeftPadding(float leftPadding) {
        this.leftPadding = leftPadding;
        refresh();
    }

    public float getRightPadding() {
        return rightPadding;
    }

    /**
     * A value of 0 lets the right thumb reach the full content width.
     */
    public void setRightPadding(float rightPadding) {
        this.rightPadding = rightPadding;
        refresh();
    }

    /**
     * Covers the whole bar including both thumbs; the tab strip uses it to decide which bar a
     * touch selects.
     */
    public boolean isTouchingRange(MotionEvent event) {
        return new RectF(leftThumbX, thumbTop - thumbHeight / 2,
                rightThumbX, thumbBottom + thumbHeight / 2).contains(event.getX(), event.getY());
    }

    public float getContentWidth() {
        return contentWidth;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MusicClip getAddMusicPart() {
        return addMusicPart;
    }

    public void setAddMusicPart(MusicClip addMusicPart) {
        this.addMusicPart = addMusicPart;
    }

    public void setOnDragTouchListener(OnDragTouchListener onDragTouchListener) {
        this.dragListener = onDragTouchListener;
    }

    /**
     * Thumb callbacks carry x divided by contentWidth and arrive on every draw. Start comes only
     * from a press between the thumbs, and end comes from UP or CANCEL.
     */
    public interface OnDragTouchListener {
        void onDragStart();

        void onLeftThumbDrag(float leftPercent);

        void onRightThumbDrag(float rightPercent);

        void onDragEnd();
    }

    public void refresh() {
        // invalidate must run on the UI thread; from other threads, postInvalidate schedules the
        // redraw there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }
}
