package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.BaseRes;

/**
 * An image resource.
 */
public class ImageRes extends BaseRes {
    private LocationType imageType;
    private String imageFileName;
    private int size;
    private long time;

    public LocationType getImageType() {
        return imageType;
    }

    public void setImageType(LocationType imageType) {
        this.imageType = imageType;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    /**
     * The width that a sticker made of it first takes, in px.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The full image, from where it is kept; the icon where none is set.
     */
    public Bitmap getImageBitmap() {
        if (imageType == LocationType.ASSERT && imageFileName != null) {
            return BitmapUtil.loadAssetBitmap(getContext(), imageFileName, 1);
        } else if (imageType == LocationType.CACHE && imageFileName != null) {
            return BitmapFactory.decodeFile(imageFileName);
        }
        return getIconBitmap();
    }

    /**
     * The image from where it is kept.
     */
    public Bitmap getLocalBitmap() {
        return getIconBitmap();
    }
}
