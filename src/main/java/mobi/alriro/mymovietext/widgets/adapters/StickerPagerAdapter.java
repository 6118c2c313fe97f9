/*
 * Feeds a sticker tab pager. Page 0 is a grid of DIY stickers backed by a DiyStickerAssetsManager,
 * and every other page is a grid for the StickerGroupRes at that index in the shared
 * StickerMenuManager, which also supplies the page count and tab icons. Each fragment that getItem
 * creates receives the current click listener and is kept in fragments, so releaseFragments can
 * release them all and the DIY calls can reach the first one. A listener set later reaches only
 * the most recently created fragment.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.resources.DiyStickerAssetsManager;
import mobi.alriro.mymovietext.resources.StickerGroupRes;
import mobi.alriro.mymovietext.resources.StickerMenuManager;
import mobi.alriro.mymovietext.resources.VideoStickerManager;
import mobi.alriro.mymovietext.type.StickerTypeEnum;
import mobi.alriro.mymovietext.widgets.DiyStickerSelectGridFragment;
import mobi.alriro.mymovietext.widgets.PagerSlidingTabStrip;
import mobi.alriro.mymovietext.widgets.StickerSelectGridFragment;

public class StickerPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    protected Context context;
    private StickerMenuManager menuManager;
    private List<Fragment> fragments;
    /**
     * The last fragment returned by getItem, which is not necessarily the page on screen.
     */
    Fragment currentFragment;
    StickerSelectGridFragment.OnStickerIconItemClickListener itemClickListener;

    public StickerPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        menuManager = StickerMenuManager.getInstance(
                MyMovieApplication.appContext);
        fragments = new ArrayList<>();
    }

    public void setOnStickerIconItemClickListener(StickerSelectGridFragment.OnStickerIconItemClickListener listener) {
        this.itemClickListener = listener;
        if (currentFragment != null) {
            if (currentFragment instanceof DiyStickerSelectGridFragment) {
                ((DiyStickerSelectGridFragment) currentFragment).setItemClickListener(listener);
            } else if (currentFragment instanceof StickerSelectGridFragment) {
                ((StickerSelectGridFragment) currentFragment).setItemClickListener(listener);
            }

        }
    }

    @Override
    public Fragment getItem(int i) {
        // Index 0 of the menu manager is the DIY tab, and its entry only supplies the tab icon;
        // indexes from 1 up must be StickerGroupRes for the cast below.
        if (i == 0) {
            DiyStickerAssetsManager assetsManager = new DiyStickerAssetsManager(context, StickerTypeEnum.DIY);
            currentFragment = new DiyStickerSelectGridFragment();
            ((DiyStickerSelectGridFragment) currentFragment).setAssetsManager(assetsManager);
            ((DiyStickerSelectGridFragment) currentFragment).setItemClickListener(itemClickListener);
        } else {
            StickerGroupRes resItem = (StickerGroupRes) menuManager.getRes(i);
            VideoStickerManager stickerManager = resItem.getStickerManager();
            currentFragment = new StickerSelectGridFragment();
            ((StickerSelectGridFragment) currentFragment).setStickerManager(stickerManager);
            ((StickerSelectGridFragment) currentFragment).setItemClickListener(itemClickListener);
        }
        // FragmentStatePagerAdapter may call getItem again for a page it dropped, so the list can
        // hold several fragments for one page; all of them are released together.
        fragments.add(currentFragment);
        return currentFragment;
    }

    @Override
    public int getCount() {
        // Includes the DIY tab, since getItem treats index 0 as DIY.
        return menuManager.getCount();
    }

    /**
     * After this, fragments is null, so refreshDiyFragment and selectDiyItem must not be called.
     */
    public void releaseFragments() {
        if (fragments != null) {
            Fragment fragment;
            for (int i = 0; i < fragments.size(); i++) {
                fragment = fragments.get(i);
                if (fragment instanceof DiyStickerSelectGridFragment) {
                    ((DiyStickerSelectGridFragment) fragment).release();
                } else if (fragment instanceof StickerSelectGridFragment) {
                    ((StickerSelectGridFragment) fragment).release();
                }
            }
        }
        fragments = null;
    }

    @Override
    public Bitmap getTabIcon(int i) {
        return menuManager.getRes(i).getIconBitmap();
    }

    public void refreshDiyFragment() {
        // get(0) is the first fragment created, which is the DIY grid only if page 0 was built
        // first; the instanceof check skips anything else, and an empty list throws.
        if (fragments.get(0) instanceof DiyStickerSelectGridFragment) {
            ((DiyStickerSelectGridFragment) fragments.get(0)).refresh();
        }

    }

    /**
     * Passes the position to the DIY grid's removeItem, under the same first-fragment rule as
     * refreshDiyFragment.
     */
    public void selectDiyItem(int position) {
        if (fragments.get(0) instanceof DiyStickerSelectGridFragment) {
            ((DiyStickerSelectGridFragment) fragments.get(0)).removeItem(position);
        }
    }

}
