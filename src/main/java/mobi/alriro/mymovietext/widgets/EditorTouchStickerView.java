/*
 * Lets the user set the time range of a point-tracked sticker against a horizontally scrolling
 * strip of project thumbnails. bindSticker stores the project, clip and sticker, builds the
 * thumbnail adapter, and queues the first scroll and zoom on the main-thread handler. After that,
 * user scrolls turn the pixel offset into a time that goes to the listener, and setProgress
 * scrolls the strip during playback. The tick ruler and the range control shift by the same pixels
 * as the strip. Edits on the range control are written straight into the sticker, and back and
 * release restore the sticker's border and fade flags.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.resource.PointTrackSticker;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.adapters.PreviewAllPartAdapter;

/**
 * 视频时间、轨道编辑控制
 */
public class EditorTouchStickerView extends FrameLayout {
    public EditorTouchStickerView(@NonNull Context context) {
        super(context);
        initViews();
    }

    private RecyclerView recyclerView;
    private TickView tickView;
    private VideoProject project;
    private VideoClip clip;
    private PreviewAllPartAdapter adapter;
    /**
     * Pixels the strip is scrolled from its start. It is kept by hand, not read from the
     * RecyclerView, and together with getThumbTotalWidth it maps between pixels and milliseconds.
     */
    private int scrollOffset;
    /**
     * Last state from onScrollStateChanged. onScrolled treats movement as scrubbing only while
     * this is not idle.
     */
    private int scrollState;
    private Handler handler = new Handler();
    /**
     * Strip position in ms. It is set by bindSticker and by user scrolls, not by setProgress, and
     * setThumbCount uses it to restore the position after a zoom change.
     */
    private long startTime;
    /**
     * Set only in bindSticker, which casts the given Sticker. Any other Sticker type throws
     * ClassCastException there.
     */
    private PointTrackSticker sticker;
    private StickerTimeControlView timeControlView;

    public interface EditTouchStickerListener {
        void onFrameChanged(int frameTime);
        void onTimeTextChanged(String timeText);
        void onStickerCancelled(Sticker sticker);
        void onStickerConfirmed(Sticker sticker);
    }
    private EditTouchStickerListener listener;

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_editor_touch_sticker, this, true);
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel turns the border off and re-enables fade before the listener gets the
                // sticker, undoing what bindSticker set. With no bound sticker nothing happens.
                if(sticker != null) {
                    sticker.setShowBorder(false);
                    sticker.setFadeEnabled(true);
                    if(listener != null) listener.onStickerCancelled(sticker);
                }
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Confirm hands over the sticker as it is, border still shown, and passes null
                    // if nothing was bound.
                    listener.onStickerConfirmed(sticker);
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutAnimation(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tickView = (TickView) findViewById(R.id.tick_view);
        timeControlView = (StickerTimeControlView) findViewById(R.id.sticker_time_control_view);
        timeControlView.setListener(new StickerTimeControlView.StickerControlListener() {
            @Override
            public void onStartTimeChanged(long time) {
                // After the new start is stored, track points are trimmed with the bound time-1,
                // one millisecond before the start.
                sticker.setStartTime(time);
                sticker.removePointsUntil(time-1);
            }

            @Override
            public void onEndTimeChanged(long time) {
                // Same as the start side, but with the bound time+1 past the new end.
                sticker.setEndTime(time);
                sticker.removePointsFrom(time+1);
            }

            @Override
            public void onRangeChanged(long startTime, long endTime) {
                // Each end is clamped on its own to 0..duration. Clamping one end does not move
                // the other, so a range dragged past an edge gets shorter.
                if(startTime < 0) startTime = 0;
                if(endTime > project.getDuration()) endTime = project.getDuration();
                // Moving the whole range shifts every tracked point by the change in start. For
                // example, old start 2000 and new start 2500 give an offset of 500 ms, so the
                // track keeps its shape. Only then are the new bounds set and outside points
                // trimmed.
                long timeOffset = startTime - sticker.getStartTime();
                sticker.offsetTimes(timeOffset);
                sticker.setStartTime(startTime);
                sticker.setEndTime(endTime);
                sticker.removePointsUntil(startTime-1);
                sticker.removePointsFrom(endTime+1);
                timeControlView.invalidate();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Worked example: duration 10000 ms, strip 2000 px, offset 500 px give fraction
                // 0.25 and 2500 ms. An offset of 2000 px gives 10000 ms, which is clamped to 9999,
                // one below the duration.
                if(scrollState != RecyclerView.SCROLL_STATE_IDLE && clip != null && project != null) {
                    scrollOffset += dx;
                    float fraction = scrollOffset / (float)adapter.getThumbTotalWidth();
                    double startMs = project.getDuration() * fraction;
                    if(startMs >= project.getDuration()) startMs = project.getDuration() - 1;
                    startTime = (int) startMs;
                    if(listener != null) {
                        int frames = project.getFrameIndex(startTime);
                        listener.onFrameChanged(frames);
                        String text = project.formatTime(startTime);
                        listener.onTimeTextChanged(text);
                    }
                }
                // The ruler and range control move by -dx on every scroll, user or programmatic,
                // so they stay over the thumbnails beneath them.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
                params.leftMargin -= dx;
                tickView.setLayoutParams(params);

                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) timeControlView.getLayoutParams();
                params2.leftMargin -= dx;
                timeControlView.setLayoutParams(params2);
                updateTimeControl();
            }
        });
    }

    /**
     * A null clip returns before anything is stored, leaving any earlier binding in place. The
     * first offset maps startTime to pixels: 3000 of 12000 ms on a 2400 px strip gives 600 px.
     */
    public void bindSticker(Sticker sticker, VideoProject project, VideoClip clip, long startTime, final int level) {
        if(clip == null) return;
        this.project = project;
        this.clip = clip;
        this.sticker = (PointTrackSticker) sticker;
        // While bound, the sticker shows its border and has fade off. Cancel and release reverse
        // both.
        sticker.setShowBorder(true);
        sticker.setFadeEnabled(false);
        this.startTime = startTime;
        adapter = new PreviewAllPartAdapter(getContext(), project);
        recyclerView.setAdapter(adapter);
        float scrollFraction = startTime / (float) project.getDuration();
        scrollOffset = Math.round(adapter.getThumbTotalWidth() * scrollFraction);
        // The scroll is deferred to a later main-thread message instead of running while the new
        // adapter is being attached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollBy(scrollOffset, 0);
            }
        });
        tickView.setTotalTime(project.getDuration());
        timeControlView.setTotalTime(project.getDuration());
        timeControlView.setStartTime(sticker.getStartTime());
        timeControlView.setEndTime(sticker.getEndTime());
        // Runs after the scroll above, since both go through the same handler in order. level*8
        // goes to setThumbCount (level 2 gives 16), which rebuilds the strip and recomputes the
        // offset for the new width.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setThumbCount(level*8);
                updateTimeControl();
            }
        });
    }

    /**
     * Needs bindSticker first, since project and adapter are used without checks. With a 2000 px
     * strip and 10000 ms, 5003 ms targets 1000.6 px, only 0.6 past an offset of 1000, so nothing
     * scrolls. At 5005 ms the gap is 1.0 and the strip scrolls 1 px. A target behind the offset is
     * never scrolled to here.
     */
    public void setProgress(double playTimeMs) {
        float fraction = (float) (playTimeMs / project.getDuration());
        float targetScrollX = adapter.getThumbTotalWidth() * fraction;
        // only scroll once at least one whole pixel is pending
        if(targetScrollX - scrollOffset >= 1.0f) {
            int scroll = Math.round(targetScrollX - scrollOffset);
            recyclerView.scrollBy(scroll, 0);
            // onScrolled adds dx only while the scroll state is not idle, so this programmatic
            // scroll is counted here.
            scrollOffset += scroll;
            updateTimeControl();
        }
    }

    /**
     * The end shown is start plus the sticker's duration rather than its stored end time. Does
     * nothing before a sticker is bound.
     */
    public void updateTimeControl() {
       if (sticker == null) return;
       timeControlView.setStartTime(sticker.getStartTime());
       timeControlView.setEndTime(sticker.getStartTime() + sticker.getDuration());
       timeControlView.invalidate();
    }

    /**
     * Setting the same adapter again after the zoom change makes the list rebind its items at the
     * new size. The offset is then recomputed from startTime, not from the current scroll, and the
     * scroll and ruler layout are posted to run later.
     */
    public void setThumbCount(int thumbCount) {
        if (adapter == null) return;
        adapter.setZoomLevel(thumbCount);
        recyclerView.setAdapter(adapter);
        float fraction = (float) startTime / project.getDuration();
        scrollOffset = Math.round(adapter.getThumbTotalWidth() * fraction);
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollBy(scrollOffset, 0);
                updateTickLayout();
            }
        });
    }

    /**
     * Both overlays start at the edge width minus the scroll offset, so time zero lines up with
     * the first thumbnail after the leading edge. The ruler is wider than the strip by
     * getTextOutWidth.
     */
    private void updateTickLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
        if(adapter == null) return;
        lp.width = adapter.getThumbTotalWidth() + tickView.getTextOutWidth();
        lp.leftMargin = adapter.getEdgeWidth() - scrollOffset;
        tickView.setLayoutParams(lp);
        tickView.setTickWidth(adapter.getThumbWidth());
        tickView.setViewWidth(adapter.getThumbTotalWidth());

        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) timeControlView.getLayoutParams();
        params2.width = adapter.getThumbTotalWidth();
        params2.leftMargin = adapter.getEdgeWidth() - scrollOffset;
        timeControlView.setLayoutParams(params2);
        timeControlView.setViewWidth(adapter.getThumbTotalWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTickLayout();
            }
        });
    }

    @Override
    public void invalidate() {
        // Every invalidate also pushes the sticker's current times into the range control.
        super.invalidate();
        updateTimeControl();
    }

    /**
     * Frees the adapter and restores the sticker's flags without notifying the listener. The bound
     * references are kept.
     */
    public void release() {
        if(adapter != null) adapter.release();
        if(sticker != null) {
            sticker.setShowBorder(false);
            sticker.setFadeEnabled(true);
        }
    }

    public void setListener(EditTouchStickerListener listener) {
        this.listener = listener;
    }
}
