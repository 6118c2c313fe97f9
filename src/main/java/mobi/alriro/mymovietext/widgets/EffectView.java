/*
 * Shows an effects picker over a scrolling strip of project thumbnails, with a tick ruler and a
 * view of timed parts kept aligned to the strip. bindPreview stores the project and time, builds
 * the thumbnail adapter, and queues the first scroll and zoom on the handler. User scrolls then
 * turn the pixel offset into a time sent to the listener, while setProgress moves the strip, the
 * current time and the part view's play mark during playback. Touches on effect items go to the
 * listener given to setFilterOnItemTouchListener, and scrolling of the effect list can be locked
 * through setScrollEnabled.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import mobi.alriro.ffplayerlib.core.TimelineObject;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.EffectItemMananger;
import mobi.alriro.mymovietext.widgets.adapters.LockLinearLayoutManager;
import mobi.alriro.mymovietext.widgets.adapters.LongTouchListAdapter;
import mobi.alriro.mymovietext.widgets.adapters.PreviewAllPartAdapter;

/**
 * 视频时间、轨道编辑控制
 */
public class EffectView extends FrameLayout {
    public EffectView(@NonNull Context context) {
        super(context);
        initViews();
    }

    private RecyclerView recyclerView;
    private TickView tickView;
    private VideoProject project;
    private PreviewAllPartAdapter adapter;
    /**
     * Pixels the thumbnail strip is scrolled from its start, tracked by hand and divided by
     * getThumbTotalWidth to get a time fraction.
     */
    private int scrollOffset;
    private int scrollState;


    private RecyclerView effectList;
    private LongTouchListAdapter effectAdapter;
    private LockLinearLayoutManager layoutManager;
    /**
     * Time in ms of the strip position, updated by user scrolls and by setProgress. setThumbCount
     * uses it to keep the position across a zoom change.
     */
    private long currentTime;
    /**
     * Hidden or shown by the caller, and also shown by any scroll while a part is selected.
     */
    private ImageView delButton;
    private Handler handler = new Handler();

    public interface EffectViewListener{
        void onFrameChanged(int frameTime);
        void onTimeTextChanged(String timeText);
        void onOkClicked();
        void onDeleteClicked();
    }
    private EffectViewListener listener;

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_effect, this, true);
        findViewById(R.id.btn_effect_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListener must be called before either button is clicked, since both handlers
                // call the listener without a null check.
                listener.onOkClicked();
            }
        });

        delButton = (ImageView) findViewById(R.id.btn_effect_del);
        delButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClicked();
            }
        });

        // Assigned here although the field is declared near the end of the class.
        // updateTickLayout, invalidate and the part methods all rely on it.
        partTimeView = (ShowPartTimeView) findViewById(R.id.show_part_time_view);

        effectList = (RecyclerView) findViewById(R.id.effect_list);

        layoutManager = new LockLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectList.setLayoutManager(layoutManager);
        // The effect items come from the EffectItemMananger instance for this context.
        effectAdapter = new LongTouchListAdapter(getContext(), EffectItemMananger.getInstance(getContext()));
        effectList.setAdapter(effectAdapter);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tickView = (TickView) findViewById(R.id.tick_view);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Same mapping as in the sticker editor: duration 10000 ms, strip 2000 px, offset
                // 500 px give 2500 ms. Results at or past the duration are clamped to one below
                // it.
                if(scrollState != RecyclerView.SCROLL_STATE_IDLE && project != null) {
                    scrollOffset += dx;
                    float fraction = scrollOffset / (float)adapter.getThumbTotalWidth();
                    double currentTimeMs = project.getDuration() * fraction;
                    if(currentTimeMs >= project.getDuration()) currentTimeMs = project.getDuration() - 1;
                    currentTime = (int) currentTimeMs;
                    if(listener != null) {
                        int frames = project.getFrameIndex(currentTime);
                        listener.onFrameChanged(frames);
                        String text = project.formatTime((double) currentTime);
                        listener.onTimeTextChanged(text);
                    }
                }
                // The ruler and part view move by -dx on every scroll, so they stay over the
                // thumbnails.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
                params.leftMargin -= dx;
                tickView.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) partTimeView.getLayoutParams();
                params2.leftMargin -= dx;
                partTimeView.setLayoutParams(params2);
                // Any scroll with a selected part makes the delete button visible again, even
                // after hideDelButton.
                if(partTimeView.getSelectPart()!=null){
                    if(delButton.getVisibility()!=VISIBLE){
                        delButton.setVisibility(VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * The first scroll offset maps currentTime to pixels, e.g. 3000 of 12000 ms on a 2400 px strip
     * gives 600 px. The scroll is posted to run in a later main-thread message.
     */
    public void bindPreview(VideoProject project, long currentTime, final int level) {
        this.project = project;
        this.currentTime = currentTime;
        adapter = new PreviewAllPartAdapter(getContext(), project);
        recyclerView.setAdapter(adapter);
        float fraction = currentTime / (float) project.getDuration();
        scrollOffset = Math.round(adapter.getThumbTotalWidth() * fraction);
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollBy(scrollOffset, 0);
            }
        });
        tickView.setTotalTime(project.getDuration());

        partTimeView.setTotalTime(Math.round(project.getDuration()));
        // Queued after the scroll above. level*8 goes to setThumbCount, which rebuilds the strip
        // and recomputes the offset for the new width.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setThumbCount(level*8);
            }
        });
    }

    /**
     * Before bindPreview the adapter is null and the call does nothing. Otherwise currentTime and
     * the play mark update on every call, but the strip only scrolls forward once the target is at
     * least one pixel ahead: 2000 px over 10000 ms, 5005 ms targets 1001 px, so an offset of 1000
     * scrolls 1 px.
     */
    public void setProgress(double currentTimeMs) {
        if (adapter != null) {
            float fraction = (float) (currentTimeMs / project.getDuration());
            currentTime = (long) currentTimeMs;
            partTimeView.setPlayTime((long) currentTimeMs);
            float targetScrollX = adapter.getThumbTotalWidth() * fraction;
            // only scroll once at least one whole pixel is pending
            if (targetScrollX - scrollOffset >= 1.0f) {
                int scroll = Math.round(targetScrollX - scrollOffset);
                recyclerView.scrollBy(scroll, 0);
                // onScrolled adds dx only while the scroll state is not idle, so this programmatic
                // scroll is counted here.
                scrollOffset += scroll;
            }
        }
    }

    public void setListener(EffectViewListener listener){
        this.listener = listener;
    }


    /**
     * Scrolls the strip back to its start. The ruler and part view follow through onScrolled's
     * -dx, and currentTime is left as it was.
     */
    public void resetScroll(){
        recyclerView.scrollBy(-scrollOffset, 0);
        scrollOffset=0;
    }

    public void setFilterOnItemTouchListener(OnItemTouchListener listener){
        if(effectAdapter!=null){
            effectAdapter.setListener(listener);
        }
    }

    public void setScrollEnabled(boolean enabled){
        layoutManager.setScrollEnabled(enabled);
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

    /**
     * Setting the same adapter again after the zoom change makes the list rebind at the new size.
     * The offset is recomputed from currentTime, so the zoom keeps the playback position, and the
     * scroll and overlay layout are posted.
     */
    public void setThumbCount(int thumbCount) {
        if (adapter == null) return;
        adapter.setZoomLevel(thumbCount);
        recyclerView.setAdapter(adapter);
        float fraction = (float) currentTime / project.getDuration();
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
     * the first thumbnail. The ruler is wider than the strip by getTextOutWidth.
     */
    private void updateTickLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
        if(adapter == null) return;
        lp.width = adapter.getThumbTotalWidth() + tickView.getTextOutWidth();
        lp.leftMargin = adapter.getEdgeWidth() - scrollOffset;
        tickView.setLayoutParams(lp);
        tickView.setTickWidth(adapter.getThumbWidth());
        tickView.setViewWidth(adapter.getThumbTotalWidth());

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) partTimeView.getLayoutParams();
        params2.width = adapter.getThumbTotalWidth();

        params2.leftMargin = adapter.getEdgeWidth() - scrollOffset;
        partTimeView.setViewWidth(adapter.getThumbTotalWidth());
        partTimeView.setLayoutParams(params2);
    }
    private ShowPartTimeView partTimeView;

    /**
     * Returns whatever part the part view has selected, or null when none is.
     */
    public TimelineObject getSeletDelPart() {
        return partTimeView.getSelectPart();
    }
    public void setPartList(List<? extends TimelineObject> partList){
        partTimeView.setPartList(partList);
    }

    public void hideDelButton() {
        delButton.setVisibility(View.GONE);
    }
    public void showDelButton(){
        delButton.setVisibility(VISIBLE);
    }
    /**
     * Every invalidate also redraws the part view, so part changes show at once.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        partTimeView.invalidate();
    }
}
