/*
 * Speed editor for one video clip: a horizontal strip of frame thumbnails, a tick ruler that
 * scrolls with it, and a seek bar that sets the clip's playback rate. loadData must run first; it
 * builds the thumbnail adapter from the clip's player and restores both the scroll position and
 * the seek bar from the clip. User scrolling becomes a project-wide frame index and a formatted
 * time, both reported through SpeedViewListener. Releasing the seek bar writes the rate into the
 * clip.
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
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.widgets.adapters.PreviewAdapter;

public class SpeedView extends FrameLayout{

	private Handler handler = new Handler();
	private int scrollState;
	private RecyclerView recyclerView;
	private int scrollOffset;
	private VideoClip selectedPart;
	private int currentIndex;
	private PreviewAdapter previewAdapter;
	private VideoProject timeline;
	private SimpleDateFormat timeFormat;
	private SpeedViewListener listener;
	private TickView tickView;
	private SeekBar seekBar;
	private TextView playRateText;
	private float playRate = 1;

	public interface SpeedViewListener{
		void onBack();
		void onScroll(int index);// 滚动到第几帧
		void onTimeChanged(String time);
		void onSeek(int progress);// seekBar的进度
	}

	public SpeedView(@NonNull Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_speed, this, true);

		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		playRateText = (TextView) findViewById(R.id.play_rate_txt);
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onBack();
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				// Progress 20 is 1X. Below it the rate is 10 / (30 - p): p 10 gives value 2.0,
				// rate 0.5 and the label "1/2.0X". At or above 20 the rate is (p - 10) / 10, so p
				// 30 gives 2.0X.
				float progressf = ((float) seekBar.getProgress());
				if (progressf < 20) {
					float value = (20 - progressf + 10) / 10;
					playRate = 1 / value;
					playRateText.setText("1/" + value + "X");
				} else {
					playRate = (progressf - 20 + 10) / 10;
					playRateText.setText(playRate + "X");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The rate is applied to the clip only when the thumb is released, not on every
				// progress step.
				selectedPart.setPlaySpeed(playRate);
				listener.onSeek(seekBar.getProgress());
			}
		});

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

				// Scroll state 0 is RecyclerView.SCROLL_STATE_IDLE, so only scrolls made while the
				// list is dragged or settling update the offset and notify the listener.
				if (scrollState != 0 && selectedPart != null && timeline != null) {

					scrollOffset += dx;
					float progress = (float) scrollOffset / previewAdapter.getTotalWidth();
					// The scrolled fraction of the strip times the clip's frame count, clamped to
					// its last frame.
					float count = selectedPart.getFrameCount() * progress;
					if (count >= selectedPart.getFrameCount()) {
						count = selectedPart.getFrameCount() - 1;
					}
					currentIndex = (int) count;
					// Adds the frame counts of every clip before the selected one, so onScroll
					// gets a project-wide index; e.g. local frame 25 after clips of 40 and 60
					// frames reports 125. currentIndex keeps the local value.
					for (VideoClip part : timeline.getVideoClips()) {
						if (part == selectedPart) {
							break;
						}
						count += part.getFrameCount();
					}
					if(listener != null){
						listener.onScroll((int)count);

						double curTime = progress * selectedPart.getDuration();
						// DateFormat treats a Number as milliseconds, and the GMT zone set below
						// keeps the minutes field free of a local offset.
						String time = timeFormat.format(curTime);
						listener.onTimeChanged(time);
					}
				}
				//calculate tick view left margin
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
				// Moves the ruler by the opposite of every scroll, whatever the scroll state, so
				// it stays aligned with the thumbnails.
				lp.leftMargin -= dx;
				tickView.setLayoutParams(lp);
				tickView.setTotalTime((long)selectedPart.getDuration());
			}
		});
		timeFormat = new SimpleDateFormat("mm:ss.SSS");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}

	public void loadData(final VideoProject timeline, VideoClip selectedPart, int selectedIndex){
		this.timeline = timeline;
		this.selectedPart = selectedPart;
		this.currentIndex = selectedIndex;        // back selected the part with the last selected index
		PlayerCore player = selectedPart.getPlayerCore();
		previewAdapter = new PreviewAdapter(getContext(), selectedPart,
				player.getGrabber());
		recyclerView.setAdapter(previewAdapter);

		// scroll to selected index
		float ratio = (float) currentIndex / selectedPart.getFrameCount();
		// e.g. frame 30 of 120 on a 2000 px strip gives an offset of 500.
		scrollOffset = Math.round(previewAdapter.getTotalWidth() * ratio);
		// Posted so the scroll runs after this call returns, once the new adapter has been set.
		handler.post(new Runnable() {
			@Override
			public void run() {
				recyclerView.scrollBy(scrollOffset, 0);
			}
		});

		// reset tick view
		tickView.setTotalTime((long) selectedPart.getDuration());

		playRate = selectedPart.getPlaySpeed();
		// This is the inverse of the seek bar mapping: p = 20 + 10 * (rate - 1) above 1X, and p =
		// 30 - 10 / rate below it, and 20 at exactly 1.
		if(playRate > 1){
			float v = (playRate-1)/2.0f;
			seekBar.setProgress(Math.round(20+v*20));
		}else if(playRate<1){
			seekBar.setProgress(Math.round(20-10/playRate+10));
		}else{
			seekBar.setProgress(20);
		}
	}

	public void setProgress(double time){
		if(selectedPart == null || previewAdapter == null){
			return;
		}
		// The time as a fraction of the clip's duration, used for both the pixel offset and the
		// frame index.
		float deltaX = (float) (time / selectedPart.getDuration());
		float offset = previewAdapter.getTotalWidth() * deltaX;
		this.currentIndex = (int) (selectedPart.getFrameCount() * deltaX);
		// Scrolls only forward, and only by at least one pixel; a target at or behind the current
		// offset leaves the strip and scrollOffset unchanged.
		if(offset - scrollOffset >= 1){
			int delta = Math.round(offset - scrollOffset);
			recyclerView.scrollBy(delta, 0);
			scrollOffset += delta;
		}
	}

	public void setListener(SpeedViewListener listener) {
		this.listener = listener;
	}
	
	public String formatTime(int index){
		// e.g. index 50 of 100 frames in a 4000 ms clip gives 2000 ms, formatted "00:02.000".
		double curTime = (float) index / selectedPart.getFrameCount() * selectedPart.getDuration();
		String time = timeFormat.format(curTime);
		return time;
	}

	public String formatTime(double time){
		String s = timeFormat.format(time);
		return s;
	}
	
	public void resetScroll(){
		// Undoes the accumulated offset so the strip returns to its first thumbnail.
		recyclerView.scrollBy(-scrollOffset, 0);
		scrollOffset = 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Deferred until after the resize. updateTickView reads previewAdapter, so loadData must
		// have run by then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateTickView();
			}
		});
	}

	private void updateTickView(){
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tickView.getLayoutParams();
		lp.width = previewAdapter.getTotalWidth() + tickView.getTextOutWidth();
		// Puts the ruler's origin at the horizontal center of the screen, shifted left by however
		// far the strip has already scrolled.
		lp.leftMargin = ScreenUtil.getScreenWidth(getContext())/2 - scrollOffset;
		tickView.setLayoutParams(lp);
		tickView.setTickWidth(previewAdapter.getThumbWidth());
		tickView.setViewWidth(previewAdapter.getTotalWidth());
	}
}
