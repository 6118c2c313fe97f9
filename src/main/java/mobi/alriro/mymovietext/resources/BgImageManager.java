/*
 * Builds one shared, fixed catalogue of background choices and serves it through the ResManager
 * count-and-index interface. The list has three kinds of entry: a blur entry with only an icon,
 * two solid-colour entries (opaque white and opaque black), and a run of tiled image entries. The
 * list order set in the constructor is the order callers see through getRes. Each entry is given
 * the context passed to the constructor, so bitmaps can be loaded later from assets.
 */
package mobi.alriro.mymovietext.resources;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.IndexedRes;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.manager.ResManager;

public class BgImageManager implements ResManager {
    private List<BaseRes> resources;
    private Context context;

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static BgImageManager instance;

    /**
     * Only the first caller's context is stored; the context argument of every later call is
     * ignored.
     */
    public static BgImageManager getInstance(Context context) {
        if (instance == null) {
            instance = new BgImageManager(context);
        }
        return instance;
    }

    private BgImageManager(Context context) {
        resources = new ArrayList<>();
        this.context = context;

        // The blur entry is a plain IndexedRes with an icon and no image file, so it always sits
        // at index 0.
        resources.add(createAssetRes("bg_blur", "bg/img_bg_icon_blur.webp"));
        // The int is an ARGB colour; the webp is only the icon shown for the choice.
        resources.add(createColorRes("bg_1", "bg/01.webp", 0xff_ff_ff_ff));
        resources.add(createColorRes("bg_2", "bg/02.webp", 0xff_00_00_00));
        // Each call passes TILE, so createImageRes returns a BgTileImageRes here rather than a
        // plain BgImageRes.
        resources.add(createImageRes("bg_3", "bg/img_mom_01.jpg",
                "bg/img_mom_01.jpg", BgResType.TILE));
        resources.add(createImageRes("bg_4", "bg/img_mom_02.jpg",
                "bg/img_mom_02.jpg", BgResType.TILE));
        resources.add(createImageRes("bg_5", "bg/img_mom_03.jpg",
                "bg/img_mom_03.jpg", BgResType.TILE));
        resources.add(createImageRes("bg_6", "bg/img_easter_bg_01.webp",
                "bg/img_easter_bg_01.webp", BgResType.TILE));
        resources.add(createImageRes("bg_7", "bg/img_easter_bg_02.webp",
                "bg/img_easter_bg_02.webp", BgResType.TILE));
        resources.add(createImageRes("bg_8", "bg/img_easter_bg_03.webp",
                "bg/img_easter_bg_03.webp", BgResType.TILE));
        resources.add(createImageRes("bg_9", "bg/03.webp", "bg/03.webp", BgResType.TILE));
        // Unlike the other entries, this one shows a different file as its icon from the one it
        // loads as its image.
        resources.add(createImageRes("bg_10", "bg/img_bg_icon_02.webp", "bg/04.webp", BgResType.TILE));
        resources.add(createImageRes("bg_11", "bg/05.webp", "bg/05.webp", BgResType.TILE));
        resources.add(createImageRes("bg_12", "bg/06.webp", "bg/06.webp", BgResType.TILE));
        resources.add(createImageRes("bg_13", "bg/07.webp", "bg/07.webp", BgResType.TILE));
        resources.add(createImageRes("bg_14", "bg/08.webp", "bg/08.webp", BgResType.TILE));
        resources.add(createImageRes("bg_15", "bg/09.webp", "bg/09.webp", BgResType.TILE));
        resources.add(createImageRes("bg_16", "bg/10.webp", "bg/10.webp", BgResType.TILE));
        resources.add(createImageRes("bg_17", "bg/14.webp", "bg/14.webp", BgResType.TILE));
        resources.add(createImageRes("bg_18", "bg/15.webp", "bg/15.webp", BgResType.TILE));
        resources.add(createImageRes("bg_19", "bg/16.webp", "bg/16.webp", BgResType.TILE));
        resources.add(createImageRes("bg_20", "bg/17.webp", "bg/17.webp", BgResType.TILE));
        resources.add(createImageRes("bg_21", "bg/18.webp", "bg/18.webp", BgResType.TILE));
        resources.add(createImageRes("bg_22", "bg/19.webp", "bg/19.webp", BgResType.TILE));
        resources.add(createImageRes("bg_23", "bg/20.webp", "bg/20.webp", BgResType.TILE));
        resources.add(createImageRes("bg_24", "bg/21.webp", "bg/21.webp", BgResType.TILE));
        resources.add(createImageRes("bg_25", "bg/22.webp", "bg/22.webp", BgResType.TILE));
        resources.add(createImageRes("bg_26", "bg/23.webp", "bg/23.webp", BgResType.TILE));
        resources.add(createImageRes("bg_27", "bg/24.webp", "bg/24.webp", BgResType.TILE));
    }

    /**
     * The first path becomes the icon file and the second becomes the image file, and both are
     * read from assets. Only IMAGE produces a plain BgImageRes; TILE, COLOR and BLUR all produce a
     * BgTileImageRes, whose icon is a repeated pattern.
     */
    protected BgImageRes createImageRes(String name, String picAsset, String
            picThumbAsset, BgResType resType) {
        BgImageRes bgImageRes;
        if (resType == BgResType.IMAGE) {
            bgImageRes = new BgImageRes();
        } else {
            bgImageRes = new BgTileImageRes();
        }
        bgImageRes.setContext(context);
        bgImageRes.setName(name);
        bgImageRes.setIconFileName(picAsset);
        bgImageRes.setIconType(BaseRes.LocationType.ASSERT);
        bgImageRes.setResType(resType);

        bgImageRes.setImageFileName(picThumbAsset);
        bgImageRes.setImageType(BaseRes.LocationType.ASSERT);

        return bgImageRes;
    }

    /**
     * Sets only the icon fields, so the resource has no image file and no background type.
     */
    protected IndexedRes createAssetRes(String name, String assetPath) {
        IndexedRes indexedRes = new IndexedRes();
        indexedRes.setContext(context);
        indexedRes.setName(name);
        indexedRes.setIconFileName(assetPath);
        indexedRes.setIconType(BaseRes.LocationType.ASSERT);
        return indexedRes;
    }

    /**
     * The image location type is set but no image file name is, so this entry is drawn from its
     * colour, not from a picture.
     */
    protected BgImageRes createColorRes(String name, String icon, int color) {
        BgColorImageRes colorImageRes = new BgColorImageRes();
        colorImageRes.setContext(context);
        colorImageRes.setName(name);
        colorImageRes.setColor(color);

        colorImageRes.setIconType(BaseRes.LocationType.ASSERT);
        colorImageRes.setImageType(BaseRes.LocationType.ASSERT);
        colorImageRes.setIconFileName(icon);
        colorImageRes.setResType(BgResType.COLOR);
        return colorImageRes;
    }

    @Override
    public int getCount() {
        return resources.size();
    }

    /**
     * Indexes straight into the list, so i must lie between 0 and getCount() - 1.
     */
    @Override
    public BaseRes getRes(int i) {
        return resources.get(i);
    }
}
