/*
 * A horizontal timeline panel for laying background music over a video project. A RecyclerView of
 * project thumbnails from PreviewAllPartAdapter scrolls, and each scroll shifts the tick ruler and
 * the music strip by the same dx through their left margins, so all three stay aligned.
 * bindTimeline sets the project and adapter that scrolling, setProgress, addMusic and the sound
 * controls read. scrollOffset holds the pixels scrolled from the first thumbnail, and time is
 * taken as scrollOffset / thumbTotalWidth * duration. Music edits go both to the project and to
 * the MusicTimeControllerTabStrip, whose callbacks switch the add, delete and sound icons.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import mobi.alriro.ffplayerlib.core.AudioSegment;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.adapters.PreviewAllPartAdapter;

public class EditMusicView extends FrameLayout {

    private RecyclerView recyclerView;
    /**
     * Last state reported by the RecyclerView; onScrolled turns dx into a new time only while this
     * is not idle.
     */
    private int scrollState;
    /**
     * Pixels scrolled from the start of the thumbnails; bindTimeline, setProgress and resetScroll
     * set it themselves, and user scrolls add to it in onScrolled.
     */
    private int scrollOffset;
    private TickView tickView;
    private Handler handler = new Handler();
    private PreviewAllPartAdapter adapter;
    private VideoClip selectedPart;
    private VideoProject project;
    private ImageView videoSoundsIcon;
    private ImageView addButton;
    private View musicLayout;
    private ImageView musicSoundsIcon;
    private SeekBar soundsSeekBar;
    private OnScrollChangeListener scrollChangeListener;
    /**
     * Frame index across all clips of the project at the current scroll point.
     */
    private int playPosition;
    private MusicTimeControllerTabStrip timeControllerTabStrip;
    private FrameLayout addMusicLayout;
    private FrameLayout delMusicButton;
    private ImageView delMusicIcon;
    /**
     * Index of the music part picked in the tab strip, -1 when none; clearSelection removes the
     * part at this index.
     */
    private int selectedIndex=-1;

    public EditMusicView(@NonNull Context context) {
        this(context, null);
    }

    public EditMusicView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditMusicView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so it runs after the current layout pass; the ruler and music strip start at the
        // edge width minus scrollOffset, e.g. edge 300 and offset 120 give a left margin of 180,
        // which puts them over the first thumbnail.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int scrollLen = adapter.getEdgeWidth() - scrollOffset;

                LayoutParams layoutParams = (LayoutParams) tickView.getLayoutParams();
                layoutParams.width = adapter.getThumbTotalWidth() + tickView.getTextOutWidth();
                layoutParams.leftMargin = scrollLen ;
                tickView.setLayoutParams(layoutParams);
                tickView.setTickWidth(adapter.getThumbWidth());
                tickView.setViewWidth(adapter.getThumbTotalWidth());

                LayoutParams params = (LayoutParams) musicLayout.getLayoutParams();
                params.leftMargin = scrollLen;
                params.width = (int)(adapter.getThumbTotalWidth() + timeControllerTabStrip.getDrawableWidth());
                musicLayout.setLayoutParams(params);
            }
        });

    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_add_music, this, true);

        delMusicButton= (FrameLayout) findViewById(R.id.btn_music_del);
        delMusicButton.setEnabled(false);

        addButton = (ImageView) findViewById(R.id.btn_add);
        timeControllerTabStrip = (MusicTimeControllerTabStrip) findViewById(R.id.music_controller_tab_strip);
        videoSoundsIcon = (ImageView) findViewById(R.id.img_sounds);
        musicSoundsIcon = (ImageView) findViewById(R.id.img_music_sounds);
        delMusicIcon=(ImageView)findViewById(R.id.img_music_del);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        tickView = (TickView) findViewById(R.id.tick_view);
        soundsSeekBar = (SeekBar) findViewById(R.id.sounds_seek_bar);
        addMusicLayout = (FrameLayout) findViewById(R.id.btn_add_music);

        musicLayout =  findViewById(R.id.music_layout);


        // Wires the child buttons and the tap detector on the thumbnails with a null listener
        // until a caller supplies one.
        setOnClickListener(null);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }

            // Margins shift by -dx on every scroll so the ruler and music strip follow the
            // thumbnails, whatever state the scroll is in.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    if(selectedPart!= null && project!=null){
                        int scrollXThumb = scrollOffset;
                        scrollOffset += dx;
                        // Example: offset 250 of a total width of 1000 on a project of duration
                        // 40000 gives 250 / 1000 * 40000 = 10000, which getFrameIndex turns into a
                        // frame.
                        long scrollXTime = Math.round(scrollOffset * 1.0f / adapter.getThumbTotalWidth() * project.getDuration());
                        int col = project.getFrameIndex(scrollXTime);
                        playPosition=col;
                        if (scrollChangeListener!=null){
                            scrollChangeListener.onPositionChanged(playPosition);
                            String text=project.formatTime((double)scrollXTime);
                            scrollChangeListener.onTimeChanged(text);
                        }
                    }
                }
                LayoutParams layoutParams = (LayoutParams) tickView.getLayoutParams();
                layoutParams.leftMargin -= dx;
                tickView.setLayoutParams(layoutParams);

                LayoutParams params = (LayoutParams) musicLayout.getLayoutParams();
                params.leftMargin -=dx;
                musicLayout.setLayoutParams(params);

            }
        });

        timeControllerTabStrip.setAddChangeListener(new MusicTimeControllerTabStrip.AddChangeListener() {
            @Override
            public void onBarEndChanged(float end) {
                // end is the pixel end of the music bar; 0 means no music is on the timeline, so
                // the large add-music area shows and the small add button hides.
                if(end==0){
                    setAddMusicVisible(View.VISIBLE);
                    setBtnAddVisible(View.INVISIBLE);
                    musicSoundsIcon.setImageResource(R.mipmap.img_adjust_music_none);
                }else{
                    musicSoundsIcon.setImageResource(R.mipmap.img_adjust_music);
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) addButton.getLayoutParams();

                // The small add button shows only while there is room between the bar end and the
                // thumbnails' end, and sits 10dp to the right of the bar end.
                if(end == 0 || end >= adapter.getThumbTotalWidth()){
                    setBtnAddVisible(View.INVISIBLE);
                }else{
                    setBtnAddVisible(View.VISIBLE);
                }
                layoutParams.leftMargin = (int) (end + ScreenUtil.dip2px(getContext(), 10));
                addButton.setLayoutParams(layoutParams);
            }

            @Override
            public void onPartSelected(int position) {
                // -1 means nothing is selected, so the delete button is enabled only while a part
                // is picked.
                if(position != -1){
                    delMusicButton.setEnabled(true);
                    delMusicIcon.setImageResource(R.mipmap.img_sticker_del);
                }else{
                    delMusicButton.setEnabled(false);
                    delMusicIcon.setImageResource(R.mipmap.img_sticker_del_no);
                }
                selectedIndex = position;
            }

            @Override
            public void onAllPartsRemoved() {
                delMusicButton.setEnabled(false);
                delMusicIcon.setImageResource(R.mipmap.img_sticker_del_no);
                setAddMusicVisible(View.VISIBLE);
                musicSoundsIcon.setImageResource(R.mipmap.img_adjust_music_none);
                setBtnAddVisible(View.INVISIBLE);
            }
        });

    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        soundsSeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * The same listener goes to this view and to the sound, ok, music-sound, delete and add
     * buttons, so callers tell them apart by view id. Taps on the thumbnails go through a
     * GestureDetector; while the project has no music, a single tap is reported as a click on the
     * add-music layout.
     */
    @Override
    public void setOnClickListener(@Nullable final OnClickListener listener) {
        super.setOnClickListener(listener);

        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Tapping the timeline without any music acts like the add-music button
                if (project.getMusicCount() == 0) {
                    listener.onClick(addMusicLayout);
                }
                return true;
            }
        });
        findViewById(R.id.btn_sounds).setOnClickListener(listener);
        findViewById(R.id.btn_ok).setOnClickListener(listener);
        findViewById(R.id.btn_music_sounds).setOnClickListener(listener);
        delMusicButton.setOnClickListener(listener);

        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        addButton.setOnClickListener(listener);
    }

    /**
     * Finds the absolute frame by adding the frame counts of the clips before part, then col; e.g.
     * clips of 100 and 80 frames with part the second and col 30 add 130. That frame is then
     * turned into a pixel offset over the thumbnails, e.g. 130 of 300 frames on a width of 1500
     * gives 650.
     */
    public void bindTimeline(VideoProject project, VideoClip part, int col, int partPos) {
        this.project=project;
        this.selectedPart = part;
        for (VideoClip videoClip : project.getVideoClips()) {
            if (videoClip == part) {
                break;
            }
            playPosition += videoClip.getFrameCount();
        }
        playPosition += col;
        adapter = new PreviewAllPartAdapter(getContext(), project);
        // partPos sets the zoom level in steps of 8 thumbnails.
        adapter.setZoomLevel(partPos * 8);
        recyclerView.setAdapter(adapter);
        float scrollPer = (float) playPosition / project.getTotalFrameCount();
        float targetScrollX = adapter.getThumbTotalWidth() * scrollPer;
        scrollOffset = Math.round(targetScrollX);
        // Posted so the scroll runs after the RecyclerView has laid out the new adapter's items.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollBy(scrollOffset, 0);
            }
        });
        tickView.setTotalTime(project.getDuration());
        timeControllerTabStrip.setVideoTime(project.getDuration());
        timeControllerTabStrip.setTotalWidth(adapter.getThumbTotalWidth());
        updateSoundIcons();
    }

    /**
     * Maps a playback time to a pixel target and a frame index; e.g. time 10000 of 40000 on a
     * width of 1000 gives target 250. It scrolls only when the target is at least one pixel ahead
     * of scrollOffset: offset 249 scrolls by 1, while offset 250 or any target behind the offset
     * returns without scrolling.
     */
    public void setProgress(double currentTime) {
        float scrollPer = (float) (currentTime / project.getDuration());
        float targetScrollX = adapter.getThumbTotalWidth() * scrollPer;
        playPosition = (int) (project.getTotalFrameCount() * scrollPer);
        if (targetScrollX - scrollOffset < 1) {
            return;
        }
        int dx = Math.round(targetScrollX - scrollOffset);
        recyclerView.scrollBy(dx, 0);
        scrollOffset += dx;
    }

    /**
     * Scrolls back by the whole offset to the first thumbnail and zeroes the counter.
     */
    public void resetScroll() {
        recyclerView.scrollBy(-scrollOffset, 0);
        scrollOffset = 0;
    }

    /**
     * Removes the part at selectedIndex from both the tab strip and the project; afterwards the
     * add button shows only while music remains.
     */
    public void clearSelection() {
        delMusicButton.setEnabled(false);
        delMusicIcon.setImageResource(R.mipmap.img_sticker_del_no);
        timeControllerTabStrip.removePart(selectedIndex);
        project.removeMusicClip(selectedIndex);
        if (project.getMusicCount() == 0) {
            addButton.setVisibility(INVISIBLE);
        }else{
            addButton.setVisibility(VISIBLE);
        }

    }

    /**
     * Builds a path-based AudioSource, a trimmed AudioSegment over it and a MusicClip from 0 for
     * the segment's length, then adds the clip to the project. The bar width ratio is min(music
     * duration, project duration) / project duration: music of 15000 on a 60000 project gives
     * 0.25, music of 90000 gives 1.0.
     */
    public void addMusic(MusicRes musicRes) {
        setAddMusicVisible(View.INVISIBLE);
        boolean isFirst = (project.getMusicCount() == 0);
        AudioSource mf = new AudioSource();
        mf.setPath(musicRes.getFilePath());
        AudioSegment ef = new AudioSegment(mf, musicRes.getTrimStart(), musicRes.getTrimEnd());
        MusicClip musicPart = new MusicClip(ef, 0L, 0L + (long) ef.getDuration());
        musicPart.setMusicRes(musicRes);
        project.addMusicClip(musicPart);
        long totalT=project.getDuration();

        long maxMusicTime=totalT;
        long itemMusicTime=(long) ef.getDuration();
        if (itemMusicTime<=totalT){
            maxMusicTime=itemMusicTime ;
        }


        float musicTotalWidth = (float)  maxMusicTime/totalT;
        musicRes.setMaxWidthRatio(musicTotalWidth);
        musicRes.setWidthRatio(musicTotalWidth);

        timeControllerTabStrip.addPart(musicRes,musicPart);

        // Sound icons are refreshed only for the first music, since that is when the seek bar
        // moves from the video-only scale to the shared one.
        if (isFirst) {
            updateSoundIcons();
        }

    }

    /**
     * Shows an existing music part in the tab strip again without adding it to the project.
     */
    public void refreshMusic(MusicRes musicRes,MusicClip musicPart) {
        setAddMusicVisible(View.INVISIBLE);
        timeControllerTabStrip.appendPart(musicRes,musicPart);
    }

    public void updateSoundIcons() {
        // Without music the bar shows the video volume; with music, 0..50 lowers the video
        // and 50..100 lowers the music
        int progress = 0;
        if (project.getMusicCount() == 0) {
            progress = Math.round(project.getVideoVolume() * 100);
        } else {
            // Example with music: video volume 0.4 gives 20; full video volume with music volume
            // 0.7 gives 50 + round(50 * 0.3) = 65.
            if (project.getVideoVolume() < 1.0f) {
                progress = Math.round(50 * project.getVideoVolume());
            } else {
                progress = 50 + Math.round(50 * (1 - project.getMusicVolume()));
            }
        }
        soundsSeekBar.setProgress(progress);

        // With music, only progress 100, where the music is fully lowered, shows the music icon as
        // off and the video icon as on.
        if (project.getMusicCount() == 0) {
            setVideoSoundsIcon(R.mipmap.img_music_sound);
            setMusicSoundsIcon(R.mipmap.img_adjust_music_none);
        } else if (progress==0) {
            setVideoSoundsIcon(R.mipmap.img_music_sound_no);
            setMusicSoundsIcon(R.mipmap.img_adjust_music);
        }else if(progress==100){
            setVideoSoundsIcon(R.mipmap.img_music_sound);
            setMusicSoundsIcon(R.mipmap.img_adjust_music_none);
        }else{
            setVideoSoundsIcon(R.mipmap.img_music_sound_no);
            setMusicSoundsIcon(R.mipmap.img_adjust_music);
        }
    }

    public void setAddMusicVisible(int visibility) {
        addMusicLayout.setVisibility(visibility);
    }

    public void setBtnAddVisible(int visibility) {
        addButton.setVisibility(visibility);
    }

    /**
     * The listener gets the frame index and the formatted time on each user scroll while a project
     * and part are bound.
     */
    public void setOnScrollChangeListener(OnScrollChangeListener scrollChangeListener){
        this.scrollChangeListener=scrollChangeListener;
    }

    public interface OnScrollChangeListener{
        void onPositionChanged(int partPos);
        void onTimeChanged(String text);
    }


    /**
     * Pixel width of all thumbnails at the current zoom; it reads the adapter that bindTimeline
     * creates.
     */
    public float getTotalWidth(){
        return adapter.getThumbTotalWidth();
    }


    public void setVideoSoundsIcon(int resourceId){
        videoSoundsIcon.setImageResource(resourceId);
    }
    public void setMusicSoundsIcon(int resourceId){
        musicSoundsIcon.setImageResource(resourceId);
    }

    public void setDelMusicIcon(int resourceId) {
        delMusicIcon.setImageResource(resourceId);
    }

    /**
     * Releases the adapter's resources when one was created by bindTimeline.
     */
    public void release(){
        if (adapter!=null){
            adapter.release();
        }

    }

}
