/*
 * Background resource that loads its icon and image bitmaps from assets when their location type
 * is ASSERT, and leaves every other location type to FfResource. On small screens, as flagged by
 * MyMovieApplication, the loader overload with an extra argument of 2 is used. It also stores the
 * background type set by BgImageManager.
 */
package mobi.alriro.mymovietext.resources;

import android.graphics.Bitmap;

import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class BgImageRes extends FfResource {

    /**
     * Defaults to IMAGE until BgImageManager calls setResType.
     */
    private BgResType resType = BgResType.IMAGE;

    public BgImageRes() {
    }

    @Override
    public Bitmap getIconBitmap() {
        // An icon with no location type gives no bitmap at all, rather than falling through to the
        // superclass.
        if (iconType == null) {
            return null;
        }
        if (iconType == BaseRes.LocationType.ASSERT) {
            return MyMovieApplication.isSmallScreen
                    ? BitmapUtil.loadAssetBitmap(getContext(), iconFileName, 2)
                    : BitmapUtil.loadAssetBitmap(getContext(), iconFileName);
        }
        return super.getIconBitmap();
    }

    @Override
    public Bitmap getImageBitmap() {
        if (getImageType() == BaseRes.LocationType.ASSERT) {
            return MyMovieApplication.isSmallScreen
                    ? BitmapUtil.loadAssetBitmap(getContext(), getImageFileName(), 2)
                    : BitmapUtil.loadAssetBitmap(getContext(), getImageFileName());
        }
        return super.getImageBitmap();
    }

    public void setResType(BgResType resType) {
        this.resType = resType;
    }

}
