/*
 * Callback interface whose single method is handed a BaseRes.
 */
package mobi.alriro.mymovietext.widgets.adapters;

import mobi.alriro.lib.resource.BaseRes;

public interface OnClickResListener {
    public void onClickRes(BaseRes res);
}
