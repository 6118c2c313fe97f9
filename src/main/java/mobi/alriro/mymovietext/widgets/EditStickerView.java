/*
 * A panel for editing when a sticker is shown over a video. Scrolling the thumbnail RecyclerView
 * moves a current time, and the tick ruler, keyframe location control and time-range control shift
 * by the same dx so they stay over the thumbnails. bindSticker supplies the sticker, project and
 * adapter that the scroll, time-control and zoom callbacks read; setThumbCount does nothing before
 * it. Range changes from StickerTimeControlView are written to the sticker and the location
 * control, and the dial changes the thumbnail zoom while keeping the current time in place. Events
 * go out through EditStickerListener.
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
import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.adapters.PreviewAllPartAdapter;

public class EditStickerView extends FrameLayout {

    private TickView tickView;
    private StickerLocationControlView locationControl;
    private StickerTimeControlView timeControl;
    private PreviewAllPartAdapter adapter;
    private RecyclerView recyclerView;
    private DialSeekBar dialSeekBar;

    private VideoClip selectedPart;
    private VideoProject project;
    /**
     * Pixels scrolled from the first thumbnail; currentTime is derived from it as offset /
     * thumbTotalWidth * duration.
     */
    private int scrollOffset;
    private Handler handler = new Handler();
    private int scrollState;

    /**
     * Time at the scroll point, kept below the project duration; it picks the active keyframe and
     * holds the position when the zoom changes.
     */
    private long currentTime;
    private EditStickerListener listener;

    /**
     * Last dial position, so repeated reports of the same position do not rebuild the thumbnails.
     */
    private int dialIndex;

    public EditStickerView(@NonNull Context context) {
        super(context);
        initView();
    }

    public void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_sticker, this, true);
        // Hides the border and hands the sticker back only when one is bound; the ok button
        // instead notifies the listener even with no sticker.
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sticker != null) {
                    sticker.setShowBorder(false);
                    if (listener != null) {
                        listener.onStickerBack(sticker);
                    }
                }
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sticker != null) {
                    sticker.setShowBorder(false);
                }
                if (listener != null) {
                    listener.onOkClicked();
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        tickView = (TickView) findViewById(R.id.tick_view);
        locationControl = (StickerLocationControlView) findViewById(R.id.sticker_location_control_view);
        timeControl = (StickerTimeControlView) findViewById(R.id.sticker_time_control_view);

        timeControl.setListener(new StickerTimeControlView.StickerControlListener() {
            @Override
            public void onStartTimeChanged(long time) {
                // The new start also moves the selected keyframe, and keyframes before it are
                // removed; only when some were removed are the rest resorted and the active
                // keyframe recomputed.
                sticker.setStartTime(time);
                StickerShowState state = sticker.getSelectedKeyframe();
                if (state != null) {
                    state.startTime = time;
                }
                locationControl.setStartTime(time);
                boolean stageChanged = sticker.removeKeyframesBefore(time);
                locationControl.invalidate();
                if (stageChanged) {
                    sticker.sortKeyframes();
                    updateKeyPosition();
                }
            }

            @Override
            public void onEndTimeChanged(long time) {
                sticker.setEndTime(time);
                locationControl.setEndTime(time);
                locationControl.invalidate();
            }

            @Override
            public void onRangeChanged(long startTime, long endTime) {

            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    if (selectedPart != null && project != null) {
                        scrollOffset += dx;
                        // Example: offset 500 of a 2000 pixel width on a duration of 40000 gives
                        // 10000, and 0.25 of the total frames goes to the listener.
                        float scrollPer = scrollOffset * 1.0f / adapter.getThumbTotalWidth();
                        double progress = project.getDuration() * scrollPer;
                        // A scroll to the very end would give the full duration, so it is held one
                        // below, e.g. 40000 becomes 39999.
                        if (progress >= project.getDuration()) {
                            progress = project.getDuration() - 1;
                        }
                        currentTime = (int) progress;
                        if (listener != null) {
                            listener.onPositionChanged((int) (scrollPer * project.getTotalFrameCount()));
                            String text = project.formatTime((double) currentTime);
                            listener.onTimeChanged(text);
                        }
                        updateKeyPosition();
                    }
                }

                // Margins shift by -dx on every scroll so the ruler and both controls follow the
                // thumbnails.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
                layoutParams.leftMargin -= dx;
                tickView.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locationControl.getLayoutParams();
                params.leftMargin -= dx;
                locationControl.setLayoutParams(params);

                FrameLayout.LayoutParams timeParams = (FrameLayout.LayoutParams) timeControl.getLayoutParams();
                timeParams.leftMargin -= dx;
                timeControl.setLayoutParams(timeParams);
            }


        });

        dialSeekBar = (DialSeekBar) findViewById(R.id.dial_seek_bar);
        dialSeekBar.setListener(new DialSeekBar.onSeekBarListener() {
            @Override
            public void onPositionChanged(int position) {
                if (dialIndex != position) {
                    // Dial position p sets the zoom to (p + 1) * 8 thumbnails, e.g. position 0
                    // gives 8 and position 2 gives 24.
                    setThumbCount((position + 1) * 8);
                    dialIndex = position;
                    if (listener != null) {
                        listener.onDialChanged();
                    }
                }
            }
        });
    }

    /**
     * Setting the adapter again rebuilds the items at the new zoom, and the offset is recomputed
     * so currentTime keeps its place, e.g. time 10000 of 40000 on a new width of 3000 gives 750.
     * The scroll and relayout are posted so they run after the RecyclerView lays out the new
     * items.
     */
    public void setThumbCount(int count) {
        if (adapter == null) {
            return;
        }
        adapter.setZoomLevel(count);
        recyclerView.setAdapter(adapter);
        float scrollPer = (float) currentTime / project.getDuration();
        float targetScrollX = adapter.getThumbTotalWidth() * scrollPer;
        scrollOffset = Math.round(targetScrollX);
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollBy(scrollOffset, 0);
                updateLayout();
            }
        });
    }

    public void setListener(EditStickerListener listener) {
        this.listener = listener;
    }

    /**
     * Binds the sticker whose time is edited, over the thumbnails of the project holding clip.
     */
    public void bindSticker(Sticker sticker, VideoProject project, VideoClip clip) {
        this.sticker = sticker;
        this.project = project;
        this.selectedPart = clip;
        adapter = new PreviewAllPartAdapter(getContext(), project);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Places the ruler and both controls at the edge width minus scrollOffset, e.g. edge 300 and
     * offset 100 give 200. The location control is one thumb size wider and starts half a thumb
     * further left, so its handles centre on the timeline ends: a thumb of 40 gives a margin of
     * 180.
     */
    private void updateLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
        if (adapter == null) {
            return;
        }
        layoutParams.width = adapter.getThumbTotalWidth() + tickView.getTextOutWidth();
        layoutParams.leftMargin = adapter.getEdgeWidth() - scrollOffset;
        tickView.setLayoutParams(layoutParams);
        tickView.setTickWidth(adapter.getThumbWidth());
        tickView.setViewWidth(adapter.getThumbTotalWidth());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locationControl.getLayoutParams();
        params.width = adapter.getThumbTotalWidth() + locationControl.getThumbSize();
        params.leftMargin = adapter.getEdgeWidth() - scrollOffset - locationControl.getThumbSize() / 2;
        locationControl.setLayoutParams(params);
        locationControl.setViewWidth(adapter.getThumbTotalWidth());

        FrameLayout.LayoutParams timeParams = (FrameLayout.LayoutParams) timeControl.getLayoutParams();
        timeParams.width = adapter.getThumbTotalWidth();
        timeParams.leftMargin = adapter.getEdgeWidth() - scrollOffset ;
        timeControl.setLayoutParams(timeParams);
        timeControl.setViewWidth(adapter.getThumbTotalWidth());
    }


    /**
     * Finds the keyframe at currentTime and marks its index in the location control; the sticker
     * shows its cancel mark only while that keyframe is hidden. With no keyframe at that time the
     * control gets -1 and the cancel mark is cleared.
     */
    private void updateKeyPosition() {
        StickerShowState state = sticker.keyframeAt(currentTime);
        if (state != null) {
            int index = sticker.getKeyframes().indexOf(state);
            if (state.visible) {
                sticker.setShowCancel(false);
            }else {
                sticker.setShowCancel(true);
            }
            locationControl.setKeyPos(index);
        } else {
            locationControl.setKeyPos(-1);
            sticker.setShowCancel(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the controls are sized and placed after the current layout pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateLayout();
            }
        });
    }

    /**
     * onPositionChanged receives a frame index across the project, and onTimeChanged the formatted
     * current time.
     */
    public interface EditStickerListener {
        void onDialChanged();

        void onPositionChanged(int pos);

        void onTimeChanged(String time);

        void onStickerBack(Sticker sticker);

        void onOkClicked();
    }

    /**
     * Bound by bindSticker; the time control, key position and back-button code read it.
     */
    private Sticker sticker;


}
