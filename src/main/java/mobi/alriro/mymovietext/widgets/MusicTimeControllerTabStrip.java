/*
 * Lays out a row of MusicTimeControllerView bars, one per music clip, and keeps each clip's times
 * in step with its bar's pixel position on a timeline that is totalWidth pixels wide and videoTime
 * long. Positions and times convert both ways with time = x / totalWidth * videoTime, so
 * setTotalWidth and setVideoTime must be called before any part is added. A touch-down first picks
 * the bar under the finger, and only then do the children see the event. The bars' drag callbacks
 * then act on that selectedIndex, bounding the selected bar by its neighbours and writing its
 * times back on drag end. partList and the container's children are kept at matching indices, and
 * layout changes are reported through AddChangeListener.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;

/**
 * Music time controller TabStrip
 */
public class MusicTimeControllerTabStrip extends FrameLayout implements MusicTimeControllerView.OnDragTouchListener {
    private float totalWidth;// Length of timeline=Total duration
    private float contentHeight;
    private long videoTime;// Video duration
    private int edgePadding = 5;
    /**
     * Cached child count of barContainer, refreshed after every add or remove; appends use it as
     * the insert index.
     */
    private int partCount = 0;
    /**
     * Holds every bar; thumb x values of different bars are compared directly, as one shared
     * horizontal coordinate space.
     */
    private RelativeLayout barContainer;
    private Drawable addIcon;// Add button icon
    private AddChangeListener addChangeListener;
    private int minPartWidth = 18;// The minimum width of a part
    /**
     * Clips in the same order as barContainer's children, so one index addresses both.
     */
    private List<MusicClip> partList;
    private long duration;
    /**
     * Index of the selected bar, or -1 when none; set on touch-down and read by the drag
     * callbacks.
     */
    private int selectedIndex = -1;


    public MusicTimeControllerTabStrip(@NonNull Context context) {
        this(context, null);
    }

    public MusicTimeControllerTabStrip(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicTimeControllerTabStrip(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barContainer = new RelativeLayout(context);
        barContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(barContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // edgePadding and minPartWidth are declared as dp values and become pixels here.
        edgePadding = ScreenUtil.dip2px(context, edgePadding);
        minPartWidth = ScreenUtil.dip2px(context, minPartWidth);

        addIcon = getResources().getDrawable(R.mipmap.img_music_add);
        partList = new ArrayList<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Selection is resolved before super dispatches the event, so the drag callbacks already
        // see the new selectedIndex when a bar handles the same touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (partCount == 0) {
                return super.dispatchTouchEvent(ev);
            }
            // If more than one bar contains the touch, the highest index wins; a touch on no bar
            // selects nothing.
            selectedIndex = -1;
            for (int i = 0; i < partCount; i++) {
                MusicTimeControllerView view = (MusicTimeControllerView) barContainer.getChildAt(i);
                if (view.isTouchingRange(ev)) {
                    selectedIndex = i;
                }
            }
            // With no bar hit, selectedIndex stays -1, getChildAt returns null and nothing
            // changes; the listener is not called.
            MusicTimeControllerView selectedPart = (MusicTimeControllerView) barContainer.getChildAt(selectedIndex);
            if (selectedPart != null) {
                // Tapping a selected bar toggles it off, while selecting a bar clears the
                // selection on every other bar.
                selectedPart.setSelected(!selectedPart.isSelected());

                if (selectedPart.isSelected()) {
                    for (int i = 0; i < partCount; i++) {
                        MusicTimeControllerView addMusicBar = (MusicTimeControllerView) barContainer.getChildAt(i);
                        if (i != selectedIndex) {
                            addMusicBar.setSelected(false);
                        }
                    }
                }
                if (addChangeListener != null) {
                    // A deselecting tap reports -1 even though selectedIndex keeps the bar's
                    // index.
                    addChangeListener.onPartSelected(selectedPart.isSelected() ? selectedIndex : -1);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public float getDrawableWidth() {
        return addIcon.getBounds().width();
    }

    public float getTotalWidth() {
        return totalWidth;
    }

    public void setTotalWidth(float totalWidth) {
        this.totalWidth = totalWidth;
    }

    /**
     * Appends at position partCount, passing the resource's max width ratio and width ratio
     * through the parameters named volume and speed.
     */
    public void addPart(MusicRes info, MusicClip addMusicPart) {
        addMusicView(addMusicPart, partCount, info.getTrimStart(), info.getTrimEnd(), info.getMaxWidthRatio(), info.getWidthRatio(), info.getName(), info.getFilePath());
        refresh();
    }

    /**
     * @param position     the position of the new part
     */
    private void addMusicView(MusicClip addMusicPart, int position, long startVideoTime, long endVideoTime, float volume, float speed, String musicName, String path) {
        // The default width is the speed fraction of the whole timeline, and the first part uses
        // it unclamped.
        float width = totalWidth * speed;
        duration = endVideoTime - startVideoTime;
        MusicTimeControllerView addMusicBar = new MusicTimeControllerView(getContext());
        addMusicBar.setMusicName(musicName);
        addMusicBar.setPath(path);
        addMusicBar.setAddMusicPart(addMusicPart);
        addMusicBar.setMusicWidth(volume * totalWidth);
        addMusicBar.setOnDragTouchListener(this);
        // The left edge comes from the clip's start time; with totalWidth 1000 px, videoTime 60000
        // ms and a 15000 ms start, x is 250.
        addMusicBar.setLeftThumbX(addMusicPart.getStartTime() / (float) videoTime * totalWidth);
        // After the first part, the new bar starts at the previous bar's right edge, and its width
        // is the smaller of the volume width and the space left; a last edge at 700 of 1000 with
        // volume 0.5 gives min(500, 300) = 300.
        if (partCount > 0) {
            MusicTimeControllerView lastPart = (MusicTimeControllerView) barContainer.getChildAt(partCount - 1);
            if (lastPart != null) {
                if ((totalWidth - lastPart.getRightThumbX()) > totalWidth * volume) {
                    width = totalWidth * volume;
                } else {
                    width = totalWidth - lastPart.getRightThumbX();
                }
                addMusicBar.setLeftThumbX(lastPart.getRightThumbX());
            }
        }
        // Must follow setLeftThumbX: setBarWidth places the right edge at left + width.
        addMusicBar.setBarWidth(width);

        RelativeLayout.LayoutParams addPartLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The clip's times are rewritten from the final pixel edges, so they include the clamping
        // above.
        addMusicPart.setTime((long) (addMusicBar.getLeftThumbX() / totalWidth * videoTime), (long) (addMusicBar.getRightThumbX() / totalWidth * videoTime));
        barContainer.addView(addMusicBar, position, addPartLayoutParams);
        partList.add(position, addMusicPart);
        partCount = barContainer.getChildCount();

        if (addChangeListener != null) {
            // Reports the new bar's right edge in pixels.
            addChangeListener.onBarEndChanged(addMusicBar.getRightThumbX());
        }
    }

    /**
     * Builds a bar like addPart, but on the application context. Its left edge comes only from the
     * clip's start time, not from the previous bar's right edge, and the clip's times are not
     * rewritten here.
     */
    public void appendPart(MusicRes info, MusicClip addMusicPart) {
        float width = totalWidth * info.getWidthRatio();
        duration = info.getTrimEnd() - info.getTrimStart();

        MusicTimeControllerView addMusicPartLayout = new MusicTimeControllerView(getContext().getApplicationContext());
        addMusicPartLayout.setMusicName(info.getName());
        addMusicPartLayout.setPath(info.getFilePath());
        addMusicPartLayout.setAddMusicPart(addMusicPart);
        addMusicPartLayout.setMusicWidth(info.getMaxWidthRatio() * totalWidth);
        addMusicPartLayout.setOnDragTouchListener(this);
        addMusicPartLayout.setLeftThumbX(addMusicPart.getStartTime() / (float) videoTime * totalWidth);
        // The width is capped to the space after the last bar, or to the full timeline for the
        // first part; a ratio of 0.4 of 1000 px after a bar ending at 800 gives 200.
        if (partCount > 0) {
            MusicTimeControllerView lastPart = (MusicTimeControllerView) barContainer.getChildAt(partCount - 1);
            if (width > (totalWidth - lastPart.getRightThumbX())) {
                width = totalWidth - lastPart.getRightThumbX();
            }
        } else {
            if (width > totalWidth) {
                width = totalWidth;
            }
        }
        addMusicPartLayout.setBarWidth(width);
        RelativeLayout.LayoutParams addPartLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        barContainer.addView(addMusicPartLayout, partCount, addPartLayoutParams);
        partList.add(partCount, addMusicPart);
        partCount = barContainer.getChildCount();

        if (addChangeListener != null) {
            addChangeListener.onBarEndChanged(addMusicPartLayout.getRightThumbX());
        }
    }

    /**
     * With a videoTime of 0, the start-time division in addPart and appendPart gives a non-finite
     * position.
     */
    public void setVideoTime(long videoTime) {
        this.videoTime = videoTime;
    }

    /**
     * Removes the view and the clip at the same index so both stay aligned, and clears the
     * selection because later indices shift down by one.
     */
    public void removePart(int removeIndex) {
        if (barContainer == null) {
            return;
        }
        barContainer.removeViewAt(removeIndex);
        partList.remove(removeIndex);
        selectedIndex = -1;
        refresh();
        partCount = barContainer.getChildCount();

        if (addChangeListener != null) {
            // When the last part is removed, onAllPartsRemoved fires and onBarEndChanged still
            // follows, with 0 because getChildAt(-1) returns null.
            if (partCount == 0) {
                addChangeListener.onAllPartsRemoved();
            }
            MusicTimeControllerView lastPart = (MusicTimeControllerView) barContainer.getChildAt(barContainer.getChildCount() - 1);
            addChangeListener.onBarEndChanged(lastPart != null ? lastPart.getRightThumbX() : 0);
        }
    }

    public List<MusicClip> getPartList() {
        return partList;
    }

    /**
     * Invalidates only this container; each bar redraws itself through its own refresh.
     */
    public void refresh() {
        this.invalidate();
    }


    @Override
    public void onLeftThumbDrag(float leftPercent) {
        // Each bar calls this from its draw pass, not only while dragging, and it always acts on
        // the selected bar. It bounds that bar's left thumb by the previous bar's right edge, or
        // by 0 for the first bar; with no selection nothing happens.
        MusicTimeControllerView addMusicBar = (MusicTimeControllerView) barContainer.getChildAt(selectedIndex);
        if (addMusicBar != null) {
            if (selectedIndex != 0) {
                MusicTimeControllerView leftAddMusicBar = (MusicTimeControllerView) barContainer.getChildAt(selectedIndex - 1);
                addMusicBar.setLeftPadding(leftAddMusicBar.getRightThumbX());
            } else {
                addMusicBar.setLeftPadding(0);
            }
        }
    }

    @Override
    public void onRightThumbDrag(float rightPercent) {
        // Caps the selected bar's right thumb at three thumb widths short of the next bar's right
        // edge; a next right edge of 800 with 36 px thumbs gives 692. If the right thumb reaches
        // the next bar's left thumb, it pushes that thumb along, and setLeftThumbX keeps the next
        // bar's right edge fixed, so that bar shrinks.
        MusicTimeControllerView addMusicBar = (MusicTimeControllerView) barContainer.getChildAt(selectedIndex);
        if (addMusicBar != null) {
            if (selectedIndex != partCount - 1) {
                MusicTimeControllerView rightAddMusicBar = (MusicTimeControllerView) barContainer.getChildAt(selectedIndex + 1);
                addMusicBar.setRightPadding(rightAddMusicBar.getRightThumbX() - rightAddMusicBar.getThumbWidth() * 3);
                if (addMusicBar.getRightThumbX() >= rightAddMusicBar.getLeftThumbX()) {
                    rightAddMusicBar.setLeftThumbX(addMusicBar.getRightThumbX());
                }
            } else {
                // The last bar is bounded only by its content width (rightPadding 0) and reports
                // its right edge as the new end.
                addMusicBar.setRightPadding(0);
                if (addChangeListener != null) {
                    addChangeListener.onBarEndChanged(addMusicBar.getRightThumbX());
                }
            }
        }
    }


    @Override
    public void onDragStart() {

    }

    @Override
    public void onDragEnd() {
        // Converts the selected bar's final pixel edges back to times; 250..500 px of 1000 px over
        // 60000 ms gives 15000..30000 ms.
        MusicTimeControllerView addMusicBar = (MusicTimeControllerView) barContainer.getChildAt(selectedIndex);

        if (addMusicBar != null) {
            long startTime = (long) (addMusicBar.getLeftThumbX() / totalWidth * videoTime);
            long endTime = (long) (addMusicBar.getRightThumbX() / totalWidth * videoTime);
            addMusicBar.getAddMusicPart().setTime(startTime, endTime);
            // The next bar may have been pushed along by the right thumb.
            MusicTimeControllerView next = (MusicTimeControllerView) barContainer.getChildAt(selectedIndex + 1);
            if (next != null) {
                next.getAddMusicPart().setTime((long) (next.getLeftThumbX() / totalWidth * videoTime), (long) (next.getRightThumbX() / totalWidth * videoTime));
            }
        }
    }

    public void setAddChangeListener(AddChangeListener addChangeListener) {
        this.addChangeListener = addChangeListener;
    }

    /**
     * onBarEndChanged receives a bar's right-edge x in pixels, and onPartSelected receives the
     * selected index or -1.
     */
    public interface AddChangeListener {
        void onBarEndChanged(float duration);

        void onPartSelected(int selectIndex);

        void onAllPartsRemoved();
    }
}
