/*
 * Pages through views the caller has already built: each view is added to the container when its
 * page is created and removed when the page is destroyed. Because the page object is the view
 * itself, isViewFromObject compares by identity. The page titles are two fixed strings read from
 * the application context.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class LibraryPagerAdapter extends PagerAdapter {
    private List<android.view.View> views;
    private List<String> titles;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view at this position from the list rather than the object passed in; both
        // are the same view.
        container.removeView(views.get(position));
    }

    public LibraryPagerAdapter(List<View> views) {
        this.views = views;
        // Only two titles are loaded, so getPageTitle expects positions 0 and 1.
        titles = new ArrayList<>();
        titles.add(MyMovieApplication.appContext.getString(R.string.music_my_movie));
        titles.add(MyMovieApplication.appContext.getString(R.string.music_my_music));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
