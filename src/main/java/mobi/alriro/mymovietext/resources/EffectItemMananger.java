/*
 * Builds one shared, fixed list of video effect entries and serves it through the ResManager
 * count-and-index interface. Each entry is a FilterRes that carries an asset icon, a display
 * colour and the FilterType the player applies. The list order fixed in the constructor is the
 * order getRes returns, and names are not unique: "2" and "3" each label two entries, so only the
 * list index tells them apart.
 */
package mobi.alriro.mymovietext.resources;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.FilterRes;
import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.resource.manager.ResManager;

public class EffectItemMananger implements ResManager {

    /**
     * Built on the first getInstance call and then reused; later calls ignore their context
     * argument.
     */
    private static EffectItemMananger instance;

    public static EffectItemMananger getInstance(Context context) {
        if (instance == null)
            instance = new EffectItemMananger(context);
        return instance;
    }

    private List<BaseRes> items = new ArrayList<>();

    private EffectItemMananger(Context context) {

        // Colours are parsed from "#rrggbb" text, which Color.parseColor makes fully opaque.
        items.add(createEffectItem(context, "1", "effect/icon/img_mymovie_fx01.png", Color.parseColor("#ff6b7d"), FilterType.VIDEO_RGB));
        items.add(createEffectItem(context, "2", "effect/icon/img_mymovie_fx11.png", Color.parseColor("#ff6b7d"), FilterType.VIDEO_BAD_TV));
        items.add(createEffectItem(context, "3", "effect/icon/img_mymovie_fx12.png", Color.parseColor("#ff6b7d"), FilterType.VIDEO_RAINBOW));

        items.add(createEffectItem(context, "2", "effect/icon/img_mymovie_fx02.png", Color.parseColor("#de866c"), FilterType.RIGHT_MIRROR));
        items.add(createEffectItem(context, "3", "effect/icon/img_mymovie_fx03.png", Color.parseColor("#d6a388"), FilterType.VIDEO_INVERT));
        items.add(createEffectItem(context, "5", "effect/icon/img_mymovie_fx05.png", Color.parseColor("#ff6b7d"), FilterType.VIDEO_PIXELATION));
        items.add(createEffectItem(context, "6", "effect/icon/img_mymovie_fx06.png", Color.parseColor("#ff90bc"), FilterType.VIDEO_BIG1));
        items.add(createEffectItem(context, "7", "effect/icon/img_mymovie_fx07.png", Color.parseColor("#ff6b7d"), FilterType.VIDEO_SKETCH));
        items.add(createEffectItem(context, "8", "effect/icon/img_mymovie_fx08.png", Color.parseColor("#ff9bcb"), FilterType.FOUR_GRID));
        items.add(createEffectItem(context, "9", "effect/icon/img_mymovie_fx09.png", Color.parseColor("#e4a5c7"), FilterType.VIDEO_BIG2));
        items.add(createEffectItem(context, "10", "effect/icon/img_mymovie_fx10.png", Color.parseColor("#999999"), FilterType.VIDEO_GRAY));

    }


    /**
     * The id becomes the resource name. The icon is read from assets, and the colour and filter
     * type are stored for the player and the UI.
     */
    private FilterRes createEffectItem(Context context, String id, String icon, int color, FilterType lookupType) {
        FilterRes effectItem = new FilterRes();
        effectItem.setContext(context);
        effectItem.setName(id);
        effectItem.setIconType(BaseRes.LocationType.ASSERT);
        effectItem.setIconFileName(icon);
        effectItem.setColor(color);
        effectItem.setFilterType(lookupType);
        return effectItem;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BaseRes getRes(int i) {
        // The index must be between 0 and getCount() - 1, or the list throws.
        return items.get(i);
    }
}
