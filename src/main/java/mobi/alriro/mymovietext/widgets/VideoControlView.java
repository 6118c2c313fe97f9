/*
 * Shows the current and total playback time of an inflated control layout, and sends any click
 * listener only to its play-back button. setNowTime stores the string it shows, so getNowTime
 * returns the last value set, or null before the first call.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.alriro.mymovietext.R;

public class VideoControlView extends FrameLayout {
	private TextView nowTimeView;
	private TextView totalTimeView;
	private String nowTime;

	public VideoControlView(@NonNull Context context) {
		super(context);
		initView();
	}

	public VideoControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_video_control, this, true);

		nowTimeView = findViewById(R.id.txt_now_time);
		totalTimeView = findViewById(R.id.txt_total_time);
	}

	public void setNowTime(String time) {
		nowTime = time;
		nowTimeView.setText(time);
	}

	public void setTotalTime(String time) {
		totalTimeView.setText(time);
	}

	/**
	 * The listener goes to the play-back button only and not to this container, so taps elsewhere
	 * on the bar do nothing.
	 */
	@Override public void setOnClickListener(@Nullable View.OnClickListener l) {
		findViewById(R.id.btn_play_back).setOnClickListener(l);
	}

	public String getNowTime() {
		return nowTime;
	}
}
