package mobi.alriro.mymovietext.widgets.adapters;

import mobi.alriro.lib.resource.ResourceItem;

/**
 * Called with the resource item the user clicked.
 */
public interface OnClickResListener {
    public void onClickRes(ResourceItem resourcOb);
}
