/*
 * Fills a horizontal scroll row with one square icon tab per page of a ViewPager, and a
 * page-change listener keeps the highlight on the current page. A set of page positions marks tabs
 * that get a red dot: onDraw paints the dots over the tabs, and selecting a page clears its dot.
 * setViewPager needs a pager that already has an adapter, and recycle frees the tab icons.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;

/**
 * A row of icon tabs for a ViewPager: a tab's tap shows its page, the current page's tab is marked,
 * and tabs given by setDotsPosition carry a dot until they are shown.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface IconTabProvider {
        Bitmap getTabIcon(int position);
    }

    /**
     * Holds one ImageView per page, in page order, so a child's index equals its page position.
     */
    private LinearLayout tabsContainer;
    /**
     * Page positions that still show a dot; each is removed once its page is selected.
     */
    private Set<Integer> dots = new HashSet<>();
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        dotPaint.setColor(Color.RED);
        // A ViewGroup skips onDraw unless this is cleared, and the dots are painted in onDraw.
        setWillNotDraw(false);
    }

    public void setViewPager(final ViewPager pager) {
        tabsContainer.removeAllViews();
        // Each tab is 48 dp square, with 8 dp of padding around its icon.
        int size = ScreenUtil.dip2px(getContext(), 48);
        int padding = ScreenUtil.dip2px(getContext(), 8);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            ImageView tab = new ImageView(getContext());
            tab.setPadding(padding, padding, padding, padding);
            // With an adapter that is not an IconTabProvider, the tabs stay blank but still switch
            // pages.
            if (pager.getAdapter() instanceof IconTabProvider) {
                tab.setImageBitmap(((IconTabProvider) pager.getAdapter()).getTabIcon(i));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(size, size));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the starting page at once, because the listener reports only later page changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        // Showing a page clears its dot.
        dots.remove(position);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setBackgroundColor(i == position ? Color.DKGRAY : Color.TRANSPARENT);
        }
        invalidate();
    }

    public void setDotsPosition(int... positions) {
        for (int position : positions) {
            dots.add(position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = ScreenUtil.dip2px(getContext(), 3);
        // Each dot sits near the tab's top-right corner, one diameter in from each edge; positions
        // with no tab are skipped.
        for (int position : dots) {
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                canvas.drawCircle(tab.getRight() - radius * 2, tab.getTop() + radius * 2, radius, dotPaint);
            }
        }
    }

    /**
     * Recycles the tab icons.
     */
    public void recycle() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            BitmapUtil.recycleImageView((ImageView) tabsContainer.getChildAt(i));
        }
    }
}
