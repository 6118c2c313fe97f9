/*
 * Builds one shared, fixed list of colour-tone filters and serves it through the ResManager
 * count-and-index interface. Each entry is a FilterRes with a name, an asset icon, an accent
 * colour and a FilterType. Index 0 is always the no-filter entry, named from a string resource, so
 * its label follows the device language. The other twelve use fixed names, D1 to D6 and then E1 to
 * E6.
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
import mobi.alriro.mymovietext.R;

public class FilterItemMananger implements ResManager {

    /**
     * Created by the first getInstance call; later calls return it and ignore their context.
     */
    private static FilterItemMananger instance;

    public static FilterItemMananger getInstance(Context context) {
        if (instance == null)
            instance = new FilterItemMananger(context);
        return instance;
    }

    private List<BaseRes> items = new ArrayList<>();

    private FilterItemMananger(Context context) {

        // The localised name is read only once, when the list is built, so a later language change
        // does not rename this entry.
        items.add(createFilterItem(context, context.getString(R.string.filter_original), "filter/icon/edit/Original.jpg", Color.parseColor("#f5a623"), FilterType.NOFILTER));
        // The D entries map to the tone filters TONE_YOUNG through TONE_ONCE, in list order.
        items.add(createFilterItem(context, "D1", "filter/icon/edit/d1.png", Color.parseColor("#de866c"), FilterType.TONE_YOUNG));
        items.add(createFilterItem(context, "D2", "filter/icon/edit/d2.png", Color.parseColor("#ff9bcb"), FilterType.TONE_WARM));
        items.add(createFilterItem(context, "D3", "filter/icon/edit/d3.png", Color.parseColor("#e4a5c7"), FilterType.TONE_NATURAL));
        items.add(createFilterItem(context, "D4", "filter/icon/edit/d4.png", Color.parseColor("#d6a388"), FilterType.TONE_ROMANCE));
        items.add(createFilterItem(context, "D5", "filter/icon/edit/d5.png", Color.parseColor("#ff90bc"), FilterType.TONE_PURE));
        items.add(createFilterItem(context, "D6", "filter/icon/edit/d6.png", Color.parseColor("#999999"), FilterType.TONE_ONCE));

        // The E entries mix tone filters with DREAM and MISS.
        items.add(createFilterItem(context, "E1", "filter/icon/edit/e1.png", Color.parseColor("#ff6b7d"), FilterType.TONE_PINK));
        items.add(createFilterItem(context, "E2", "filter/icon/edit/e2.png", Color.parseColor("#f5d863"), FilterType.TONE_YELLOW));
        items.add(createFilterItem(context, "E3", "filter/icon/edit/e3.png", Color.parseColor("#a2bdd8"), FilterType.TONE_HULK));
        items.add(createFilterItem(context, "E4", "filter/icon/edit/e4.png", Color.parseColor("#7de0bf"), FilterType.TONE_BLUE));
        items.add(createFilterItem(context, "E5", "filter/icon/edit/e5.png", Color.parseColor("#a4b1a9"), FilterType.DREAM));
        items.add(createFilterItem(context, "E6", "filter/icon/edit/e6.png", Color.parseColor("#5e595a"), FilterType.MISS));
    }


    /**
     * The id becomes the resource name. The icon is an asset path, and the colour and filter type
     * are stored unchanged.
     */
    private FilterRes createFilterItem(Context context, String id, String icon, int color, FilterType lookupType) {
        FilterRes filterItem = new FilterRes();
        filterItem.setContext(context);
        filterItem.setName(id);
        filterItem.setIconType(BaseRes.LocationType.ASSERT);
        filterItem.setIconFileName(icon);
        filterItem.setColor(color);
        filterItem.setFilterType(lookupType);
        return filterItem;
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
