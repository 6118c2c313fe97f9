/*
 * Sticker picker panel: a ViewPager of sticker pages with a tab strip and a hide button. init
 * inflates the layout and builds the StickerPagerAdapter from the host activity's fragment
 * manager, so the view's context must be a FragmentActivityTemplate. The click listener is kept
 * here and forwarded to the adapter whenever either is replaced. release recycles the tab strip
 * and releases the adapter's fragments. pause and showPage use the adapter directly, so they apply
 * only before release.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.widgets.adapters.StickerPagerAdapter;

public class StickerSelectView extends FrameLayout{
	ViewPager viewPager;
	Context context;
	StickerPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	private View hideButton;
	private StickerSelectGridFragment.OnStickerIconItemClickListener clickListener;

	public StickerSelectView(Context context) {
		super(context);
		init(context);
	}

	public StickerSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_selector_sticker, this, true);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
		// Marks tabs 2, 3 and 4 with dots while the stored value differs from 5, then stores 5 so
		// later panels skip this step.
		if(PreferencesUtil.getIntValue(getContext(), "Tag", "sticker_select_view_key")!=5){
			tabStrip.setDotsPosition(2,3,4);
			PreferencesUtil.putIntValue(getContext(), "Tag", "sticker_select_view_key", 5);
		}

		hideButton = view.findViewById(R.id.btn_sticker_hide);
		this.context = context;
		setupPager();
	}

	private FragmentActivityTemplate getMyContext(){
		return (FragmentActivityTemplate) getContext();
	}

	public void release(){
		tabStrip.recycle();
		if(pagerAdapter != null){
			pagerAdapter.setOnStickerIconItemClickListener(null);
			pagerAdapter.releaseFragments();
			pagerAdapter = null;
		}
	}

	private void setupPager() {
		// Releases the previous adapter's fragments before replacing it.
		if(pagerAdapter != null){
			pagerAdapter.releaseFragments();
			pagerAdapter = null;
		}
		pagerAdapter = new StickerPagerAdapter(getMyContext().getSupportFragmentManager(), MyMovieApplication.appContext);
		// clickListener is still null when this runs from init; setStickerOnClickListener supplies
		// it later.
		pagerAdapter.setOnStickerIconItemClickListener(clickListener);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
	}

	/**
	 * if listener is changed, need to reset to pager adapter
     */
	public void setStickerOnClickListener(StickerSelectGridFragment.OnStickerIconItemClickListener listener){
		this.clickListener = listener;
		if(pagerAdapter != null){
			pagerAdapter.setOnStickerIconItemClickListener(listener);
		}
	}

	public void setHideClickListener(OnClickListener clickListener){
		hideButton.setOnClickListener(clickListener);
	}
	
	public void pause(){
		pagerAdapter.refreshDiyFragment();
	}
	
	public void showPage(int index){
		pagerAdapter.selectDiyItem(index);
	}
}
