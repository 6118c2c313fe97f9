/*
 * Holds one filter choice as plain data: the FilterType that is applied to frames and the colour
 * that stands for that filter in the list, each with its own getter and setter.
 */
package mobi.alriro.ffplayerlib.resource;

import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.resource.BaseRes;

/**
 * A look to choose, with its colour in the list.
 */
public class FilterRes extends BaseRes {
    private int color;
    private FilterType filterType;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }
}
