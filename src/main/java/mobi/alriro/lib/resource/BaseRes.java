/*
 * Describes a named item whose icon is decoded on demand from one of three sources, chosen by its
 * location type. The setters only store values. getIconBitmap reads the context, type, file name
 * and resource id at call time, so a context and the field matching the type must be set before it
 * is called.
 */
package mobi.alriro.lib.resource;

import android.content.Context;
import android.graphics.Bitmap;

import mobi.alriro.lib.bitmap.BitmapUtil;

/**
 * A named resource with an icon, kept in the app's resources, its assets or a file.
 */
public class BaseRes {

    /**
     * RES means an app resource id, ASSERT a path inside the assets, and CACHE a file system path
     * in iconFileName.
     */
    public enum LocationType {
        RES, ASSERT, CACHE
    }

    private Context context;
    private String name;
    protected LocationType iconType;
    protected String iconFileName;
    /**
     * -1 marks "no resource id"; no setter here changes it, so only subclasses can give a RES icon
     * a real id.
     */
    protected int iconResId = -1;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIconType(LocationType iconType) {
        this.iconType = iconType;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    /**
     * Null when no icon is set.
     */
    public Bitmap getIconBitmap() {
        // The type picks the source, and each branch also needs its own field set; for example,
        // RES with iconResId still -1 falls through to null rather than trying another source.
        if (iconType == LocationType.RES && iconResId != -1) {
            return BitmapUtil.decodeResourceBitmap(context.getResources(), iconResId);
        } else if (iconType == LocationType.ASSERT && iconFileName != null) {
            return BitmapUtil.loadAssetBitmap(context, iconFileName, 1);
        } else if (iconType == LocationType.CACHE && iconFileName != null) {
            // Here iconFileName is a full file system path, not an asset path; decodeFile gives
            // null when the file can't be decoded.
            return android.graphics.BitmapFactory.decodeFile(iconFileName);
        }
        return null;
    }
}
