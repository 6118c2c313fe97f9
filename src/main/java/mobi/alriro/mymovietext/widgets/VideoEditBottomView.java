/*
 * Builds the bottom edit bar: it inflates the edit-button layout, sizes the inner bar, hides the
 * move and delete buttons in compact mode, and sets the application typeface on each label. One
 * click listener is shared by the container and every button, so the caller tells them apart by
 * view id. After the first size change in the process, the bar scrolls itself sideways once, after
 * a one-second delay.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class VideoEditBottomView extends FrameLayout {
	/**
	 * Set only by the two-argument code constructor, and set before initView runs; views inflated
	 * from XML always use the non-compact layout.
	 */
	private boolean compactMode;
	/**
	 * Static, so the delayed auto-scroll in onSizeChanged runs once per process, not once per
	 * instance.
	 */
	private static boolean firstScroll = true;
	private Handler handler = new Handler();
	private int barWidth;
	private HorizontalScrollView editBarScroll;

	public VideoEditBottomView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public VideoEditBottomView(Context context, boolean compactMode) {
		super(context);
		this.compactMode = compactMode;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_video_edit, this, true);
		if (compactMode) {
			barWidth = ScreenUtil.dip2px(getContext(), 480.0F);
		} else {
			barWidth = ScreenUtil.dip2px(getContext(), 600.0F);
		}
		int screenWidth = ScreenUtil.getScreenWidth(getContext());
		View editBarLayout = findViewById(R.id.edit_bar_layout);
		// On a wide screen the bar is stretched to the screen width minus 50dp. Otherwise it keeps
		// its fixed width and scrolls. Example: a 1080px screen with a 1200px bar takes the else
		// branch, so the bar is 1200px wide.
		if (screenWidth > barWidth) {
			int minWidth = ScreenUtil.getScreenWidth(getContext()) - ScreenUtil.dip2px(getContext(), 50.0F);
			editBarLayout.setLayoutParams(new LayoutParams(minWidth, -1));
			editBarLayout.setMinimumWidth(minWidth);
		} else {
			editBarLayout.setLayoutParams(new LayoutParams(barWidth, -1));
			editBarLayout.setMinimumWidth(barWidth);
		}

		editBarScroll = findViewById(R.id.edit_bar_scroll);

		// Compact mode only hides these buttons, so setOnClickListener can still look them up by
		// id and attach the listener.
		if (compactMode) {
			findViewById(R.id.btn_move).setVisibility(GONE);
			findViewById(R.id.btn_delete).setVisibility(GONE);
		}

		setTextFace(R.id.txt_edit_copy);
		setTextFace(R.id.txt_edit_trim);
		setTextFace(R.id.txt_edit_del);
		setTextFace(R.id.txt_edit_filter);
		setTextFace(R.id.txt_edit_move);
		setTextFace(R.id.txt_edit_reversed);
		setTextFace(R.id.txt_edit_speed);
		setTextFace(R.id.txt_edit_rotate);
		setTextFace(R.id.txt_edit_mirror);
		setTextFace(R.id.txt_edit_flip);
	}

	public void setTextFace(int id){
		((TextView)findViewById(id)).setTypeface(MyMovieApplication.gothamTypeface);
	}
	/**
	 * The scroll is posted here rather than in initView, because by the time of a size change the
	 * scroll view has been laid out.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (firstScroll) {
			firstScroll = false;
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					editBarScroll.smoothScrollBy(ScreenUtil.dip2px(getContext(), barWidth), 0);
				}
			}, 1000);
		}
	}

	/**
	 * The container also gets the listener through super, so a tap outside the buttons reaches the
	 * same callback with this view as the source.
	 */
	@Override public void setOnClickListener(@Nullable View.OnClickListener l) {
		super.setOnClickListener(l);

		findViewById(R.id.btn_hide).setOnClickListener(l);
		findViewById(R.id.btn_trim).setOnClickListener(l);
		findViewById(R.id.btn_move).setOnClickListener(l);
		findViewById(R.id.btn_copy).setOnClickListener(l);
		findViewById(R.id.btn_delete).setOnClickListener(l);
		findViewById(R.id.btn_filter).setOnClickListener(l);
		findViewById(R.id.btn_reverse).setOnClickListener(l);
		findViewById(R.id.btn_speed).setOnClickListener(l);
		findViewById(R.id.btn_rotate).setOnClickListener(l);
		findViewById(R.id.btn_mirror).setOnClickListener(l);
		findViewById(R.id.btn_flip).setOnClickListener(l);
	}
}
